package com.calvonor.ahsanstudio.app354;

final class Audioplayer_1587860997_94f669ddcf_UrlMetadataCallback implements UrlMetadataTask.LoadCallback {
    final /* synthetic */ Audioplayer_1587860997_94f669ddcf this$0;
    final /* synthetic */ AudioItem val$item;

    Audioplayer_1587860997_94f669ddcf_UrlMetadataCallback(Audioplayer_1587860997_94f669ddcf audioplayer_1587860997_94f669ddcf, AudioItem audioItem) {
        this.this$0 = audioplayer_1587860997_94f669ddcf;
        this.val$item = audioItem;
    }

    @Override
    public final void onLoaded(AudioData audioData) {
        this.this$0.showShoutcastTrackInfo(this.val$item, audioData);
    }

    @Override
    public final void onError(String badHtml, int result) {
        // Only results -3 and -1 record the HTML. Any other result leaves lastBadStatusUrl as it was.
        if (result == -3 || result == -1) {
            this.this$0.lastBadStatusUrl = badHtml;
        }
    }
}
