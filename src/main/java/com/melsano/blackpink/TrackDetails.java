package com.melsano.blackpink;

/**
 * Tags read from a file or asset track. Each field is null when the track does not have it.
 */
final class TrackDetails {

    final String artist;
    final String album;
    final String year;

    TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
