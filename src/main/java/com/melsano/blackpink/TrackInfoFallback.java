/*
 * Runnable that shows the track info dialog for one item using only its title and description,
 * after removing the metadata progress dialog.
 */
package com.melsano.blackpink;

final class TrackInfoFallback implements Runnable {
    final Audio391120 activity;
    final AudioItem item;

    TrackInfoFallback(Audio391120 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio391120.DIALOG_GET_METADATA);
        Audio391120.onTrackInfoReady(this.activity);
        Audio391120.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and Shoutcast fields are emptied so nothing from an earlier track
        // remains.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio391120.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio391120.DIALOG_TRACK_INFO);
    }
}
