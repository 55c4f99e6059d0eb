/*
 * Track-details callback that fills outer's track-info fields from the item and the returned
 * metadata, then shows dialog 2 after removing dialog 3. A null metadata sets artist, album and
 * year to empty strings.
 */
package com.melsano.blackpink;

final class AudioTrackActivityInfoListener implements TrackDetailsCallback {

    final Audio373069 outer;
    final AudioItem item;

    AudioTrackActivityInfoListener(Audio373069 outer, AudioItem item) {

        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onMetadata(TrackDetails metadata) {

        outer.removeDialog(3);

        outer.setTrackInfoAvailable();

        outer.trackInfoTitle = item.title;
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Cleared on every call, whatever metadata holds, so no value from an earlier track
        // remains.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        // The scroll reset and the showingTrackInfo flag are set before showDialog so dialog
        // creation sees them.
        outer.resetTrackInfoScroll();

        outer.showingTrackInfo = true;

        outer.refreshTrackInfoDialog();

        outer.showDialog(2);
    }
}
