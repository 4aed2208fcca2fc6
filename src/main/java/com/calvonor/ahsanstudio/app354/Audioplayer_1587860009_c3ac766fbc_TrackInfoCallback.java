/*
 * Copies the item's title and description into the activity's track-info fields, takes artist,
 * album and year from trackInfo or leaves them blank when it is null, and shows dialog 2 after
 * closing dialog 3.
 */
package com.calvonor.ahsanstudio.app354;

final class Audioplayer_1587860009_c3ac766fbc_TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Audioplayer_1587859691_9c722f66b3 activity;

	 Audioplayer_1587860009_c3ac766fbc_TrackInfoCallback(Audioplayer_1587859691_9c722f66b3 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.stopTimeBlink();
		this.activity.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoYear = trackInfo.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}

		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		// Removing dialog 2 before showing it makes the activity build it again from the fields
		// just set.
		this.activity.removeDialog(2);
		this.activity.showDialog(2);
	}
}
