package com.calvonor.ahsanstudio.app354;

import android.widget.Toast;

/**
 * Failure path: it closes dialog 3 and shows a toast. It does not call stopTimeBlink.
 */
final class Audioplayer_1587859691_9c722f66b3_TrackInfoFailure implements Runnable {
    final Audioplayer_1587859691_9c722f66b3 outer;
    Audioplayer_1587859691_9c722f66b3_TrackInfoFailure(Audioplayer_1587859691_9c722f66b3 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
