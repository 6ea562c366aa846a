package com.mivorio.dev842139.app994010;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a user does: the launcher screen, then each screen tapped from it. Doubles as
 * the README's start command: it prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherListsTheScreensAndOpensEachOne() {
        // The host's part: the services the screens bind to are created as the system would.
        hostService(AudioService.class);
        hostService(AudioCacheService.class);

        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = launcher.findViewById(R.id.screen_list);
        System.out.println("== " + toolbarTitle(launcher));

        Class<?>[] screens = {Audio551649.class, Audio551664.class, Facebook68921.class};
        int[] titles = {R.string.Audio551649_activity_title, R.string.Audio551664_activity_title,
                R.string.Facebook68921_activity_title};
        assertEquals(screens.length, list.getCount());
        for (int i = 0; i < screens.length; i++) {
            String title = launcher.getString(titles[i]);
            assertEquals(title, list.getItemAtPosition(i));
            System.out.println("  " + title);
        }

        for (int i = 0; i < screens.length; i++) {
            shadowOf(list).performItemClick(i);
            Intent started = shadowOf(launcher).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());

            @SuppressWarnings("unchecked")
            ActivityController<MivorioActivity> controller =
                    Robolectric.buildActivity((Class<MivorioActivity>) screens[i], started).setup();
            MivorioActivity screen = controller.get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(launcher.getString(titles[i]), toolbarTitle(screen));
            System.out.println("== " + toolbarTitle(screen));
            printRows(screen);
            controller.pause().stop().destroy();
        }
    }

    private static void hostService(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = Robolectric.buildService(type).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(new Intent(app, type)));
    }

    private static String toolbarTitle(MivorioActivity activity) {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    /** Prints each list row's title and description, or the page a web screen loaded. */
    private static void printRows(MivorioActivity screen) {
        WebView web = screen.findViewById(R.id.webView1);
        if (web != null) {
            System.out.println("  page: " + shadowOf(web).getLastLoadedUrl());
            return;
        }
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recycler.getAdapter();
        int count = adapter == null ? 0 : adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView title = holder.itemView.findViewById(R.id.title);
            TextView description = holder.itemView.findViewById(R.id.description);
            System.out.println("  " + title.getText() + " | " + description.getText());
        }
    }
}
