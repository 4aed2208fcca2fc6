package com.calvonor.ahsanstudio.app354;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: this build has no ad SDK and shows no ads. The banner slot
 * (R.id.contentAdLayout) stays empty.
 */
public final class AdManager {

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void onActivityRestart() {
    }
}
