/*
 * doInBackground tries each path in turn and keeps a single success flag. onPostExecute then hands
 * that flag to the optional callback, and continues through the remaining paths after any failure.
 */
package com.calvonor.ahsanstudio.app354;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and reports on the UI thread whether every one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean result);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // A null or empty path counts as a failure, but the remaining paths are still tried.
            if (path == null || path.length() == 0) {
                result = false;
                continue;
            }
            File file = new File(path);
            // A file that is already absent counts as deleted; only a failed delete of an existing
            // file clears the flag.
            if (file.exists() && !file.delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            // A null result is reported as false.
            callback.onResult(result != null && result);
        }
    }
}
