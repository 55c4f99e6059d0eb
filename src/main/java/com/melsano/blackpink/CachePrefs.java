package com.melsano.blackpink;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The audio cache settings, read from the app's default shared preferences, and the storage check
 * for the cache directory (it lives in the app's files directory).
 */
public final class CachePrefs {
    private CachePrefs() {
    }

    /**
     * True when the app's files directory, which holds the cache directory, is there and writable.
     */
    public static boolean isStorageAvailable() {
        // Without an application context there is no files directory to check, so storage counts
        // as unavailable.
        Context context = AndromoApplication.getAppContext();
        if (context == null) {
            return false;
        }
        File dir = context.getFilesDir();
        return dir != null && dir.isDirectory() && dir.canWrite();
    }

    /**
     * True when downloaded files may be used. On by default.
     */
    public static boolean isFileCachingEnabled() {
        return getBoolean("audio_cache_files", true);
    }

    /**
     * True when queued tracks start downloading by themselves. On by default.
     */
    public static boolean isAutoDownloadEnabled() {
        return getBoolean("audio_cache_auto_download", true);
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        Context context = AndromoApplication.getAppContext();
        // Without an application context every setting reads as its default.
        if (context == null) {
            return defaultValue;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The keys are those of the app's settings screen, and both defaults here are true.
        return preferences.getBoolean(key, defaultValue);
    }
}
