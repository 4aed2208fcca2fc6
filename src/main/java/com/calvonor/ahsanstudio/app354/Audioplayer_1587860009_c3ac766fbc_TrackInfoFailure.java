/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string in the activity
 * it holds.
 */
package com.calvonor.ahsanstudio.app354;

import android.widget.Toast;

final class Audioplayer_1587860009_c3ac766fbc_TrackInfoFailure implements Runnable {
	final Audioplayer_1587859691_9c722f66b3 activity;

	 Audioplayer_1587860009_c3ac766fbc_TrackInfoFailure(Audioplayer_1587859691_9c722f66b3 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
