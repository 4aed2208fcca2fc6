package com.calvonor.ahsanstudio.app354;

import android.os.Environment;

/**
 * Whether the audio cache may be used. Downloaded files live on external storage, so both checks
 * are on the state of that storage.
 */
public class NetworkPolicy {

    /**
     * True when the cache folder can be written to and deleted from, so downloads and deletions
     * may run.
     */
    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when files already in the cache can be read.
     */
    public static boolean canUseCachedFiles() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }
}
