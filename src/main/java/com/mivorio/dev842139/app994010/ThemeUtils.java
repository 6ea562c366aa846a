/*
 * Reads single theme attributes through obtainStyledAttributes and always recycles the TypedArray
 * in a finally block. It also derives text colours for a toolbar background from luminance and
 * blending. getBackgroundColor builds a separate theme, so the overlay never changes the context's
 * own theme.
 */
package com.mivorio.dev842139.app994010;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;

/**
 * Resolves theme attributes to colours and resource ids, and derives the toolbar's tints.
 */
public final class ThemeUtils {
    private ThemeUtils() {}

    /**
     * The colour that {@code attr} names in the context's theme, or 0 when the theme lacks it.
     */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /**
     * The resource (style, layout, ...) that {@code attr} names in the context's theme, or 0 when
     * the theme lacks it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray array = context.getTheme().obtainStyledAttributes(new int[] {attr});
        try {
            return array.getResourceId(0, 0);
        } finally {
            array.recycle();
        }
    }

    /**
     * The background colour under the theme overlay {@code themeRes} (such as the toolbar theme):
     * its colorPrimary, else its window background colour.
     */
    public static int getBackgroundColor(Context context, int themeRes) {
        // A new theme copied from the context's theme; the overlay is applied to this copy and
        // leaves the activity's theme untouched.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // true lets the overlay's values replace attributes that the base theme already sets.
        theme.applyStyle(themeRes, true);
        // colorPrimary is tried first, then colorBackground, then white when neither resolves.
        return getColor(theme, R.attr.colorPrimary, getColor(theme, android.R.attr.colorBackground, Color.WHITE));
    }

    /**
     * White on a dark colour, black on a light one.
     */
    public static int getContrastColor(int color) {
        // Relative luminance runs from 0 to 1, and above 0.5 counts as light, e.g. white (1.0)
        // gets black while mid grey 0x808080 (about 0.22) gets white.
        return ColorUtils.calculateLuminance(color) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * {@code foreground} dimmed halfway towards {@code background}.
     */
    public static int getDimmedColor(int background, int foreground) {
        // A ratio of 0.5 averages each ARGB channel, e.g. white over black gives about 0xFF7F7F7F.
        return ColorUtils.blendARGB(foreground, background, 0.5f);
    }

    /**
     * Returns fallback when the theme does not define the attribute.
     */
    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray array = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
