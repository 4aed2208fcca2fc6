package com.calvonor.ahsanstudio.app354;

final class Audioplayer_1587860009_c3ac766fbc_BasicTrackInfo implements Runnable {
	final AudioItem item;
	final Audioplayer_1587859691_9c722f66b3 activity;

	 Audioplayer_1587860009_c3ac766fbc_BasicTrackInfo(Audioplayer_1587859691_9c722f66b3 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Shows only the item's own title and description with all other fields empty, like a null
		// trackInfo, but removes dialog 2 first.
		this.activity.removeDialog(3);
		this.activity.stopTimeBlink();
		this.activity.removeDialog(2);
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
