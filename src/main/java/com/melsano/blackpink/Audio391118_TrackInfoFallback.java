package com.melsano.blackpink;

/**
 * Shows dialog 2 with only the item's own title and description, after closing dialog 3.
 */
final class Audio391118_TrackInfoFallback
   implements Runnable
{
   Audio391118_TrackInfoFallback(Audio391118 activity, AudioItem item) {
      audio = activity;
      this.item = item;
   }
   @Override
   public final void run() {
      audio.removeDialog(Audio391118.DIALOG_GETTING_TRACK_INFO);

      // prepare the variables for the dialog display
      Audio391118.prepareTrackInfo(audio);

      // no metadata, only the item's own track info
      audio.trackInfoTitle = item.title;
      // These fields are cleared unconditionally, so values from an earlier track are always
      // overwritten.
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;

      // finalize the variables for the dialog display
      Audio391118.finishTrackInfo(audio);

      // Set before the views are refreshed so the refresh sees the dialog as showing.
      audio.showingTrackInfo = true;

      Audio391118.refreshTrackInfoViews(audio);

      audio.showDialog(Audio391118.DIALOG_TRACK_INFO);
   }
   final Audio391118 audio;
   final AudioItem item;
}
