package com.melsano.blackpink;

import android.media.MediaMetadataRetriever;

/**
 * Tags read from a file or asset track. Each field is null when the track does not have it.
 */
final class TrackDetails {

    final String artist;
    final String album;
    final String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackDetails(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a tag the track lacks. The year stays the raw tag text,
        // not a number.
        this.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
