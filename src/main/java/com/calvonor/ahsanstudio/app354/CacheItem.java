package com.calvonor.ahsanstudio.app354;

/**
 * One record of the audio cache, keyed by the item's URL in AudioCacheMap: whether its file is
 * downloaded, where the file is, and the item's state.
 */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    public String filePath = "";
    public int size;
    // Playback position in milliseconds.
    public int position;

    /**
     * A new record: no file, not downloaded, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.state = state;
        item.filePath = filePath;
        item.size = size;
        item.position = position;
        return item;
    }
}
