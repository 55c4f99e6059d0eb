/*
 * Handles the track-details result: it closes the progress dialog, fills the activity's track-info
 * fields from the item and the details, and shows the track-info dialog.
 */
package com.melsano.blackpink;

final class Audio391118_TrackDetailsLoader
   implements TrackDetailsCallback
{
   Audio391118_TrackDetailsLoader(Audio391118 activity, AudioItem item) {
      audio = activity;
      this.item = item;
   }
   @Override
   public final void onMetadata(TrackDetails details) {
      audio.removeDialog(Audio391118.DIALOG_GETTING_TRACK_INFO);

      // prepare the variables for the dialog display
      Audio391118.prepareTrackInfo(audio);

      audio.trackInfoTitle = item.title;
      // Null details leave artist, album and year blank; the title and description always come
      // from the item.
      if (details != null) {
         audio.trackInfoArtist = details.artist;
         audio.trackInfoAlbum = details.album;
         audio.trackInfoYear = details.year;
      } else {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;

      // finalize the variables for the dialog display
      Audio391118.finishTrackInfo(audio);

      audio.showingTrackInfo = true;

      Audio391118.refreshTrackInfoViews(audio);

      audio.showDialog(Audio391118.DIALOG_TRACK_INFO);
   }
   final Audio391118 audio;
   final AudioItem item;
}
