/*
 * Fills the player's track-info fields when a metadata lookup returns, then shows dialog 2 with
 * them. It first closes dialog 3 and stops the time blink. Title and description always come from
 * the item. Artist, album and year come from the result, or are set to empty strings when the
 * result is null. The shoutcast field is always cleared.
 */
package com.calvonor.ahsanstudio.app354;

final class Audioplayer_1587859691_9c722f66b3_TrackInfoCallback implements TrackInfoListener {
    final Audioplayer_1587859691_9c722f66b3 outer;
    final AudioItem item;
    Audioplayer_1587859691_9c722f66b3_TrackInfoCallback(Audioplayer_1587859691_9c722f66b3 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.stopTimeBlink();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;

        // removeDialog(2) runs after the fields are set and refreshed, just before the dialog
        // opens.
        outer.removeDialog(2);

        outer.showDialog(2);
    }
}
