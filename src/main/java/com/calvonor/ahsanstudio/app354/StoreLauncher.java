package com.calvonor.ahsanstudio.app354;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens app-store links. This is the Google Play build and no custom store is configured.
 */
public final class StoreLauncher {

    public static boolean isAmazonBuild() {
        return false;
    }

    // The value of the id= parameter of a sub-link such as "details?id=com.x.y&hl=en", or "".
    public static String extractPackageName(String subLink) {
        if (subLink == null) {
            return "";
        }
        String query = subLink.substring(subLink.indexOf('?') + 1);
        for (String param : query.split("&")) {
            if (param.startsWith("id=")) {
                return param.substring(3);
            }
        }
        return "";
    }

    public static boolean usesCustomStore() {
        return false;
    }

    // With no custom store there is no link.
    public static String getStoreLink(Context context, String subLink) {
        return "";
    }

    /**
     * Views uri, or fallbackUrl when nothing can open uri. When neither opens, the user is told.
     */
    public static void openLink(Context context, String uri, String fallbackUrl) {
        if (!view(context, uri) && !view(context, fallbackUrl)) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // A context that is not an activity can only start an activity in a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
