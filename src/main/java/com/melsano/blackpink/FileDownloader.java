/*
 * Copies one URL's body into a local file on the service's single worker thread and reports each
 * stage to listeners in the same process. onStartCommand runs on the main thread and records
 * cancel requests at once in the shared cancels map. It then queues every intent, cancels
 * included, so onHandleIntent receives them one by one in arrival order. A download checks that
 * map before it opens the network, after each chunk it reads and once more before it reports
 * success. A cancel affects only requests whose TIMESTAMP is at or before its own.
 */
package com.melsano.blackpink;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts. The CANCEL action stops the
 * running or waiting download of its FROM_URI that was requested before it.
 */
public class FileDownloader extends IntentService {
    /**
     * Source URL -> time of its latest cancel request (no time: all). A download requested at or
     * before that time is cancelled. Written on the main thread, read by the worker.
     */
    private final Map<String,Long> cancels = new ConcurrentHashMap<String,Long>();

    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted here, before the queue, so it reaches the download that runs now. It
        // is queued as well, so the service still stops after its last request.
        if (intent != null && "com.melsano.blackpink.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String src_url = intent.getStringExtra("com.melsano.blackpink.extra.FROM_URI");
            if (src_url != null) {
                // A cancel sent without TIMESTAMP is stored as Long.MAX_VALUE, which is at or
                // after every request time, so it stops all requests for that URL.
                this.cancels.put(src_url, intent.getLongExtra("com.melsano.blackpink.extra.TIMESTAMP", Long.MAX_VALUE));
            }
        }
        // The intent is queued for onHandleIntent like any request, so the cancel note is later
        // removed in queue order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String src_url = intent.getStringExtra("com.melsano.blackpink.extra.FROM_URI");
        if ("com.melsano.blackpink.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The downloads queued before this cancel are done, so its note is dropped unless a
            // newer cancel replaced it.
            if (src_url != null) {
                // The two-argument remove deletes the entry only when the stored Long equals this
                // cancel's time. If a cancel at 1200 was replaced by one at 1300, the 1300 note
                // stays.
                this.cancels.remove(src_url, intent.getLongExtra("com.melsano.blackpink.extra.TIMESTAMP", Long.MAX_VALUE));
            }
            return;
        }
        String dest_path = intent.getStringExtra("com.melsano.blackpink.extra.TO_PATH");
        String cacheFile = intent.getStringExtra("com.melsano.blackpink.extra.AUDIO_CACHE_FILENAME");
        // A request without TIMESTAMP counts as time 0, so any cancel note for its URL stops it.
        long timestamp = intent.getLongExtra("com.melsano.blackpink.extra.TIMESTAMP", 0L);
        if (src_url == null || src_url.length() <= 0 || dest_path == null || dest_path.length() <= 0) {
            this.broadcastError(src_url, "No source or destination", cacheFile);
            return;
        }
        // This check comes before the file check and the connection, so a request queued behind
        // its cancel sends only CANCELLED and never DOWNLOADING.
        if (this.isCancelled(src_url, timestamp)) {
            this.broadcastCancelled(src_url, cacheFile);
            return;
        }
        File file = new File(dest_path);
        // Without OVERWRITE an existing file is left as it is. With it, the FileOutputStream below
        // truncates the file.
        if (file.exists() && !intent.getBooleanExtra("com.melsano.blackpink.extra.OVERWRITE", false)) {
            this.broadcastError(src_url, "File exists: " + dest_path, cacheFile);
            return;
        }
        // DOWNLOADING is sent before the connection opens, so listeners can receive it and then an
        // ERROR.
        Intent downloading = this.newBroadcast("com.melsano.blackpink.FileDownloader.broadcast.DOWNLOADING", src_url, cacheFile);
        downloading.putExtra("com.melsano.blackpink.extra.TO_PATH", dest_path);
        LocalBroadcastManager.getInstance(this).sendBroadcast(downloading);

