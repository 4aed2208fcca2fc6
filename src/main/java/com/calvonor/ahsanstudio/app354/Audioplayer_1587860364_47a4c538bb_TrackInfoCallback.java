/*
 * Turns a TrackInfo result for one AudioItem into the activity's track-info dialog. It closes
 * dialog 3, stops the time blinking, and fills the title and description from the item and the
 * artist, album and year fields from the result. It then resets the scroll and removes dialog 2
 * before reshowing it, so the dialog is built from the new values.
 */
package com.calvonor.ahsanstudio.app354;

final class Audioplayer_1587860364_47a4c538bb_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1587860997_94f669ddcf activity;
    final AudioItem item;
    
    Audioplayer_1587860364_47a4c538bb_TrackInfoCallback(final Audioplayer_1587860997_94f669ddcf activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopTimeBlink();
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks the three tag fields, so values from a previous track are not
        // shown.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.genre;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.resetTrackInfoScroll();
        // Set before showDialog(2), so the flag is already true when the dialog is created.
        this.activity.showingTrackInfo = true;
        this.activity.removeDialog(2);
        this.activity.showDialog(2);
    }
}
