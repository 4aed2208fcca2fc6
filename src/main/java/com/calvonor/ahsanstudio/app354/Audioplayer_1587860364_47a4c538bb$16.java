package com.calvonor.ahsanstudio.app354;

/**
 * Receives the result of loading one item's URL metadata. A successful result is passed to the
 * activity together with the item.
 */
final class Audioplayer_1587860364_47a4c538bb$16 implements UrlMetadataTask.LoadCallback {
    final Audioplayer_1587860364_47a4c538bb activity;
    final AudioItem item;
    
    Audioplayer_1587860364_47a4c538bb$16(final Audioplayer_1587860364_47a4c538bb activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final AudioData audioData) {
        Audioplayer_1587860364_47a4c538bb.access$3300(this.activity, this.item, audioData);
    }
    
    @Override
    public final void onError(final String url, final int n) {
        // Only codes -3 and -1 record the URL. Other error codes are ignored.
        if (n == -3 || n == -1) {
            this.activity.lastFailedUrl = url;
        }
    }
}
