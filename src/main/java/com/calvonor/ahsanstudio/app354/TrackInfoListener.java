package com.calvonor.ahsanstudio.app354;

/**
 * Receives the tags read for one track; null when they could not be read.
 */
interface TrackInfoListener {

    void onTrackInfo(TrackInfo trackInfo);
}