        HttpURLConnection connection = null;
        // The file is deleted on failure only once this method has opened it for writing, so an
        // existing file survives errors that come before that point.
        boolean fileCreated = false;
        try {
            connection = (HttpURLConnection)new URL(src_url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.melsano.blackpink.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // On a non-2xx status nothing is written. The finally block still disconnects.
            if (code < 200 || code >= 300) {
                this.broadcastError(src_url, "HTTP " + code + " " + connection.getResponseMessage(), cacheFile);
                return;
            }
            // The type is compared without its parameters, e.g. "text/html; charset=utf-8".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.melsano.blackpink.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String type : unacceptable) {
                    // The list entries are lowercased as well, so the match ignores case on both
                    // sides.
                    if (mimeType.equals(type.toLowerCase(Locale.US))) {
                        this.broadcastError(src_url, "Unacceptable content type: " + mimeType, cacheFile);
                        return;
                    }
                }
            }
            // An unknown length (-1) is sent as TOTAL_BYTES 0, so listeners must read 0 as
            // unknown.
            long total = Math.max(connection.getContentLengthLong(), 0L);
            long progress = 0L;
            long lastProgressTime = 0L;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            fileCreated = true;
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The cancel check comes after a read and before the write, so at most one
                    // buffer of 8192 bytes is read after a cancel, and it is not written.
                    if (this.isCancelled(src_url, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // At most two progress reports a second.
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk is always reported. If
                    // chunks arrive at t, t+300 and t+600, reports go out at t and t+600.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent progressIntent = this.newBroadcast("com.melsano.blackpink.FileDownloader.broadcast.PROGRESS", src_url, cacheFile);
                        progressIntent.putExtra("com.melsano.blackpink.extra.TO_PATH", dest_path);
                        progressIntent.putExtra("com.melsano.blackpink.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("com.melsano.blackpink.extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            } finally {
                // An IOException thrown while closing reaches the catch below, which deletes the
                // file.
                out.close();
                in.close();
            }
            // This check covers both a break in the loop and a cancel that arrived after the last
            // chunk. The partial file is removed and DOWNLOADED is not sent.
            if (this.isCancelled(src_url, timestamp)) {
                file.delete();
                this.broadcastCancelled(src_url, cacheFile);
                return;
            }
        } catch (IOException e) {
            // Once the file has been opened, any read, write or close error deletes it, including
            // a file that OVERWRITE had already truncated.
            if (fileCreated) {
                file.delete();
            }
            this.broadcastError(src_url, e.toString(), cacheFile);
            return;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The autoplay request travels back, so the listener can play the file now.
        Intent downloaded = this.newBroadcast("com.melsano.blackpink.FileDownloader.broadcast.DOWNLOADED", src_url, cacheFile);
        downloaded.putExtra("com.melsano.blackpink.extra.TO_PATH", dest_path);
        // AUTOPLAY is always present on DOWNLOADED and defaults to false.
        downloaded.putExtra("com.melsano.blackpink.extra.AUTOPLAY", intent.getBooleanExtra("com.melsano.blackpink.extra.AUTOPLAY", false));
        PendingIntent pendingIntent = intent.getParcelableExtra("com.melsano.blackpink.extra.AUTOPLAY_INTENT");
        if (pendingIntent != null) {
            downloaded.putExtra("com.melsano.blackpink.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
    }

    /**
     * Example: with a request at time 1000, a cancel at 1200 matches because 1200 >= 1000, while a
     * request at 1500 runs.
     */
    private boolean isCancelled(String src_url, long timestamp) {
        Long cancelTime = this.cancels.get(src_url);
        return cancelTime != null && cancelTime >= timestamp;
    }

    /**
     * Every broadcast carries FROM_URI and the cache file name so that listeners can tell which
     * download it concerns.
     */
    private Intent newBroadcast(String action, String src_url, String cacheFile) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsano.blackpink.extra.FROM_URI", src_url);
        intent.putExtra("com.melsano.blackpink.extra.AUDIO_CACHE_FILENAME", cacheFile);
        return intent;
    }

    private void broadcastCancelled(String src_url, String cacheFile) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(this.newBroadcast("com.melsano.blackpink.FileDownloader.broadcast.CANCELLED", src_url, cacheFile));
    }

    private void broadcastError(String src_url, String message, String cacheFile) {
        Intent intent = this.newBroadcast("com.melsano.blackpink.FileDownloader.broadcast.ERROR", src_url, cacheFile);
        // The message is an HTTP status line, a content-type rejection, a file conflict or the
        // exception's text.
        intent.putExtra("com.melsano.blackpink.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
