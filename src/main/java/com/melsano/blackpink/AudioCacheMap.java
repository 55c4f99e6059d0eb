package com.melsano.blackpink;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The entries of one audio cache file: source URL -> CacheItem. Downloaded files are kept in the
 * directory audio_cache of the app's files directory, and the map stores each file by its name
 * there. The map is read and written as JSON in a file of the app's files directory.
 */
public class AudioCacheMap {
    public interface FileDeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    /**
     * Shared map that holds nothing. Services replace it with an own map before using one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Hears the deletes the map starts itself: the old file of an entry that gets a new path.
     */
    public FileDeleteCallback deleteCallback;
    public AudioCacheHost.StatusListener statusListener;

    /**
     * Concurrent, so a save on a worker thread can walk the map while the main thread changes it.
     */
    private final Map<String,CacheItem> items = new ConcurrentHashMap<String,CacheItem>();

    public AudioCacheMap(FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public boolean isTracked(String key) {
        // ConcurrentHashMap throws on a null key, so null is checked first and is never tracked.
        return key != null && this.items.containsKey(key);
    }

    /**
     * True when the entry exists and its file was downloaded.
     */
    public boolean isCached(String key) {
        CacheItem item = key != null ? this.items.get(key) : null;
        return item != null && item.hasFile;
    }

    public CacheItem getItem(String key) {
        CacheItem item = key != null ? this.items.get(key) : null;
        // Never null, so getStatus can read the field even for an unknown key.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return this.getItem(key).status;
    }

    /**
     * Creates the entry when it is missing. A new entry or a new status is reported to the
     * status listener.
     */
    public void setStatus(String key, CacheItem.Status status) {
        // Checked before obtain, which would add the entry and hide that it is new.
        boolean created = !this.items.containsKey(key);
        CacheItem item = this.obtain(key);
        // A new entry is reported even when its status equals the one it starts with.
        if (created || item.status != status) {
            item.status = status;
            if (this.statusListener != null) {
                this.statusListener.onStatusChanged(key, status);
            }
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        this.obtain(key).hasFile = downloaded;
    }

    /**
     * Stores the saved playback position of the entry.
     */
    public void setValue(String key, int value) {
        this.obtain(key).position = value;
    }

    /**
     * Gives the entry a new file. An existing old file of the entry is deleted in the background,
     * and the result goes to deleteCallback.
     */
    public void setPath(final String key, String path) {
        CacheItem item = this.obtain(key);
        // Resolved before fileName changes, so the delete below gets the old file.
        final String oldPath = this.resolve(item.fileName);
        File dir = new File(this.getDirectory());
        File file = new File(path);
        // A file in the cache directory is stored by its name only.
        item.fileName = dir.equals(file.getParentFile()) ? file.getName() : path;
        // The old file is kept when it is the new path itself or is already gone.
        if (oldPath.length() > 0 && !oldPath.equals(file.getPath()) && new File(oldPath).exists()) {
            DeleteTask deleteTask = new DeleteTask(new DeleteTask.DeleteTaskListener() {
                @Override
                public void onDeleteFinished(boolean success) {
                    // Read when the delete ends, so a callback set after setPath still gets the
                    // result.
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDeleteResult(key, oldPath, success);
                    }
                }
            });
            deleteTask.execute(oldPath);
        }
    }

    /**
     * The full path of the entry's file, or "" when it has none. A key that is not tracked is
     * taken as a file name and resolved in the cache directory, so the file name of a CacheItem
     * can be passed too.
     */
    public String getPath(String key) {
        CacheItem item = key != null ? this.items.get(key) : null;
        if (item != null) {
            return this.resolve(item.fileName);
        }
        return this.resolve(key);
    }

    private String resolve(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return "";
        }
        // Whole paths are stored for files outside the cache directory (see setPath).
        if (new File(fileName).isAbsolute()) {
            return fileName;
        }
        return new File(this.getDirectory(), fileName).getPath();
    }

