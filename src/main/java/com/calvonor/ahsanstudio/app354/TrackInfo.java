package com.calvonor.ahsanstudio.app354;

/**
 * The tags read from a local or remote audio file. A null field means the file has no such tag.
 */
final class TrackInfo {

    String artist;
    String album;
    String year;
    String genre;
}
