package com.melsano.blackpink;

/**
 * How podcast episodes are played: streamed from the network, or downloaded to the cache first.
 */
enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
