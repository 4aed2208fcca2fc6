package com.calvonor.ahsanstudio.app354;

/**
 * What a SHOUTcast server reports on its /7.html page for a live stream, in the page's order. A
 * streamStatus of 0 means no source is connected (shown as offline); bitrate is in kbit/s as sent.
 */
final class AudioData {

    private static final AudioData EMPTY = new AudioData(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    AudioData(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
              int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one shared "no stream data" instance; callers compare with it by identity.
     */
    static AudioData empty() {
        return EMPTY;
    }

    /**
     * Never null: "" when the server sent no song title.
     */
    String getSongTitle() {
        return songTitle;
    }
}
