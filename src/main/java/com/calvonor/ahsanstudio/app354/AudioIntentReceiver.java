/*
 * Receives broadcasts but ignores them all, because onReceive has an empty body.
 */
package com.calvonor.ahsanstudio.app354;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
