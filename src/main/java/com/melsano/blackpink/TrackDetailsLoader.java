/*
 * Receives track details for one audio item and shows them in the activity's track info dialog,
 * after removing the metadata progress dialog.
 */
package com.melsano.blackpink;

final class TrackDetailsLoader implements TrackDetailsCallback {
    final Audio391120 activity;
    final AudioItem item;

    TrackDetailsLoader(Audio391120 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackDetails details) {
        this.activity.removeDialog(Audio391120.DIALOG_GET_METADATA);
        Audio391120.onTrackInfoReady(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // When no details arrive, artist, album and year are set to empty strings so no values
        // from an earlier track stay on the activity.
        if(details != null) {
            this.activity.trackInfoArtist = details.artist;
            this.activity.trackInfoAlbum = details.album;
            this.activity.trackInfoYear = details.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio391120.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        // Every field is filled before the dialog is prepared and shown.
        Audio391120.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(Audio391120.DIALOG_TRACK_INFO);
    }
}
