/*
 * Checks the shared base screen through Audio551664, and measures AspectRatioImageView directly.
 * The first test declares both player services unbindable so the screen starts without them. It
 * then compares the toolbar title, the Up option, the background colours and the control tints,
 * and follows the Up item to the launcher. The second test builds views from attribute sets and
 * measures them against fixed specs, with the expected sizes worked out in its comments.
 */
package com.mivorio.dev842139.app994010;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The base screen's toolbar, title, colours and Up navigation, and AspectRatioImageView sizing.
 */
@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    @Test
    public void toolbarShowsTitleTintsControlsAndGoesUpToLauncher() {
        // The services stay unbound: this is about the screen's toolbar.
        for (Class<?> service : new Class<?>[] {AudioService.class, AudioCacheService.class}) {
            // declareComponentUnbindable makes bindService to that component fail, so no service
            // connection is ever delivered to the screen.
            shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                    new ComponentName(RuntimeEnvironment.getApplication(), service));
        }
        Audio551664 screen = Robolectric.buildActivity(Audio551664.class).setup().get();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio551664_activity_title), toolbar.getTitle().toString());
        // DISPLAY_HOME_AS_UP is one bit among the display options, so it is tested with a mask
        // rather than by equality.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // The toolbar theme gives a dark toolbar: white controls, shuffle and repeat dimmed.
        int toolbarColor = ((ColorDrawable) toolbar.getBackground()).getColor();
        // The controls bar must match the toolbar's colour exactly; both backgrounds have to be
        // ColorDrawables, or the casts fail.
        assertEquals(toolbarColor, ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            // PorterDuffColorFilter equality compares colour and mode, so each icon's filter must
            // be SRC_IN with exactly this ARGB value.
            assertEquals(tint(0xFFFFFFFF), ((ImageView) screen.findViewById(id)).getColorFilter());
        }
        for (int id : new int[] {R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertEquals(tint(0xFF9FA8DA), ((ImageView) screen.findViewById(id)).getColorFilter());
        }

        // android.R.id.home is the Up button; the screen must both start the launcher and finish
        // itself.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aspectRatioImageViewSizesFromDrawableAndAncestor() {
        // Height follows width: a 300x150 image in a width of 600 is 300 high, plus padding.
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "1").build());
        view.setImageDrawable(image(300, 150));
        view.setPadding(0, 5, 0, 5);
        // An UNSPECIFIED height leaves the height to the view's aspect rule: 600 * 150 / 300 =
        // 300, plus 5 + 5 padding = 310.
        view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(600, view.getMeasuredWidth());
        assertEquals(310, view.getMeasuredHeight());

        // Both follow, capped by half the width of the chosen ancestor (1000 wide): 200x100 fits
        // 480 less padding wide, so 480x240 plus the padding of 10 each side.
        view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "3").addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.parentView, "@id/toolbar").build());
        view.setImageDrawable(image(200, 100));
        view.setPadding(10, 10, 10, 10);
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.toolbar);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // -1 is MATCH_PARENT for both dimensions, so the intermediate parent spans the ancestor.
        ancestor.addView(parent, new FrameLayout.LayoutParams(-1, -1));
        parent.addView(view);
        // The ancestor is never measured or laid out, so its 1000 width exists only in these
        // layout params.
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(1000, 1000));
        // The AT_MOST 800 specs leave room, so the cap of 1000 * 0.5 = 500 from the ancestor sets
        // the width, not the spec.
        view.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(800, MeasureSpec.AT_MOST));
        assertEquals(500, view.getMeasuredWidth());
        assertEquals(260, view.getMeasuredHeight());
    }

    private static PorterDuffColorFilter tint(int color) {
        // Builds the filter that the tint assertions compare against; equality needs both the
        // colour and the SRC_IN mode to match.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private static ShapeDrawable image(int width, int height) {
        // A ShapeDrawable with a set intrinsic size gives the view a known aspect ratio without
        // any bitmap.
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }
}
