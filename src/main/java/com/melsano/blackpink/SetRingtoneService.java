package com.melsano.blackpink;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound.
 * <p>
 * Started with the extras AUDIO_ITEM (the AudioItem), AUDIO_FOLDER (the playlist's asset folder)
 * and RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM). The track, a
 * bundled asset under the folder, a downloaded file or a remote file, is copied to the shared folder
 * for that kind of sound (Ringtones, Notifications or Alarms), added to the media store as such a
 * sound, and set as the default. The outcome is broadcast locally as RINGTONE_SET or ERROR. A live
 * stream cannot be copied and is refused with ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM = "com.melsano.blackpink.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.melsano.blackpink.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.melsano.blackpink.SetRingtoneService.RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = "com.melsano.blackpink.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.melsano.blackpink.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra, the type defaults to a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // A missing item, a missing uri or a live stream skips setSound and is reported as ERROR.
        if (item != null && item.uri != null && !item.type.isLiveStream()) {
            try {
                set = setSound(item, folder, type);
            } catch (IOException | RuntimeException e) {
                // RuntimeException covers a refused media store insert or settings write.
                e.printStackTrace();
            }
        }
        // Exactly one broadcast is sent per intent, whether or not the sound was set.
        Intent broadcastIntent = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /**
     * Copies the track, adds it to the media store and makes it the default sound of the type.
     * False for an unknown type or a uri with no file name.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String column;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                // Any other type is refused before a stream is opened or anything is written.
                return false;
        }
        // The uri's last segment names the file: "music/track2.mp3" gives "track2.mp3". With no
        // segment, nothing is done.
        String fileName = Uri.parse(item.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0) {
            return false;
        }
        ContentValues values = new ContentValues();
        // The title falls back to the file name when the item has none.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        values.put(column, true);
        Uri uri;
        // The source is opened before any file or media entry exists, so a source that cannot be
        // opened leaves nothing behind.
        InputStream in = openTrack(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Since Android 10 the media store owns the shared folders: it is given the
                // folder and name, makes the file, and the track is written through the new entry.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // The entry must exist before the copy, because on Android 10 and later the output
                // stream is opened from the entry's uri.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                copy(in, getContentResolver().openOutputStream(uri));
            }
            else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The result of mkdirs is ignored. If the folder cannot be made, the
                // FileOutputStream below throws.
                dir.mkdirs();
                File file = new File(dir, fileName);
                // A file of the same name already in the folder is overwritten.
                copy(in, new FileOutputStream(file));
                // Before Android 10 the entry is tied to the written file through its path in
                // DATA.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
            }
        } finally {
            // The source is closed on every path, including the early returns. copy closes the
            // output stream itself.
            in.close();
        }
        // This is reached only with a non-null entry. A refused settings write throws, and
        // onHandleIntent reports it as ERROR.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * A bundled asset is read from folder/uri (just uri without a folder), a track downloaded to
     * the shared audio cache from its file, anything else over the network.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String assetName = item.uri;
            // An empty folder counts as none, so no leading "/" is added to the asset name.
            if (folder != null && !("".equals(folder))) {
                assetName = folder + "/" + assetName;
            }
            return getAssets().open(assetName);
        }
        // With no map, or no cached entry for the uri, the track is read over the network.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap != null && cacheMap.isCached(item.uri)) {
            return new FileInputStream(cacheMap.getPath(item.uri));
        }
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            // Only count bytes are written, since a read may fill the buffer partly. -1 marks the
            // end of the stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The output is closed even when a read or write fails.
            out.close();
        }
    }

    /**
     * The MIME type for the file's extension, audio/mpeg when it is not known.
     */
    private static String getMimeType(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Locale.US keeps lower-casing independent of the device language. "Song.MP3" looks up
        // "mp3", and a name ending in "." looks up "" and gets the default.
        String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileName.substring(dot + 1).toLowerCase(Locale.US));
        return mimeType != null ? mimeType : "audio/mpeg";
    }
}
