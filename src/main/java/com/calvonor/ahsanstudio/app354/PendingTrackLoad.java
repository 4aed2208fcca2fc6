package com.calvonor.ahsanstudio.app354;

/**
 * Marks the cache service as the activities hold it while it is connected. It has no members.
 */
public interface PendingTrackLoad {
}
