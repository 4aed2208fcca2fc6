package com.calvonor.ahsanstudio.app354;

final class Audioplayer_1587860009_c3ac766fbc_BasicTrackInfo implements Runnable {
	final AudioItem val$item;
	final Audioplayer_1587859691_9c722f66b3 this$0;

	 Audioplayer_1587860009_c3ac766fbc_BasicTrackInfo(Audioplayer_1587859691_9c722f66b3 activity, AudioItem item) {
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Shows only the item's own title and description with all other fields empty, like a null
		// trackInfo, but removes dialog 2 first.
		this.this$0.removeDialog(3);
		this.this$0.stopTimeBlink();
		this.this$0.removeDialog(2);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.resetTrackInfoScroll();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
