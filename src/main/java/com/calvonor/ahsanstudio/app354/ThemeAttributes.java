package com.calvonor.ahsanstudio.app354;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Lookups of theme attributes: resource ids, themed contexts and colours.
 */
public final class ThemeAttributes {

    // 0 when the theme does not set the attribute.
    public static int getResourceId(Context context, int attr) {
        TypedValue tv = new TypedValue();
        return context.getTheme().resolveAttribute(attr, tv, true) ? tv.resourceId : 0;
    }

    public static Context getStyle(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    // 0xDFFFFFFF, the activities' initial colour, when the theme has no primary text colour.
    public static int getPrimaryColor(Context themedContext) {
        return colorOf(themedContext, android.R.attr.textColorPrimary, 0xDFFFFFFF);
    }

    public static int getSecondaryColor(Context themedContext, int fallback) {
        return colorOf(themedContext, android.R.attr.textColorSecondary, fallback);
    }

    public static int getColor(Context context, int attr) {
        return colorOf(context, attr, 0);
    }

    // A colour literal gives its value, a colour (state list) resource its default colour.
    private static int colorOf(Context context, int attr, int fallback) {
        TypedValue tv = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, tv, true)) {
            return fallback;
        }
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tv.data;
        }
        if (tv.resourceId != 0) {
            ColorStateList colors = AppCompatResources.getColorStateList(context, tv.resourceId);
            if (colors != null) {
                return colors.getDefaultColor();
            }
        }
        return fallback;
    }
}
