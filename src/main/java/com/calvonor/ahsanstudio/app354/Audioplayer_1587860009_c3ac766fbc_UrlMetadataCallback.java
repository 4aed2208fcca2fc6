package com.calvonor.ahsanstudio.app354;

final class Audioplayer_1587860009_c3ac766fbc_UrlMetadataCallback implements UrlMetadataTask.LoadCallback {
	final AudioItem item;
	final Audioplayer_1587859691_9c722f66b3 activity;

	 Audioplayer_1587860009_c3ac766fbc_UrlMetadataCallback(Audioplayer_1587859691_9c722f66b3 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioData audioData) {
		this.activity.showTrackInfo(this.item, audioData);
	}

	@Override
	public final void onError(String url, int code) {
		// Only error codes -3 and -1 keep the url in lastBadStatusUrl; any other code is
		// ignored.
		if (code == -3 || code == -1) {
			this.activity.lastBadStatusUrl = url;
		}
	}
}
