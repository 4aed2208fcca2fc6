/*
 * Removes the activity's dialog 3 and shows a long toast from the unable_to_get_track_info string;
 * both calls must run on the UI thread.
 */
package com.calvonor.ahsanstudio.app354;

import android.widget.Toast;

final class Audioplayer_1587860997_94f669ddcf_TrackInfoFailure implements Runnable {
    final Audioplayer_1587860997_94f669ddcf activity;

    Audioplayer_1587860997_94f669ddcf_TrackInfoFailure(Audioplayer_1587860997_94f669ddcf activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
