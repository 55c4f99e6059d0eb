package com.melsano.blackpink;

/**
 * One entry of an audio cache map: the downloaded file of a track, its cache and playback status
 * and its saved playback position.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
    }

    /**
     * Name of the downloaded file inside the cache directory (a full path only for a file kept
     * elsewhere). Empty when no file was assigned.
     */
    public String fileName = "";
    /**
     * True once the file was downloaded completely.
     */
    public boolean hasFile;
    /**
     * A new item starts at NONE with no file and position 0.
     */
    public Status status = Status.NONE;
    /**
     * Saved playback position in milliseconds.
     */
    public int position;

    /**
     * A new item that tracks nothing, returned where no entry exists.
     */
    public static CacheItem empty() {
        // Each call makes a new object, so changing it never touches any map entry.
        return new CacheItem();
    }
}
