package com.calvonor.ahsanstudio.app354;

import android.content.Context;

/**
 * The app's name, as its label in the manifest.
 */
public final class AppInfo {

    // The string id of the application label (0 if the label is not a resource).
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    // 0 and -1 mean no id is known, and the label is loaded from the package manager.
    public static String getAppName(Context context, int appNameId) {
        if (appNameId != 0 && appNameId != -1) {
            return context.getString(appNameId);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
