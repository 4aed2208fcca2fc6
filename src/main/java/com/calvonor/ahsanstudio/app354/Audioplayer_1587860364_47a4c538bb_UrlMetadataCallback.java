/*
 * Forwards the outcome of a URL metadata lookup to the activity: loaded data is shown as track
 * info for the stored item, and error codes -3 and -1 record the failing URL in lastBadStatusUrl.
 */
package com.calvonor.ahsanstudio.app354;

final class Audioplayer_1587860364_47a4c538bb_UrlMetadataCallback implements UrlMetadataTask.LoadCallback {
    final Audioplayer_1587860997_94f669ddcf activity;
    final AudioItem item;
    
    Audioplayer_1587860364_47a4c538bb_UrlMetadataCallback(final Audioplayer_1587860997_94f669ddcf activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final AudioData audioData) {
        this.activity.showShoutcastTrackInfo(this.item, audioData);
    }
    
    @Override
    public final void onError(final String url, final int n) {
        // Any other error code leaves lastBadStatusUrl unchanged.
        if (n == -3 || n == -1) {
            this.activity.lastBadStatusUrl = url;
        }
    }
}
