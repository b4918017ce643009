package com.mivorio.dev681525.app842056;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the theme: the toolbar theme's style and text colours, which tint the music controls.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id an attribute of the context's theme points at; 0 if unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour of a colour attribute of the context's theme; 0 if unset. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }

    /** The context with a theme (such as the toolbar theme) laid over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** textColorPrimary of the themed context: the colour of the active controls. */
    public static int getPrimaryTextColor(Context themed) {
        return getTextColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** textColorSecondary of the themed context, else the fallback: the dimmer indicators. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getTextColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getTextColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {attr});
        try {
            return a.hasValue(0) ? a.getColor(0, fallback) : fallback;
        } finally {
            a.recycle();
        }
    }
}
