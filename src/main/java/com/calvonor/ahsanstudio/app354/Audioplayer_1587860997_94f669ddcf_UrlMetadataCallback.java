/*
 * Carries one load of an AudioItem's URL metadata to the activity. A loaded AudioData goes, paired
 * with the item, to showShoutcastTrackInfo. An error stores the failing URL in the activity's
 * lastBadStatusUrl, but only for the codes tested in onError.
 */
package com.calvonor.ahsanstudio.app354;

final class Audioplayer_1587860997_94f669ddcf_UrlMetadataCallback implements UrlMetadataTask.LoadCallback {
    final Audioplayer_1587860997_94f669ddcf activity;
    final AudioItem item;

    Audioplayer_1587860997_94f669ddcf_UrlMetadataCallback(Audioplayer_1587860997_94f669ddcf activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioData audioData) {
        this.activity.showShoutcastTrackInfo(this.item, audioData);
    }

    @Override
    public final void onError(String url, int code) {
        // Only codes -3 and -1 record the URL. Any other code leaves lastBadStatusUrl as it was.
        if (code == -3 || code == -1) {
            this.activity.lastBadStatusUrl = url;
        }
    }
}
