package com.calvonor.ahsanstudio.app354;

final class Audioplayer_1587860997_94f669ddcf_TrackInfoCallback implements TrackInfoListener {
    final /* synthetic */ Audioplayer_1587860997_94f669ddcf this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1587860997_94f669ddcf_TrackInfoCallback(Audioplayer_1587860997_94f669ddcf audioplayer_1587860997_94f669ddcf, AudioItem audioItem) {
        this.this$0 = audioplayer_1587860997_94f669ddcf;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.stopTimeBlink();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoScroll();
        this.this$0.showingTrackInfo = true;
        // Removal runs after the scroll reset here, while the Runnable variant removes before setting
        // fields.
        this.this$0.removeDialog(2);
        this.this$0.showDialog(2);
    }
}
