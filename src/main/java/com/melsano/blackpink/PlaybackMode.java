package com.melsano.blackpink;

/**
 * How podcast episodes are played: streamed from the network.
 */
enum PlaybackMode {
    /**
     * The only mode, so every episode is streamed from its network address.
     */
    STREAM
}
