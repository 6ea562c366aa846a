/*
 * Builds the launcher list from getParentClassNamesArray and opens the chosen screen. Each name is
 * loaded as a class, and its title string is looked up from the class's simple name. A tap starts
 * the class at the tapped position as an activity. Titles and classes are added in the same step,
 * so an adapter position is also an index into screens.
 */
package com.mivorio.dev842139.app994010;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: lists the screens named in R.array.activity_000_classes by their titles
 * (each screen's R.string.&lt;Screen&gt;_activity_title) and opens the one tapped.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {
    /**
     * Parallel to the adapter's title list: entry i is the class started when row i is tapped.
     */
    private final List<Class<?>> screens = new ArrayList<>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        List<String> titles = new ArrayList<>();
        for (String className : getParentClassNamesArray()) {
            try {
                Class<?> screen = Class.forName(className);
                int titleId = getResources().getIdentifier(screen.getSimpleName() + "_activity_title", "string", getPackageName());
                titles.add(getString(titleId));
                // The class is added only after its title was added, so both lists keep the same
                // length and order.
                screens.add(screen);
            } catch (ClassNotFoundException e) {
                // A name without a class in this build is not listed.
            }
        }
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position comes from the adapter built from titles, so it is always a valid index into
        // screens.
        startActivity(new Intent(this, screens.get(position)));
    }
}
