package com.melsano.blackpink;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Podcast settings, kept in the app's default shared preferences.
 */
final class PodcastPreferences {

    /**
     * Key of the playback mode; the value is the name of a PlaybackMode constant.
     */
    private static final String PLAYBACK_MODE = "PodcastPlaybackMode";

    private PodcastPreferences() {
    }

    /**
     * Returns STREAM until another mode has been stored.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_MODE, PlaybackMode.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlaybackMode
        // constant, so the constants must keep their names.
        return PlaybackMode.valueOf(name);
    }
}
