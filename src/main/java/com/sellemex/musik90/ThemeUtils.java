package com.sellemex.musik90;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and themes from the current theme's attributes.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the attribute gives in the context's theme, 0 when it gives none. */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            // Recycled in finally because TypedArrays are pooled; the array must not be read after
            // that.
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The theme (style) the attribute names, 0 when it names none. */
    static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed, so resourceId is the style the
        // attribute finally points to.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context themed(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    /** The colour drawn on the toolbar palette: the theme's primary text colour. */
    static int paletteColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The colour at the theme's disabled alpha, so it stands apart from the full colour. */
    static int contrastColor(Context themedContext, int color) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        float alpha;
        try {
            // 0.5 applies when the theme has no disabledAlpha.
            alpha = a.getFloat(0, 0.5f);
        } finally {
            a.recycle();
        }
        // >>> 24 reads the alpha byte unsigned. For example, 0xFF336699 at 0.5 gives round(127.5)
        // = 128 = 0x80, so the result is 0x80336699 with the RGB unchanged.
        int newAlpha = Math.round((color >>> 24) * alpha);
        return (newAlpha << 24) | (color & 0x00FFFFFF);
    }
}
