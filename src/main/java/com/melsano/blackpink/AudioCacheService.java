/*
 * Keeps a map of tracked audio URLs and their cached files for the current cache file, and drives
 * the helper services that download, save, load and update that data. Public calls and
 * onStartCommand intents start work through FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. The four inner receivers turn those services' local broadcasts into map
 * changes and AudioCache broadcasts. The shared state is audioCacheMap, currentFileName, the
 * change counters and the saving, loading and pending-load names. activeDownloads and
 * pendingDownloads decide how long the download notification stays in the foreground. onCreate
 * must register the receivers before any result can arrive, and the static cacheMaps registry
 * hands maps to other components by file name.
 */
package com.melsano.blackpink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as a started service, through the actions handled in onStartCommand, and as a bound one,
 * since onBind returns a ServiceBinder wrapping this instance so callers can use the public
 * methods directly.
 */
public class AudioCacheService extends Service
implements AudioCacheHost
{
    /**
     * Handles FileDownloader events for one URL at a time. An event is acted on only if its URL is
     * tracked in the current map or it was tagged with the current cache file's name; untracked
     * events from other files are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // currentFile is true only when the event carries the name of the cache file that is
            // current now; download() tags each request with currentFileName, so after a
            // switchFile the late events of older downloads get false here.
            boolean currentFile = false;
            String fileName = intent.getStringExtra("com.melsano.blackpink.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null) {
                currentFile = fileName.equals(currentFileName);
            }
            if ("com.melsano.blackpink.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String src_url = intent.getStringExtra("com.melsano.blackpink.extra.FROM_URI");
                String dest_path = intent.getStringExtra("com.melsano.blackpink.extra.TO_PATH");
                if (src_url != null && src_url.length() > 0) {
                    // No download count is taken here, since only download() increments
                    // activeDownloads; adding to the pending set again does nothing when
                    // download() already added this URL.
                    if (currentFile || audioCacheMap.isTracked(src_url)) {
                        AudioCacheService.this.audioCacheMap.setStatus(src_url, CacheItem.Status.DOWNLOADING);
                        AudioCacheService.this.addPending(src_url);
                        AudioCacheService.this.broadcastDownloading(src_url, dest_path);
                    }
                }
            }
            if ("com.melsano.blackpink.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String src_url = intent.getStringExtra("com.melsano.blackpink.extra.FROM_URI");
                if (src_url == null || src_url.length() <= 0) {
                    return;
                }
                if (currentFile || audioCacheMap.isTracked(src_url)) {
                    String dest_path = intent.getStringExtra("com.melsano.blackpink.extra.TO_PATH");
                    // The downloaded flag is set before the DOWNLOADED status, so a status
                    // listener that reads the item already sees it marked as downloaded.
                    AudioCacheService.this.audioCacheMap.setDownloaded(src_url, true);
                    AudioCacheService.this.audioCacheMap.setStatus(src_url, CacheItem.Status.DOWNLOADED);
                    // With AUTOPLAY set, the PendingIntent the caller passed to download() is
                    // fired now; a cancelled PendingIntent is ignored and the rest of the handling
                    // still runs.
                    boolean autoplay = intent.getBooleanExtra("com.melsano.blackpink.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.melsano.blackpink.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException canceledException) {
                            }
                        }
                    }
                    // Whether this download holds a count must be read before the URL leaves the
                    // pending set below, because isPending is false once it is removed.
                    boolean broadcasted = false;
                    if (currentFile || AudioCacheService.this.isPending(src_url)) {
                        broadcasted = true;
                    }
                    // The set is dropped to null once empty; addPending recreates it and isPending
                    // treats null as "nothing pending".
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(src_url);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(src_url, dest_path);
                    // Only a counted download gives its count back. When the last one ends, the
                    // count is clamped to 0, the map is saved if any change is unsaved, and the
                    // foreground notification is removed.
                    if (broadcasted && --AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                // An event not tagged with the current file belongs to another cache file, so that
                // file's stored record is updated by AudioCacheUpdater instead; events with no
                // file name, URL or path are not forwarded.
                if (!currentFile) {
                    String dest_path = intent.getStringExtra("com.melsano.blackpink.extra.TO_PATH");
                    if (fileName != null && !fileName.isEmpty() && src_url != null && !src_url.isEmpty() && dest_path != null && !dest_path.isEmpty()) {
                        Intent updaterIntent = new Intent("com.melsano.blackpink.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first; the three puts after it overwrite any keys with the
                            // same names.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.melsano.blackpink.extra.AUDIO_CACHE_FILENAME", fileName);
                        updaterIntent.putExtra("com.melsano.blackpink.extra.KEY", src_url);
                        updaterIntent.putExtra("com.melsano.blackpink.extra.PATH", dest_path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
                return;
            }
            // PROGRESS events only refresh the notification; the map and the counters are left
            // untouched.
            if ("com.melsano.blackpink.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String src_url = intent.getStringExtra("com.melsano.blackpink.extra.FROM_URI");
                if (src_url == null || src_url.length() <= 0) {
                    return;
                }
                if (currentFile || audioCacheMap.isTracked(src_url)) {
                    long progress = intent.getLongExtra("com.melsano.blackpink.extra.PROGRESS_BYTES", 0L);
                    long length = intent.getLongExtra("com.melsano.blackpink.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.melsano.blackpink.extra.TO_PATH");
                    String filename = "";
                    if (path != null) {
                        // The notification shows only the last path segment:
                        // "/cache/audio/song.mp3" gives "song.mp3". A backslash is tried when
                        // there is no slash, and a path with neither is shown whole.
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) {
                            slash = path.lastIndexOf('\\');
                        }
                        filename = slash < 0 ? path : path.substring(slash + 1);
                    }
                    // Missing byte extras default to 0, and setProgress(0, 0, false) shows no
                    // progress bar rather than an empty one.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(filename).setProgress((int)length, (int)progress, false).build();
                    // The same id as startForeground is used, so this replaces the foreground
                    // notification instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            // Only the status changes on cancel; no DOWNLOADED or ERROR broadcast is sent, and the
            // count is given back the same way as for a finished download.
            if ("com.melsano.blackpink.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String src_url = intent.getStringExtra("com.melsano.blackpink.extra.FROM_URI");
                if (src_url == null || src_url.length() <= 0) {
                    return;
                }
                if (currentFile || audioCacheMap.isTracked(src_url)) {
                    AudioCacheService.this.audioCacheMap.setStatus(src_url, CacheItem.Status.CANCELLED);
                    boolean broadcasted = currentFile || AudioCacheService.this.isPending(src_url);
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(src_url);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    if (broadcasted && --AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }
            // The downloader's message is forwarded when present; otherwise a plain ERROR
            // broadcast with an empty FILE extra is sent. The count is given back as for other
            // ends.
            if ("com.melsano.blackpink.FileDownloader.broadcast.ERROR".equals(action)) {
                String src_url = intent.getStringExtra("com.melsano.blackpink.extra.FROM_URI");
                if (src_url == null || src_url.length() <= 0) {
                    return;
                }
                if (currentFile || audioCacheMap.isTracked(src_url)) {
                    AudioCacheService.this.audioCacheMap.setStatus(src_url, CacheItem.Status.ERROR);
                    String error = intent.getStringExtra("com.melsano.blackpink.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(error);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    boolean broadcasted = currentFile || AudioCacheService.this.isPending(src_url);
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(src_url);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    if (broadcasted && --AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles the end of the save started by startSave. Results are matched against
     * savingFileName, so a late result for a name no longer being saved is dropped. Any accepted
     * outcome frees the saving slot and starts a queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melsano.blackpink.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String src_filename = intent.getStringExtra("com.melsano.blackpink.extra.FILENAME");
                if (src_filename == null || !src_filename.equals(AudioCacheService.this.savingFileName)) {
                    return;
                }
                // Only the changes counted when this save started are saved. Changes made while it
                // ran, or to another file after a switch, still count as changed.
                AudioCacheService.this.savedChangeCount = AudioCacheService.this.savingChangeCount;
                // savingFileName is cleared after the SAVED broadcast, so a listener that asks for
                // a new save of the same file while handling it is still skipped by startSave's
                // same-name guard.
                AudioCacheService.this.broadcastSaved(src_filename);
                AudioCacheService.this.savingFileName = "";
                // A load queued in pendingLoadFile runs only once no save is in progress;
                // startLoad also clears pendingLoadFile when the names match, so clearing it here
                // as well leaves no queued name behind.
                if (AudioCacheService.this.pendingLoadFile != null && AudioCacheService.this.pendingLoadFile.length() > 0) {
                    AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadFile);
                    AudioCacheService.this.pendingLoadFile = "";
                }
                return;
            }
            // A cancelled save leaves savedChangeCount as it was, so isChanged stays true and the
            // next saveIfChanged writes the same changes again.
            if ("com.melsano.blackpink.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String src_filename = intent.getStringExtra("com.melsano.blackpink.extra.FILENAME");
                if (src_filename == null || !src_filename.equals(AudioCacheService.this.savingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(src_filename);
                AudioCacheService.this.savingFileName = "";
                if (AudioCacheService.this.pendingLoadFile != null && AudioCacheService.this.pendingLoadFile.length() > 0) {
                    AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadFile);
                    AudioCacheService.this.pendingLoadFile = "";
                }
                return;
            }
            // A failed save is handled like a cancel: the changes still count as unsaved, and the
            // queued load still starts.
            if ("com.melsano.blackpink.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String src_filename = intent.getStringExtra("com.melsano.blackpink.extra.FILENAME");
                if (src_filename == null || !src_filename.equals(AudioCacheService.this.savingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.savingFileName = "";
                if (AudioCacheService.this.pendingLoadFile != null && AudioCacheService.this.pendingLoadFile.length() > 0) {
                    AudioCacheService.this.startLoad(AudioCacheService.this.pendingLoadFile);
                    AudioCacheService.this.pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Handles two kinds of load. Normal loads come from startLoad and are matched against
     * loadingFileName. Loads flagged MERGE_AND_DELETE come from startMergeAndDelete: they fold
     * another file's map into the current one and then delete that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melsano.blackpink.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String src_filename = intent.getStringExtra("com.melsano.blackpink.extra.FILENAME");
                if (src_filename != null && src_filename.length() > 0) {
                    // Merge mode is handled first and always returns, so the normal-load code
                    // below never sees a merge result.
                    boolean merge_delete = intent.getBooleanExtra("com.melsano.blackpink.extra.MERGE_AND_DELETE", false);
                    if (merge_delete) {
                        if (src_filename == null || src_filename.length() <= 0 || src_filename.equals(AudioCacheService.this.currentFileName)) {
                            return;
                        }
                        // The loaded map is looked up in the static cacheMaps registry; if no map
                        // is registered under that name, nothing is merged, marked or broadcast.
                        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(src_filename);
                        if (cacheMap != null) {
                            if (cacheMap != null) {
                                // The loaded map is rewired to this service's callbacks so that
                                // delete results and status changes on it reach this service.
                                cacheMap.deleteCallback = AudioCacheService.this.cacheMapListener;
                                cacheMap.statusListener = AudioCacheService.this.statusListener;
                                // The loaded map takes in the entries of the current map by
                                // mergeFrom, unless it is already the current map or there is
                                // none.
                                if (cacheMap != AudioCacheService.this.audioCacheMap && AudioCacheService.this.audioCacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.audioCacheMap);
                                }
                                // The merged map becomes current and is registered under
                                // currentFileName, so the current file's name now points at the
                                // combined data.
                                AudioCacheService.this.audioCacheMap = cacheMap;
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFileName, AudioCacheService.this.audioCacheMap);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the file being merged in is looked for.
                            File file = AudioCacheService.this.getFileStreamPath(src_filename);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteTaskListener() 
                                {
                                    @Override
                                    public final void onDeleteFinished(boolean success)
                                    {
                                        // the merged file is removed without reporting the result
                                    }
                                });
                                deleteTask.execute(path);
                            }
                            // Marking the name as not found makes startMergeAndDelete skip it from
                            // now on, even if the delete below fails.
                            AudioCacheService.markNotFound(AudioCacheService.this, src_filename);
                            // The merged file's old registry entry is dropped, so getCacheMap no
                            // longer returns the map under that name.
                            if (src_filename != null && src_filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(src_filename);
                            }
                            AudioCacheService.this.changeCount++;
                            // The source file is gone, so the merged map is saved at once.
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.broadcastLoaded(src_filename);
                        }
                        return;
                    }
                    // A normal load counts only for the current file. setCurrent merges the
                    // current map into the registered map for that name and makes it current.
                    if (src_filename.equals(AudioCacheService.this.currentFileName)) {
                        AudioCacheService.this.setCurrent(src_filename, true);
                        // A queued load of the file that has just loaded is cleared, so the saver
                        // receiver does not load it a second time.
                        if (src_filename.equals(AudioCacheService.this.pendingLoadFile)) {
                            AudioCacheService.this.pendingLoadFile = "";
                        }
                        // The load counts as a change, so the merged result is written by the next
                        // saveIfChanged.
                        AudioCacheService.this.changeCount++;
                        AudioCacheService.this.broadcastLoaded(src_filename);
                        // loadingFileName is cleared only after setCurrent. If setCurrent finds no
                        // registered map and calls startLoad, the same-name guard there stops a
                        // second load of this file.
                        AudioCacheService.this.loadingFileName = "";
                    } else if (src_filename.equals(AudioCacheService.this.loadingFileName)) {
                        // The load of a file that is not current ends here too, so that file can
                        // be loaded again.
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
                return;
            }
            // Only the load in progress can be cancelled; other names are ignored and the map is
            // left as it was.
            if ("com.melsano.blackpink.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String src_filename = intent.getStringExtra("com.melsano.blackpink.extra.FILENAME");
                if (src_filename == null || !src_filename.equals(AudioCacheService.this.loadingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(src_filename);
                AudioCacheService.this.loadingFileName = "";
                return;
            }
            // In merge mode a missing file is marked even though loadingFileName does not match,
            // because merge loads never set loadingFileName; later startMergeAndDelete calls then
            // skip it.
            if ("com.melsano.blackpink.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.melsano.blackpink.extra.FILENAME");
                boolean merge_delete = intent.getBooleanExtra("com.melsano.blackpink.extra.MERGE_AND_DELETE", false);
                if (merge_delete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }
                // For a normal load, a missing file ends the load with a plain ERROR broadcast;
                // the current map stays as it was.
                if (filename == null || !filename.equals(AudioCacheService.this.loadingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.loadingFileName = "";
                return;
            }
            // Merge-mode errors are ignored and the file is not marked, so a later
            // startMergeAndDelete tries that file again.
            if ("com.melsano.blackpink.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.melsano.blackpink.extra.FILENAME");
                boolean merge_delete = intent.getBooleanExtra("com.melsano.blackpink.extra.MERGE_AND_DELETE", false);
                if (!merge_delete && filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                    return;
                }
            }
        }
    }

    /**
     * Handles the results of the SET_DOWNLOADED requests sent to AudioCacheUpdater for downloads
     * tagged with another cache file. The KEY extra carries the URL, and PATH carries the file
     * path.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.melsano.blackpink.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String src_url = intent.getStringExtra("com.melsano.blackpink.extra.KEY");
                if (src_url == null || src_url.length() <= 0) {
                    return;
                }
                String dest_path = intent.getStringExtra("com.melsano.blackpink.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.melsano.blackpink.extra.AUTOPLAY", false);
                // AUTOPLAY and AUTOPLAY_INTENT are read from the updater's broadcast, not from the
                // downloader's, and the PendingIntent is fired here; a cancelled one is ignored.
                if (autoplay) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.melsano.blackpink.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException canceledException) {
                        }
                    }
                }
                // Only a download still in the pending set holds a count. The DOWNLOADED broadcast
                // goes out in both branches, but the count is given back only in the first.
                if (AudioCacheService.this.isPending(src_url)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(src_url);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(src_url, dest_path);
                    if (--AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                } else {
                    AudioCacheService.this.broadcastDownloaded(src_url, dest_path);
                }
                return;
            }
            // Cancel and error results from the updater send no broadcast; they only release the
            // pending entry and its download count.
            if ("com.melsano.blackpink.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String src_url = intent.getStringExtra("com.melsano.blackpink.extra.KEY");
                if (src_url == null || src_url.length() <= 0) {
                    return;
                }
                if (AudioCacheService.this.isPending(src_url)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(src_url);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    if (--AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
                return;
            }
            if ("com.melsano.blackpink.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String src_url = intent.getStringExtra("com.melsano.blackpink.extra.KEY");
                if (src_url == null || src_url.length() <= 0) {
                    return;
                }
                if (AudioCacheService.this.isPending(src_url)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(src_url);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    if (--AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }


    /**
     * Set in onCreate; used for the notification channel and the progress updates.
     */
    private NotificationManager notificationManager;

    /**
     * An empty name means no cache file is chosen yet: saveIfChanged then saves nothing, and
     * downloads are tagged with the empty name.
     */
    private String currentFileName = "";
    /**
     * changeCount and savedChangeCount are compared by isChanged. Both start at 0, so a new service
     * counts as unchanged. savingChangeCount is the count when the running save started.
     */
    private long changeCount;
    private long savedChangeCount;
    private long savingChangeCount;
    /**
     * Name of the file whose save is running, or "" when none is. It blocks a second save of the
     * same name and filters the saver's results.
     */
    private String savingFileName;
    /**
     * Name of the file whose normal load is running, or "" when none is. It blocks a duplicate
     * startLoad and filters the loader's results.
     */
    private String loadingFileName;
    /**
     * A file to load once the running save ends, or "".
     */
    private String pendingLoadFile = "";
    /**
     * Static registry from file name to map, created on first put. It is shared with every
     * instance of this service and with other components through getCacheMap and putCacheMap, and
     * onDestroy does not clear it.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Number of downloads that hold the foreground notification; it is clamped so it never stays
     * below 0.
     */
    private int activeDownloads;
    /**
     * URLs whose download holds a count, or null when none do.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional extra listener, called after each STATUS_CHANGE broadcast when it is set.
     */
    private AudioCacheHost.StatusListener listener;

    /**
     * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast that
     * carries the key and a message with the path.
     */
    private AudioCacheMap.FileDeleteCallback cacheMapListener = new AudioCacheMap.FileDeleteCallback() 
    {
        @Override
        public final void onDeleteResult(String key, String path, boolean deleted)
        {
            if (deleted)
                AudioCacheService.this.broadcastDeleted(key, path);
            else
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Created with the object, so the methods work before onCreate; onDestroy sets it to null,
     * which is why the public methods check it for null.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * Attached to each map that becomes current. Every status change counts as an unsaved change,
     * goes out as a STATUS_CHANGE broadcast and is passed on to the extra listener.
     */
    private AudioCacheHost.StatusListener statusListener = new AudioCacheHost.StatusListener() {
        @Override
        public final void onStatusChanged(String src_filename, CacheItem.Status status) {
            AudioCacheService.this.changeCount++;
            AudioCacheService.this.broadcastStatus(src_filename, status);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(src_filename, status);
            }
        }
    };

    /**
     * Prepares the notification channel and the current map's listener, and registers each of the
     * four receivers once through the local broadcast manager.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android O and later need the "audio_cache" channel to exist before
        // getNotificationBuilder's notifications can be posted or used with startForeground; it is
        // silent and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // A fresh map replaces null or the shared EMPTY map, so the listener set below is never
        // attached to EMPTY.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY) {
            audioCacheMap = new AudioCacheMap(cacheMapListener);
        }
        audioCacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melsano.blackpink.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.melsano.blackpink.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.melsano.blackpink.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.melsano.blackpink.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.melsano.blackpink.FileDownloader.broadcast.ERROR");
            // Each filter lists CATEGORY_DEFAULT, so broadcasts that carry that category still
            // match it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melsano.blackpink.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.melsano.blackpink.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.melsano.blackpink.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // The saving and loading names start at "" once their receivers exist, so the
                // same-name guards start in the idle state.
                this.savingFileName = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melsano.blackpink.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.melsano.blackpink.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.melsano.blackpink.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.melsano.blackpink.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melsano.blackpink.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.melsano.blackpink.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.melsano.blackpink.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches the started-service actions. START only creates the service, SET_ITEM is accepted
     * and does nothing, and unknown actions are ignored. Every path returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.melsano.blackpink.AudioCache.action.START")) {
        } else if (action.equals("com.melsano.blackpink.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.melsano.blackpink.extra.FILENAME");
            // A save or load request without a file name falls back to the current file; if there
            // is none, the empty name makes startSave or startLoad do nothing.
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            // The save is skipped only when ONLY_IF_CHANGED is set and nothing changed. For
            // example, with changeCount 4 and savedChangeCount 4 and the flag set, nothing is
            // saved; without the flag the file is written anyway.
            if (!(intent.getBooleanExtra("com.melsano.blackpink.extra.ONLY_IF_CHANGED", false) && !this.isChanged())) {
                this.saveFile(filename);
            }
        } else if (action.equals("com.melsano.blackpink.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.melsano.blackpink.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            this.startLoad(filename);
        } else if (!action.equals("com.melsano.blackpink.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.melsano.blackpink.AudioCache.action.DOWNLOAD")) {
                String src_url = intent.getStringExtra("com.melsano.blackpink.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.melsano.blackpink.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.melsano.blackpink.extra.AUTOPLAY", false);
                PendingIntent pendingIntent = intent.getParcelableExtra("com.melsano.blackpink.extra.AUTOPLAY_INTENT");
                this.download(src_url, overwrite, autoplay, pendingIntent);
            } else if (action.equals("com.melsano.blackpink.AudioCache.action.DELETE")) {
                String src_url = intent.getStringExtra("com.melsano.blackpink.extra.FROM_URI");
                this.deleteCachedFile(src_url);
            } else {
                return START_NOT_STICKY;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under currentFileName, but only while changeCount differs from
     * savedChangeCount.
     */
    private void saveIfChanged() {
        if (this.isChanged()) {
            this.startSave(this.currentFileName, this.audioCacheMap);
        }
    }

    private void saveFile(String filename) {
        this.startSave(filename, this.audioCacheMap);
    }

    /**
     * Starts AudioCacheSaver for one file. The saver is sent only the name, so the map is put in
     * the registry first. Example: with changeCount at 5, savingChangeCount becomes 5; two status
     * changes during the save raise changeCount to 7, so after SAVED the saved count is 5 and
     * isChanged stays true.
     */
    private void startSave(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) {
            return;
        }
        // A second request for a file already being saved is dropped rather than queued, so
        // changes made meanwhile wait for the next save.
        if (filename.equals(this.savingFileName)) {
            return;
        }
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.putCacheMap(filename, cacheMap);
        saverIntent.putExtra("com.melsano.blackpink.extra.FILENAME", filename);
        this.savingFileName = filename;
        this.savingChangeCount = this.changeCount;
        ContextCompat.startForegroundService(this, saverIntent);
    }

    /**
     * Starts AudioCacheLoader for one file and records it as loading. This is a plain
     * startService, unlike the saver, which is started as a foreground service.
     */
    final void startLoad(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(this.loadingFileName)) {
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.melsano.blackpink.extra.FILENAME", filename);
        this.loadingFileName = filename;
        this.startService(loaderIntent);
        if (filename.equals(this.pendingLoadFile)) {
            this.pendingLoadFile = "";
        }
    }

    /**
     * Registers a map under a file name; a null map removes the entry, and an empty name is
     * ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            cacheMaps.put(filename, cacheMap);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Records in the "AudioCacheService" preferences that a merge source is gone, under the key
     * "notfound_" plus its name; apply writes the change in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Asks the loader to load another file in merge mode. The result arrives in
     * AudioCacheLoaderReceiver with MERGE_AND_DELETE set. Files marked not found and the current
     * file are skipped, and a null name is not checked for.
     */
    public final void startMergeAndDelete(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (filename.length() > 0) {
            SharedPreferences preferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences == null || !preferences.getBoolean("notfound_" + filename, false)) {
                if (filename.equals(this.currentFileName)) {
                    return;
                }
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.melsano.blackpink.extra.FILENAME", filename);
                loaderIntent.putExtra("com.melsano.blackpink.extra.MERGE_AND_DELETE", true);
                this.startService(loaderIntent);
            }
        }
    }

    /**
     * Makes the named file current. With a registered map, that map gets this service's callbacks
     * and, when asked, takes in the old map's entries. Without one, an empty map is registered
     * under the name and a load of the file is started.
     */
    private void setCurrent(String filename, boolean merge_old_current) 
    {
        AudioCacheMap new_map = AudioCacheService.getCacheMap(filename);
        if (new_map == null) 
        {
          this.audioCacheMap = new AudioCacheMap(cacheMapListener);
          this.audioCacheMap.statusListener = statusListener;
          AudioCacheService.putCacheMap(filename, this.audioCacheMap);
          this.startLoad(filename);
        } 
        else 
        {
            new_map.deleteCallback = cacheMapListener;
            new_map.statusListener = statusListener;
          if (merge_old_current && this.audioCacheMap != null && new_map != this.audioCacheMap) {
              new_map.mergeFrom(this.audioCacheMap);
            }
          this.audioCacheMap = new_map;
        }
        this.currentFileName = filename;
    }

    /**
     * Example: with "a" current, switchFile("b") registers and saves "a", then makes "b" current
     * without merging. With no current file yet, the entries tracked so far are merged into "b"
     * instead.
     */
    public final void switchFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (this.audioCacheMap != null) {
            if (filename.equals(this.currentFileName)) {
                return;
            }
            if (this.currentFileName != null && this.currentFileName.length() > 0) {
                AudioCacheService.putCacheMap(this.currentFileName, this.audioCacheMap);
                this.saveFile(this.currentFileName);
            } else {
                this.setCurrent(filename, true);
                return;
            }
        }
        this.setCurrent(filename, false);
    }

    private boolean isChanged() {
        return this.changeCount != this.savedChangeCount;
    }

    /**
     * An ArraySet holds each URL once, so adding a URL already pending changes nothing.
     */
    private void addPending(String src_url) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<String>();
        }
        this.pendingDownloads.add(src_url);
    }

    boolean isPending(String src_url) {
        return this.pendingDownloads != null && src_url != null && this.pendingDownloads.contains(src_url);
    }

    /**
     * Starts a download of src_url without overwriting, without autoplay and without a
     * PendingIntent.
     */
    public final boolean downloadFile(String src_url) {
        return this.download(src_url, false, false, null);
    }

    private NotificationCompat.Builder notificationBuilder;
    /**
     * One builder is kept and reused, so each progress update changes and rebuilds the same
     * builder on the "audio_cache" channel.
     */
    private NotificationCompat.Builder getNotificationBuilder() 
    {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the download is started, already pending or already cached, and false when
     * it cannot start. The count is taken and the service enters the foreground before the checks,
     * so the early exits below give the count back.
     */
    public final boolean download(String src_url, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URL already pending returns at once without taking a second count.
        if (this.isPending(src_url)) {
            return true;
        }
        Notification notification = this.getNotificationBuilder().setContentText("").build();
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
        if (this.audioCacheMap != null && src_url != null && src_url.length() > 0) {
            // An entry marked cached counts only if its file is still on disk. A cached entry
            // whose file has gone is downloaded again below.
            if (!overwrite && this.audioCacheMap.isCached(src_url)) {
                String path_in_map = this.audioCacheMap.getPath(src_url);
                File file = new File(path_in_map);
                if (file.exists()) {
                    this.audioCacheMap.setStatus(src_url, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(src_url, path_in_map);
                    // Nothing is downloaded, so the count taken above is given back at once.
                    if (--this.activeDownloads <= 0) {
                        this.activeDownloads = 0;
                        this.stopForeground(true);
                    }
                    return true;
                }
            }
            // When storage is unavailable, the count taken above is given back and false is
            // returned without changing the map.
            if (!CachePrefs.isStorageAvailable()) {
                if (--this.activeDownloads <= 0) {
                    this.activeDownloads = 0;
                    this.stopForeground(true);
                }
                return false;
            }
            // The entry is marked QUEUED and given its path before the downloader starts, so the
            // file's target directory and path are recorded in the map first.
            this.audioCacheMap.setStatus(src_url, CacheItem.Status.QUEUED);
            File dir = new File(this.audioCacheMap.getDirectory());
            dir.mkdirs();
            String path = this.audioCacheMap.createPath(src_url);
            this.audioCacheMap.setPath(src_url, path);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.melsano.blackpink.extra.FROM_URI", src_url);
            downloadIntent.putExtra("com.melsano.blackpink.extra.TO_PATH", this.audioCacheMap.getPath(src_url));
            downloadIntent.putExtra("com.melsano.blackpink.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.melsano.blackpink.extra.AUTOPLAY", autoplay);
            // The request is tagged with the current file's name; the receivers compare it with
            // currentFileName to tell whether its events belong to the current map.
            downloadIntent.putExtra("com.melsano.blackpink.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            downloadIntent.putExtra("com.melsano.blackpink.extra.TIMESTAMP", System.currentTimeMillis());
            if (pendingIntent != null) {
                downloadIntent.putExtra("com.melsano.blackpink.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            downloadIntent.putExtra("com.melsano.blackpink.extra.OVERWRITE", false);
            ArrayList<String> mimeTypes = new ArrayList<String>();
            mimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.melsano.blackpink.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            this.startService(downloadIntent);
            // The URL becomes pending only after the request is sent; that pending entry is what
            // lets the end broadcasts give the count back.
            this.addPending(src_url);
            return true;
        }
        return false;
    }

    /**
     * Cancels only a download that is QUEUED or DOWNLOADING in the current map; the downloader's
     * CANCELLED broadcast is then handled in FileDownloaderReceiver.
     */
    public final void cancelDownload(String src_url) {
        if (this.audioCacheMap == null) {
            return;
        }
        if (src_url == null || src_url.length() <= 0) {
            return;
        }
        CacheItem.Status status = this.audioCacheMap.getStatus(src_url);
        if (status != CacheItem.Status.QUEUED && status != CacheItem.Status.DOWNLOADING) {
            return;
        }
        Intent cancelIntent = new Intent("com.melsano.blackpink.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
        cancelIntent.putExtra("com.melsano.blackpink.extra.FROM_URI", src_url);
        cancelIntent.putExtra("com.melsano.blackpink.extra.TIMESTAMP", System.currentTimeMillis());
        cancelIntent.putExtra("com.melsano.blackpink.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        this.startService(cancelIntent);
    }

    /**
     * Returns false if nothing can be deleted: no map, no URL, no storage, or the URL is not
     * cached. It returns true when there is no path, when the file is already gone (the entry is
     * reset at once), or when the delete has started and reports its result later.
     */
    public final boolean deleteCachedFile(final String src_url) {
        if (this.audioCacheMap == null || src_url == null || src_url.length() <= 0 || !CachePrefs.isStorageAvailable() || !this.audioCacheMap.isCached(src_url)) {
            return false;
        }
        final String path = this.audioCacheMap.getPath(src_url);
        if (path == null || path.length() <= 0) {
            return true;
        }
        File file = new File(path);
        if (!file.exists()) {
            this.audioCacheMap.setDownloaded(src_url, false);
            this.audioCacheMap.setStatus(src_url, CacheItem.Status.READY);
            return true;
        }
        // The record is reset and DELETED broadcast only after the file is actually removed; a
        // failed delete leaves the entry as cached and sends an ERROR broadcast with the key.
        DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteTaskListener() 
        {
            @Override
            public final void onDeleteFinished(boolean success)
            {
                if (success)
                {
                    AudioCacheService.this.audioCacheMap.setDownloaded(src_url, false);
                    AudioCacheService.this.audioCacheMap.setStatus(src_url, CacheItem.Status.READY);
                    AudioCacheService.this.broadcastDeleted(src_url, path);
                } else
                {
                    AudioCacheService.this.broadcastErrorMessage(src_url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        deleteTask.execute(path);
        return true;
    }

    /**
     * After onDestroy the map is null, so CacheItem.empty() is returned instead.
     */
    public final CacheItem getCacheItem(String src_url) {
        if (this.audioCacheMap != null) {
            return this.audioCacheMap.getItem(src_url);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String src_url) {
        if (this.audioCacheMap != null) {
            return this.audioCacheMap.isTracked(src_url);
        }
        return false;
    }

    public final boolean isCached(String src_url) {
        if (this.audioCacheMap != null) {
            return this.audioCacheMap.isCached(src_url);
        }
        return false;
    }

    public final void setFileFlag(String src_url, boolean downloaded) {
        if (this.audioCacheMap != null) {
            this.audioCacheMap.setDownloaded(src_url, downloaded);
        }
    }

    public final void setFileValue(String src_url, int value) {
        if (this.audioCacheMap != null) {
            this.audioCacheMap.setValue(src_url, value);
        }
    }

    public final void setFileStatus(String src_url, CacheItem.Status status) {
        if (this.audioCacheMap != null) {
            this.audioCacheMap.setStatus(src_url, status);
        }
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getFilePath(String src_url) {
        if (this.audioCacheMap != null) {
            return this.audioCacheMap.getPath(src_url);
        }
        return "";
    }

    /**
     * Created in onCreate; every broadcast this service sends or receives goes through it, so all
     * of them stay inside the app.
     */
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    /**
     * The receivers are unregistered first, so no result reaches the service while it shuts down.
     * Clearing savingFileName before saveIfChanged stops the same-name guard from skipping this
     * last save. Afterwards the map's callbacks are detached, because the map can stay in the
     * static registry.
     */
    public void onDestroy() {
        if (downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();

        if (this.audioCacheMap != null) {
            this.audioCacheMap.statusListener = null;
            this.audioCacheMap.deleteCallback = null;
        }
        this.audioCacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * A new binder wrapping this service is returned on each bind. onUnbind returns true, so the
     * system calls onRebind when a client binds again later.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Sends the status as its enum name string under STATUS, and the key it belongs to under FILE.
     */
    private void broadcastStatus(String src_filename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.melsano.blackpink.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsano.blackpink.extra.STATUS", status.name());
        intent.putExtra("com.melsano.blackpink.extra.FILE", src_filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces a finished download with its URL and path; it is used both for current-file
     * downloads and for updater results.
     */
    final void broadcastDownloaded(String src_url, String dest_path) {
        Intent intent = new Intent();
        intent.setAction("com.melsano.blackpink.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsano.blackpink.extra.FROM_URI", src_url);
        intent.putExtra("com.melsano.blackpink.extra.TO_PATH", dest_path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String src_url, String dest_path) {
        Intent intent = new Intent();
        intent.setAction("com.melsano.blackpink.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsano.blackpink.extra.FROM_URI", src_url);
        intent.putExtra("com.melsano.blackpink.extra.TO_PATH", dest_path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download() finds the file already on disk, instead of starting a download.
     */
    void broadcastAlreadyInCache(String src_url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melsano.blackpink.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsano.blackpink.extra.FROM_URI", src_url);
        intent.putExtra("com.melsano.blackpink.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String src_filename) {
        Intent intent = new Intent();
        intent.setAction("com.melsano.blackpink.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsano.blackpink.extra.FILENAME", src_filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String src_filename) {
        Intent intent = new Intent();
        intent.setAction("com.melsano.blackpink.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsano.blackpink.extra.FILENAME", src_filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String src_filename) {
        Intent intent = new Intent();
        intent.setAction("com.melsano.blackpink.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsano.blackpink.extra.FILENAME", src_filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String src_url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.melsano.blackpink.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsano.blackpink.extra.FROM_URI", src_url);
        intent.putExtra("com.melsano.blackpink.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast whose FILE extra is empty.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melsano.blackpink.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsano.blackpink.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    // the downloader's error text is sent in the FILE extra
    private void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.melsano.blackpink.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsano.blackpink.extra.FILE", errorMessage);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends both a FILE extra naming the affected key and a separate ERROR_MESSAGE extra; it is
     * used for delete failures.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.melsano.blackpink.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsano.blackpink.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.melsano.blackpink.extra.FILE", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }


}
