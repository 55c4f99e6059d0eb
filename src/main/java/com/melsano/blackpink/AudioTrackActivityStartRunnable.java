/*
 * Runnable that removes dialog 3 on outer and shows dialog 2, filling the track-info fields from
 * the item's title and description and clearing artist, album, year and Shoutcast to empty
 * strings.
 */
package com.melsano.blackpink;

final class AudioTrackActivityStartRunnable implements Runnable {

    final Audio373069 outer;
    final AudioItem item;

    AudioTrackActivityStartRunnable(Audio373069 outer, AudioItem item) {

        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {

        outer.removeDialog(3);

        outer.setTrackInfoAvailable();

        // Here refreshTrackInfoDialog runs before the fields below are set; in
        // AudioTrackActivityInfoListener it runs after them.
        outer.refreshTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.resetTrackInfoScroll();

        outer.showingTrackInfo = true;

        outer.showDialog(2);
    }
}
