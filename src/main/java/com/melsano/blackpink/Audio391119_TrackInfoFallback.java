package com.melsano.blackpink;

/**
 * Shows dialog 2 with only the item's own title and description, after closing dialog 3.
 */
final class Audio391119_TrackInfoFallback
   implements Runnable
{
   Audio391119_TrackInfoFallback(Audio391119 activity, AudioItem item) {
      audio = activity;
      this.item = item;
   }
   @Override
   public final void run() {
      audio.removeDialog(Audio391119.DIALOG_GETTING_TRACK_INFO);

      // prepare the variables for the dialog display
      Audio391119.prepareTrackInfo(audio);

      // no metadata, only the item's own track info
      audio.trackInfoTitle = item.title;
      // Every metadata field is overwritten, so nothing from an earlier track is left in the
      // dialog.
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;

      // finalize the variables for the dialog display
      Audio391119.finishTrackInfo(audio);

      audio.showingTrackInfo = true;

      Audio391119.refreshTrackInfoViews(audio);

      // Shown only after the fields, the flag and the views are all set.
      audio.showDialog(Audio391119.DIALOG_TRACK_INFO);
   }
   final Audio391119 audio;
   final AudioItem item;
}
