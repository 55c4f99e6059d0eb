package com.melsano.blackpink;

/**
 * State of a playlist manager. The names are stored in shared preferences and sent in the
 * PlaylistManager STATUS extra, then read back with valueOf, so they must not change.
 */
public enum PlaylistStatus {
    /**
     * Add new states rather than renaming any. A stored or broadcast name that no longer exists
     * makes valueOf throw.
     */
    UNKNOWN,                // nothing has been done yet
    LOADING,                // reading the saved playlist file
    FRESH,                  // the saved playlist was young enough and was loaded
    STALE,                  // the saved playlist was too old (or dated in the future)
    NOT_FOUND,              // there is no saved playlist file
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,              // building the playlist from the track arrays, fetching feeds
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,                 // writing the playlist file
    SAVED,
    ERROR_SAVING
}
