/*
 * Opens a store page named by a string resource, taking the Amazon, custom-store or Google Play
 * branch according to StoreLauncher, and passing a store-app form and a web form of the link where
 * it has both.
 */
package com.calvonor.ahsanstudio.app354;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1587861435_417e4a2f02 {
         public void runIntent (Context c) {
                String subLink = c.getApplicationContext().getResources().getString(R.string.Googleplay_1587861435_417e4a2f02_sublink);
                if (StoreLauncher.isAmazonBuild()) {
                    String id = StoreLauncher.extractPackageName(subLink);
                    // An empty package id shows a toast instead of opening anything.
                    if (id.length() > 0) {
                        StoreLauncher.openLink(c, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
                        return;
                    } else {
                        Toast.makeText(c, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else if (StoreLauncher.usesCustomStore()) {
                    String id = StoreLauncher.getStoreLink(c, subLink);
                    // A null or empty custom link opens nothing and shows no toast.
                    if ((id != null) && !id.equals("")) {
                        StoreLauncher.openLink(c, id, id);
                    }
                } else {
                    String baseUrl = "http://play.google.com/store/";
                    if (subLink.startsWith("details?") || subLink.startsWith("developer?")) {
                        baseUrl += "apps/";
                    } else if (subLink.startsWith("dev?")) {
                        baseUrl = "https://play.google.com/store/apps/";
                    }
                    StoreLauncher.openLink(c, "market://" + subLink, baseUrl + subLink);
                }
                return;
            }

}
