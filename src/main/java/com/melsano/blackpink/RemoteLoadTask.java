package com.melsano.blackpink;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote track from its uri, and hands
 * them to the callback on the main thread (null when the track cannot be read).
 */
class RemoteLoadTask extends BackgroundTask<String> {

    private final TrackDetailsCallback callback;

    RemoteLoadTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            // The tags are copied out here, before the finally block releases the retriever.
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a uri it
            // cannot read.
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Release runs in finally so the retriever is freed after a failure too. Its own
                // IOException is only logged.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A null result from a failed read is passed on as it is; the cast accepts null.
        callback.onMetadata((TrackDetails)result);
    }
}
