/*
 * Runnable that removes dialog 3 on outer and shows a long toast saying the track information
 * could not be fetched.
 */
package com.melsano.blackpink;

import android.widget.Toast;

final class AudioTrackActivityErrorRunnable implements Runnable {

    final Audio373069 outer;

    AudioTrackActivityErrorRunnable(Audio373069 outer) {

        this.outer = outer;
    }

    @Override
    public void run() {

        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
