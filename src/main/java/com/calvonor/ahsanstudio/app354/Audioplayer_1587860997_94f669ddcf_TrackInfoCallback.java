/*
 * Listener that fills the activity's track-info fields from one AudioItem and its TrackInfo
 * result, then shows dialog 2. It first removes dialog 3 and stops the time blinking. It then
 * takes the title and description from the item and the artist, album and year from the result,
 * resets the scroll and sets showingTrackInfo. Last, it removes and reshows dialog 2.
 */
package com.calvonor.ahsanstudio.app354;

final class Audioplayer_1587860997_94f669ddcf_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1587860997_94f669ddcf activity;
    final AudioItem item;

    Audioplayer_1587860997_94f669ddcf_TrackInfoCallback(Audioplayer_1587860997_94f669ddcf activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopTimeBlink();
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves the three tag fields empty, so no tags from an earlier track carry
        // over.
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
        // Removal runs after the scroll reset here, while the Runnable variant removes before setting
        // fields.
        this.activity.removeDialog(2);
        this.activity.showDialog(2);
    }
}
