package com.calvonor.ahsanstudio.app354;

/**
 * The state of a PlaylistManager's last load, expand or save. The names are stored in
 * SharedPreferences and sent as the STATUS extra, so they must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
