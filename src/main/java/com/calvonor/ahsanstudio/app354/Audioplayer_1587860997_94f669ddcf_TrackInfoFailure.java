package com.calvonor.ahsanstudio.app354;

import android.widget.Toast;

final class Audioplayer_1587860997_94f669ddcf_TrackInfoFailure implements Runnable {
    final /* synthetic */ Audioplayer_1587860997_94f669ddcf this$0;

    Audioplayer_1587860997_94f669ddcf_TrackInfoFailure(Audioplayer_1587860997_94f669ddcf audioplayer_1587860997_94f669ddcf) {
        this.this$0 = audioplayer_1587860997_94f669ddcf;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