    /**
     * The folder for downloaded audio: audio_cache in the app's files directory. It is not
     * created here.
     */
    public String getDirectory() {
        Context context = AndromoApplication.getAppContext();
        return new File(context.getFilesDir(), "audio_cache").getPath();
    }

    /**
     * A new path in the cache directory, named after the last segment of the URL. A number is
     * added when a file or another entry's file already uses the name.
     */
    public String createPath(String key) {
        String name = key;
        // Example: ".../a/My Song.mp3?x=1" becomes "My_Song.mp3"; when that is taken,
        // "My_Song-1.mp3", then "My_Song-2.mp3".
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A URL ending in '/' gives an empty name, and a leading dot a hidden one; both get
        // "audio" in front, so ".mp3" becomes "audio.mp3".
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        // Split at the last dot: "a.b.mp3" numbers as "a.b-1.mp3", "track" as "track-1".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File dir = new File(this.getDirectory());
        File file = new File(dir, name);
        // The key's own entry is not counted, but its file on disk still is, so a new download
        // beside an old file gets a new name.
        for (int i = 1; file.exists() || this.isFileUsed(file.getName(), key); i++) {
            file = new File(dir, base + "-" + i + extension);
        }
        return file.getPath();
    }

    private boolean isFileUsed(String fileName, String key) {
        for (Map.Entry<String,CacheItem> entry : this.items.entrySet()) {
            // Compares stored names, which are bare only for files in the cache directory.
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the other map's entries into this map; they replace entries with the same key. An
     * entry of the other map without a file keeps the file this map knows for the key.
     */
    public void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem mine = this.items.get(entry.getKey());
            // A new item, so later changes in the other map do not reach this one.
            CacheItem merged = new CacheItem();
            merged.status = item.status;
            merged.position = item.position;
            // Example: the other map has the key with no file and fileName "", this one has it
            // downloaded as x.mp3; the merge takes the other status and position but keeps x.mp3
            // and hasFile.
            if (mine != null && !item.hasFile && (item.fileName == null || item.fileName.length() == 0)) {
                merged.fileName = mine.fileName;
                merged.hasFile = mine.hasFile;
            } else {
                merged.fileName = item.fileName;
                merged.hasFile = item.hasFile;
            }
            // Keys only in this map stay; a merge never removes an entry.
            this.items.put(entry.getKey(), merged);
        }
    }

    /**
     * Null keys throw here, as ConcurrentHashMap takes none; only the read methods accept null.
     */
    private CacheItem obtain(String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    /**
     * Reads a map written by save from the file filename in the app's files directory. Throws
     * FileNotFoundException when there is no such file.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        FileInputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // An empty file is not valid JSON; like any JSONException it ends in IOException.
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // An entry that is not an object fails the whole load; the opt calls give defaults
                // for missing fields.
                JSONObject entry = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.fileName = entry.optString("fileName", "");
                item.hasFile = entry.optBoolean("hasFile", false);
                item.position = entry.optInt("position", 0);
                try {
                    // An unknown status name falls back to NONE and does not fail the load.
                    item.status = CacheItem.Status.valueOf(entry.optString("status", "NONE"));
                } catch (IllegalArgumentException e) {
                    item.status = CacheItem.Status.NONE;
                }
                map.items.put(key, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * Writes the map as JSON to the file filename in the app's files directory. Saves run one at a
     * time, so the saver and the updater never write the same file together.
     */
    public void save(Context context, String filename) throws IOException {
        // Built outside the lock while walking the concurrent map; changes made meanwhile may or
        // may not be in it.
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String,CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();
                // put drops a null fileName from the JSON, and load reads the missing field as "".
                value.put("fileName", item.fileName);
                value.put("hasFile", item.hasFile);
                value.put("status", item.status.name());
                value.put("position", item.position);
                json.put(entry.getKey(), value);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // One lock for every map and file, so a save of one file also waits for saves of others.
        synchronized (AudioCacheMap.class) {
            // MODE_PRIVATE replaces the whole content of the file.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }
}
