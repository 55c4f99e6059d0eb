package com.melsano.blackpink;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else the one read
 * from the file, else a new one) and saves that file. SAVED passes KEY, PATH and the autoplay
 * request back. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0x0ac6;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once. The
        // notification goes when the service stops.
        this.startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored without any broadcast.
        if (intent == null || !"com.melsano.blackpink.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.melsano.blackpink.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.melsano.blackpink.extra.KEY");
        String path = intent.getStringExtra("com.melsano.blackpink.extra.PATH");
        // A missing extra gives ERROR with the key, which may itself be null.
        if (filename == null || filename.length() <= 0 || key == null || key.length() <= 0 || path == null || path.length() <= 0) {
            this.broadcastError(key);
            return;
        }
        try {
            // The registered map is changed in place, so a service holding it sees the download at
            // once.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts an empty map; an unreadable one ends in ERROR and
                    // the file is not overwritten.
                    cacheMap = new AudioCacheMap(null);
                }
            }
            // Path and file flag first: setStatus reports DOWNLOADED to the listener, which by
            // then finds them set.
            cacheMap.setPath(key, path);
            cacheMap.setDownloaded(key, true);
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            // This may write the same file as the saver; AudioCacheMap.save runs the two one after
            // the other.
            cacheMap.save(this, filename);
        } catch (IOException e) {
            this.broadcastError(key);
            return;
        }
        Intent saved = new Intent("com.melsano.blackpink.AudioCacheUpdater.broadcast.SAVED");
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra("com.melsano.blackpink.extra.KEY", key);
        saved.putExtra("com.melsano.blackpink.extra.PATH", path);
        saved.putExtra("com.melsano.blackpink.extra.AUTOPLAY", intent.getBooleanExtra("com.melsano.blackpink.extra.AUTOPLAY", false));
        PendingIntent pendingIntent = intent.getParcelableExtra("com.melsano.blackpink.extra.AUTOPLAY_INTENT");
        // SAVED carries AUTOPLAY_INTENT only when the request had one.
        if (pendingIntent != null) {
            saved.putExtra("com.melsano.blackpink.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(saved);
    }

    private void broadcastError(String key) {
        Intent intent = new Intent("com.melsano.blackpink.AudioCacheUpdater.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsano.blackpink.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
