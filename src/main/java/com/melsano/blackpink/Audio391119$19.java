package com.melsano.blackpink;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info cannot be fetched.
 */
final class Audio391119$19
   implements Runnable
{
   Audio391119$19(Audio391119 paramAudio) {
      audio = paramAudio;
   }
   @Override
   public final void run() {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
   final Audio391119 audio;
}
