package com.calvonor.ahsanstudio.app354;

final class Audioplayer_1587860364_47a4c538bb$17 implements TrackInfoListener {
    final Audioplayer_1587860364_47a4c538bb activity;
    final AudioItem item;
    
    Audioplayer_1587860364_47a4c538bb$17(final Audioplayer_1587860364_47a4c538bb activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audioplayer_1587860364_47a4c538bb.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audioplayer_1587860364_47a4c538bb.access$5100(this.activity);
        // Set before showDialog(2), so the flag is already true when the dialog is created.
        this.activity.trackInfoShown = true;
        Audioplayer_1587860364_47a4c538bb.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
