package com.melsano.blackpink;

/**
 * Status of a live stream's server, as read from its status page by MetadataLoadTask.
 */
final class LoadedTrack {

    /**
     * All figures are zero and the title is empty. Callers test for it by identity, so an equal
     * value read from a page is not taken as none.
     */
    private static final LoadedTrack NONE = new LoadedTrack(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the server reports the stream as up. */
    final int status;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    /**
     * The arguments follow the page's column order (current, status, peak, max, unique, bitrate,
     * title), not the field order.
     */
    LoadedTrack(int currentListeners, int status, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The one "nothing was read" value; callers compare with it by identity.
     */
    static LoadedTrack none() {
        return NONE;
    }

    /**
     * The song now playing on the stream, or an empty string; never null.
     */
    String getSongTitle() {
        return songTitle;
    }
}
