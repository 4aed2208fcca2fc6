/*
 * doInBackground opens a MediaMetadataRetriever on the first parameter and reads its tags with the
 * inherited readTags. Any runtime failure turns into a null result plus an error message.
 * onPostExecute then passes the result, the error and whichever listener the constructor received
 * to the inherited deliverTags.
 */
package com.calvonor.ahsanstudio.app354;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a file given by its path, or of a remote file given by its http(s) URL.
 */
final class FileMetadataTask extends TrackInfoTask<String, TrackInfo> {

    /**
     * Stored as Object so that both listener kinds share one field; deliverTags gets it as given.
     */
    private final Object listener;
    /**
     * Volatile because it is written on the background thread and read in onPostExecute on the UI
     * thread.
     */
    private volatile String error;

    FileMetadataTask(LocalMetadataListener listener) {
        this.listener = listener;
    }

    FileMetadataTask(TrackInfoTask.TagListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        // Only params[0] is used; further paths are ignored.
        String source = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                // A remote URL goes through the overload that takes request headers, here an empty
                // map; a local path uses the plain path overload.
                retriever.setDataSource(source, new HashMap<String, String>());
            } else {
                retriever.setDataSource(source);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            error = e.getMessage();
            return null;
        } finally {
            // release runs in the finally, on success and failure alike.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        deliverTags(listener, trackInfo, error);
    }
}
