package com.calvonor.ahsanstudio.app354;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts used to size grid columns.
 */
public final class DisplayUtils {

    // Large and extra-large screens count as tablets.
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    // Width in pixels, the unit of View.getWidth().
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
