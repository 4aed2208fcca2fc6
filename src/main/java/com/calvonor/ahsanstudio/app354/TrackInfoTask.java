package com.calvonor.ahsanstudio.app354;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Common type of the track info lookups. Every subclass calls its listener once, from
 * onPostExecute on the UI thread, and never after cancel().
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Integer, Result> {

    interface TagListener {
        void onTagsRead(String album, String artist, String year);
    }

    /**
     * Reads the tags of a retriever whose data source is set.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo trackInfo = new TrackInfo();
        trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        trackInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        return trackInfo;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
            // release() declares IOException only in newer API levels.
        }
    }

    /**
     * Hands a tag result to a TagListener (null tags on failure) or to a LocalMetadataListener.
     * A null trackInfo means the file could not be read.
     */
    static void deliverTags(Object listener, TrackInfo trackInfo, String error) {
        if (listener instanceof TagListener) {
            ((TagListener) listener).onTagsRead(trackInfo != null ? trackInfo.album : null,
                    trackInfo != null ? trackInfo.artist : null, trackInfo != null ? trackInfo.year : null);
        } else if (trackInfo != null) {
            ((LocalMetadataListener) listener).onSuccess(AudioData.empty());
        } else {
            ((LocalMetadataListener) listener).onError(-1, error);
        }
    }
}
