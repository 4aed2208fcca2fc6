package com.calvonor.ahsanstudio.app354;

/**
 * Callback for a URL metadata load. On success it shows track info for the item.
 */
final class Audioplayer_1587859691_9c722f66b3_UrlMetadataCallback implements UrlMetadataTask.LoadCallback {
    final Audioplayer_1587859691_9c722f66b3 outer;
    final AudioItem item;
    Audioplayer_1587859691_9c722f66b3_UrlMetadataCallback(Audioplayer_1587859691_9c722f66b3 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioData data) {
        outer.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String url, int errorType) {
        // Only error types -3 and -1 keep their url. All other errors are dropped without any
        // effect.
        if (errorType == -3 || errorType == -1) {
            outer.lastBadStatusUrl = url;
        }
    }
}
