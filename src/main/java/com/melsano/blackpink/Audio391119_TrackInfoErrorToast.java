/*
 * Runnable that closes the track-info progress dialog and shows a long toast saying track info
 * could not be fetched.
 */
package com.melsano.blackpink;

import android.widget.Toast;

final class Audio391119_TrackInfoErrorToast
   implements Runnable
{
   Audio391119_TrackInfoErrorToast(Audio391119 activity) {
      audio = activity;
   }
   @Override
   public final void run() {
      audio.removeDialog(Audio391119.DIALOG_GETTING_TRACK_INFO);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
   final Audio391119 audio;
}
