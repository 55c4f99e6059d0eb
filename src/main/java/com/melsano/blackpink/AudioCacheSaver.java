package com.melsano.blackpink;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * directory, and reports SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Another id than the updater's 0x0ac6, so the two foreground notifications do not replace
     * each other.
     */
    private static final int NOTIFICATION_ID = 0x0ac5;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once. The
        // notification goes when the service stops.
        this.startForeground(NOTIFICATION_ID, buildNotification(this));
        // The intent is queued for the worker thread only after the foreground call.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification of the saver and the updater while they run in the foreground.
     */
    static Notification buildNotification(Context context) {
        // On Android 8 and later the channel "audio_cache" must exist before this is posted.
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.audio_manager_notification_channel)).setSmallIcon(android.R.drawable.stat_notify_sync).setCategory("service").setOngoing(true).setShowWhen(false).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent may be null after the process is restarted; nothing is saved or reported
        // then.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.melsano.blackpink.extra.FILENAME");
        // Only a registered map is saved; a null filename or an unknown one gives ERROR.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        if (cacheMap == null) {
            this.broadcast("com.melsano.blackpink.AudioCacheSaver.broadcast.ERROR", filename);
            return;
        }
        try {
            cacheMap.save(this, filename);
            this.broadcast("com.melsano.blackpink.AudioCacheSaver.broadcast.SAVED", filename);
        } catch (IOException e) {
            this.broadcast("com.melsano.blackpink.AudioCacheSaver.broadcast.ERROR", filename);
        }
    }

    private void broadcast(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsano.blackpink.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
