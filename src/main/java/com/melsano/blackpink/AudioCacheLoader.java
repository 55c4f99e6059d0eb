package com.melsano.blackpink;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files directory into an AudioCacheMap, registers the map with
 * AudioCacheService under the file name, and then reports LOADED, FILE_NOT_FOUND or ERROR. The
 * MERGE_AND_DELETE flag of the request is passed back with the result.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent may be null after the process is restarted; nothing is loaded or reported
        // then.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.melsano.blackpink.extra.FILENAME");
        boolean merge_delete = intent.getBooleanExtra("com.melsano.blackpink.extra.MERGE_AND_DELETE", false);
        // An empty name still gets ERROR with both extras, so the receiver gets its
        // MERGE_AND_DELETE flag back.
        if (filename == null || filename.length() <= 0) {
            this.broadcast("com.melsano.blackpink.AudioCacheLoader.broadcast.ERROR", filename, merge_delete);
            return;
        }
        try {
            AudioCacheMap cacheMap = AudioCacheMap.load(this, filename);
            // The map must be in the registry before LOADED goes out: the service takes it from
            // there.
            AudioCacheService.putCacheMap(filename, cacheMap);
            this.broadcast("com.melsano.blackpink.AudioCacheLoader.broadcast.LOADED", filename, merge_delete);
        } catch (FileNotFoundException e) {
            this.broadcast("com.melsano.blackpink.AudioCacheLoader.broadcast.FILE_NOT_FOUND", filename, merge_delete);
        } catch (IOException e) {
            this.broadcast("com.melsano.blackpink.AudioCacheLoader.broadcast.ERROR", filename, merge_delete);
        }
    }

    private void broadcast(String action, String filename, boolean merge_delete) {
        Intent intent = new Intent(action);
        // A receiver's filter must list the default category too, or the intent does not match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melsano.blackpink.extra.FILENAME", filename);
        intent.putExtra("com.melsano.blackpink.extra.MERGE_AND_DELETE", merge_delete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
