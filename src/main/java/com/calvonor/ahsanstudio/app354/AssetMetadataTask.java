/*
 * Feeds the asset's byte range to MediaMetadataRetriever in doInBackground, then passes the tags,
 * or null plus an error message, to whichever listener the task was built with.
 */
package com.calvonor.ahsanstudio.app354;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset. The task owns the AssetFileDescriptor it is given and closes
 * it when done.
 */
final class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    /**
     * Either listener type is kept as Object and handed unchanged to deliverTags.
     */
    private final Object listener;
    /**
     * Set only when reading fails; volatile because doInBackground writes it and onPostExecute
     * reads it.
     */
    private volatile String error;

    AssetMetadataTask(LocalMetadataListener listener) {
        this.listener = listener;
    }

    AssetMetadataTask(TrackInfoTask.TagListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length keep the read to this asset's bytes, since an asset descriptor can
            // point into the larger package file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            error = e.getMessage();
            return null;
        } finally {
            // Runs on success and failure alike; a failed close is ignored.
            release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        deliverTags(listener, trackInfo, error);
    }
}
