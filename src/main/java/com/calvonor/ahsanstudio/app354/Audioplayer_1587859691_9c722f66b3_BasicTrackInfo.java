package com.calvonor.ahsanstudio.app354;

/**
 * Fallback that shows only the item's title and description, with every other field blank.
 */
final class Audioplayer_1587859691_9c722f66b3_BasicTrackInfo implements Runnable {
    final Audioplayer_1587859691_9c722f66b3 outer;
    final AudioItem item;
    Audioplayer_1587859691_9c722f66b3_BasicTrackInfo(Audioplayer_1587859691_9c722f66b3 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTimeBlink();

        // Here removeDialog(2) runs before the fields are filled, the reverse of the order used
        // on the callback path.
        outer.removeDialog(2);

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
