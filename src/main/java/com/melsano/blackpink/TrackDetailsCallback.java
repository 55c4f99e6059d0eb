package com.melsano.blackpink;

/**
 * Receives the result of an AssetLoadTask or RemoteLoadTask, on the main thread.
 */
interface TrackDetailsCallback {

    /**
     * @param details the track's tags, or null when they could not be read
     */
    void onMetadata(TrackDetails details);
}
