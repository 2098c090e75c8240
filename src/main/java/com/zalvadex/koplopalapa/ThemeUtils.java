/*
 * Static helpers that resolve theme attributes, either on a Context's theme or on a new theme
 * copied from it with one extra style laid over it.
 */
package com.zalvadex.koplopalapa;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the screen's theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource an attribute of the theme points at, or 0 when it points at none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // If the theme lacks the attribute, data keeps the fresh TypedValue's 0.
        return value.data;
    }

    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        // Passing true as force lets the style's values replace ones the copied theme already
        // sets.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getTextColor(Resources.Theme theme) {
        // Falls back to opaque black when the theme has no primary text colour.
        return getColor(theme, android.R.attr.textColorPrimary, 0xFF000000);
    }

    public static int getSecondaryTextColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        try {
            return values.getColor(0, fallback);
        }
        finally {
            // A TypedArray must be recycled after use, and finally does so once the colour is
            // read.
            values.recycle();
        }
    }
}
