/*
 * Builds the track-info dialog for one AudioItem from its title and description alone, with the
 * tag and shoutcast fields set to empty strings. It removes dialog 2 before filling the fields, so
 * showDialog(2) creates it anew from these values.
 */
package com.calvonor.ahsanstudio.app354;

final class Audioplayer_1587860997_94f669ddcf_BasicTrackInfo implements Runnable {
    final Audioplayer_1587860997_94f669ddcf activity;
    final AudioItem item;

    Audioplayer_1587860997_94f669ddcf_BasicTrackInfo(Audioplayer_1587860997_94f669ddcf activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 and the time blinking are cleared before the info dialog appears.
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
