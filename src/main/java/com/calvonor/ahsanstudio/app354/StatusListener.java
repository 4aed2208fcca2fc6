package com.calvonor.ahsanstudio.app354;

/**
 * Told by AudioCacheMap after an item's state changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
