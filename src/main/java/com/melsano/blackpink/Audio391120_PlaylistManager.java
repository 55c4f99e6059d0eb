/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks taken from string-array resources, and saving a playlist to a file.
 * onHandleIntent takes one intent at a time and hands the file work to loadPlaylistFile and
 * savePlaylist. Each outcome goes out as a local broadcast carrying the file name or playlist id,
 * and every status change passes through setStatus, which stores it in shared preferences as well
 * as in the instance field. The static currentPlaylist is the shared state: LOAD and EXPAND
 * replace it on success, and EXPAND and SAVE read it, so one of those paths or setCurrentPlaylist
 * must supply a playlist first. Cancellation arrives through onStartCommand on the main thread and
 * reaches the worker through the volatile cancelled flag and the loader and expander states.
 */
package com.melsano.blackpink;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlist files.
 * Results are reported through local broadcasts, and the current status is also kept
 * in shared preferences so that it can be queried with the static status methods.
 */

public class Audio391120_PlaylistManager extends IntentService {

    /**
     * The name passed to super is the one IntentService gives its worker thread.
     */
    public Audio391120_PlaylistManager() { super("Audio391120_PlaylistManager"); }

    /**
     * Replaced by each load and each save; onDestroy and a CANCEL intent set its state from the
     * main thread while the worker uses it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created by each expansion; cancel() may be called on it from the main thread during build(),
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives a single service instance and is shared with callers of the setter
     * and getter below.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE intent works on without
     * loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Last value passed to setStatus; broadcastError copies it into EXTRA_STATUS, so the status
     * must be set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate; every broadcast in this class depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent =
                new Intent(
                        ACTION_LOAD,
                        null,
                        context,
                        Audio391120_PlaylistManager.class);
        // When the extra is null or empty, onHandleIntent sends an ERROR broadcast with status
        // ERROR_LOADING and reads no file.
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 fails the maxAgeMilliSecs > 0 test in loadPlaylistFile, so the age
        // check is skipped and a file of any age is accepted; without this extra the one-day
        // default would apply.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    // True from onCreate to onDestroy. A busy status stored by a process that has since ended is
    // not current, so the checks below need a running manager.
    private static boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Cancels a running load or expansion, but not a save in progress.
    @Override
    public void onDestroy() {
        // savePlaylist reuses the loader field for the save, so while SAVING the loader refers to
        // the save and is left alone.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // Cleared here so that the static is... queries report false once this instance is gone,
        // whatever status is still stored.
        running = false;

        super.onDestroy();
    }

    // CANCEL is handled here so that it takes effect while another intent
    // is still being handled on the worker thread.
    @Override
    public int onStartCommand(Intent inputIntent, int flags, int startId) {
        if (inputIntent != null) {
            String action = inputIntent.getAction();
            // onStartCommand runs on the main thread before super queues the intent, so the flag
            // and the states are set while the worker may still be busy; the queued CANCEL later
            // reaches onHandleIntent, where it does nothing.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, after which onDestroy also cancels whatever the worker
                // is still running.
                stopSelf();
            }
        }
        return super.onStartCommand(inputIntent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent inputIntent) {
        if (inputIntent != null) {
            String action = inputIntent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Stored before the read starts, so isLoadingOrExpanding reports true while the
                // file is being read.
                setStatus(PlaylistStatus.LOADING);

                String fileName = inputIntent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMilliSecs = inputIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                if (fileName != null && fileName.equals("") == false) {

                    playlist = loadPlaylistFile(fileName, maxAgeMilliSecs);

                } else {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                    return;
                }

                // Any of the three marks counts as a cancellation; a playlist that was read is
                // then discarded, even though loadPlaylistFile may already have passed it to
                // AudioService.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);

                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent localIntent = new Intent();

                            localIntent.setAction(ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;

                            localIntent.putExtra(EXTRA_FILENAME, fileName);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }

                    } else {

                        // The status left by loadPlaylistFile tells why: a file written two days
                        // ago with the default one-day maximum gives STALE, a missing file gives
                        // NOT_FOUND.
                        Intent localIntent = new Intent();

                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, fileName);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                }

            // Act on EXPAND intent.

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Taken into a local once, so a setCurrentPlaylist call during the expansion does
                // not change which playlist is expanded.
                Playlist outerPlaylist = currentPlaylist;
                Playlist playlist = null;

                String outerPlaylistId = null;

                if (outerPlaylist != null) {

                    outerPlaylistId = outerPlaylist.id;

                    // The four ids default to 0, which is not a valid resource; getStringArray
                    // throws Resources.NotFoundException for it, so callers must supply all four.
                    int filesResourceId =
                            inputIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId =
                            inputIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId =
                            inputIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId =
                            inputIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filePath =
                            inputIntent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag extra set to true and a path that is not the empty
                    // string; a null path passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filePath);
                    saveAfterExpanding =
                            saveAfterExpanding &&
                                    inputIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before any expander exists, so a cancel that arrived earlier stops
                    // the expansion without reading resources.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, outerPlaylist.id);

                        return;

                    } else if (outerPlaylist != null) {

                        Resources resources =
                                getResources();

                        if (resources != null) {

                            // The new expander keeps the outer playlist's id and folder; the modes
                            // and owner class copied below carry its settings into the expanded
                            // playlist.
                            expander =
                                    new Playlist.PlaylistExpander(
                                            outerPlaylist.id,
                                            outerPlaylist.folder);

                            if (expander != null) {

                                // The four arrays are handed together to addTracks, whose result
                                // is built into the expanded playlist.
                                String[] filesArray =
                                        resources.getStringArray(filesResourceId);
                                String[] titlesArray =
                                        resources.getStringArray(titlesResourceId);
                                String[] descriptionsArray =
                                        resources.getStringArray(descriptionsResourceId);
                                String[] trackTypesArray =
                                        resources.getStringArray(trackTypesResourceId);

                                expander.updateMode =
                                        outerPlaylist.updateMode;
                                expander.playMode =
                                        outerPlaylist.playMode;
                                expander.repeatMode =
                                        outerPlaylist.repeatMode;
                                expander.ownerClassName =
                                        outerPlaylist.ownerClassName;

                                playlist =
                                        expander
                                                .addTracks(filesArray, titlesArray,
                                                        descriptionsArray, trackTypesArray)
                                                .build();
                            }
                        }
                    }

                    // A cancel that came during build() discards the result, even if build()
                    // returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, outerPlaylistId);
                        return;

                    }

                    if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // Listeners are notified with the expanded playlist, which becomes
                        // currentPlaylist only afterwards.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent localIntent = new Intent();

                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the outer one that was read at the
                            // start of this branch.
                            currentPlaylist = playlist;

                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // Runs after the EXPANDED broadcast within the same intent, so the stored
                        // status moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filePath);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, outerPlaylistId);
                    }
                } else {
                    // With no current playlist, outerPlaylistId is still null, so the ERROR
                    // broadcast carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, outerPlaylistId);
                }
            }

            // Act on save intent.

            else if (ACTION_SAVE.equals(action)) {

                // Saves whatever currentPlaylist holds; a null playlist or empty name ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(
                        currentPlaylist,
                        inputIntent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    // Loads the playlist file and returns it, or null if it is missing, stale,
    // cancelled or could not be read.

    private Playlist loadPlaylistFile(String fileName, long maxAgeMilliSecs) {

        // Stored in the field rather than a local so that onDestroy and a CANCEL intent can reach
        // the loader while it runs.
        loader = new Playlist.PlaylistLoader();
        Playlist loadedPlaylist = null;

        if (loader != null) {

            try {

                // Taken before reading, so the time spent reading is not counted in the file's
                // age.
                long timeLoadingBegan = System.currentTimeMillis();

                loader.load(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // For example, loading that begins at 100000 with lastModifiedMillis 40000
                    // gives 60000 ms, well inside one day; a negative value means the file looks
                    // newer than the start time and counts as stale.
                    long millisecsSinceWritten =
                            timeLoadingBegan - loader.lastModifiedMillis;

                    // A non-positive maximum age accepts the file regardless of its age.

                    if (maxAgeMilliSecs > 0 &&
                            (millisecsSinceWritten < 0 ||
                                    millisecsSinceWritten > maxAgeMilliSecs)) {

                        setStatus(PlaylistStatus.STALE);

                    } else {

                        // A file that was read but is stale returns null with STATUS STALE. A
                        // failed read returns null with ERROR_LOADING, a cancelled one with the
                        // status left at LOADING for the caller to set.
                        loadedPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for cancellation.
                        AudioService.onPlaylistLoaded(
                                loadedPlaylist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    // Saves the playlist to the given file and broadcasts the result.

    private void savePlaylist(Playlist inMemoryPlaylist, String fileName) {

        // A null playlist, null name or empty name skips to the ERROR_SAVING lines at the end.
        if (inMemoryPlaylist != null && fileName != null && fileName.equals("") == false) {

            setStatus(PlaylistStatus.SAVING);

            // Replaces the loader field with one built from the in-memory playlist, which is why
            // onDestroy leaves the loader alone while SAVING.
            loader = new Playlist.PlaylistLoader(inMemoryPlaylist);
            if (loader == null) {
                return;
            }

            try {

                loader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                Intent localIntent = new Intent();

                localIntent.setAction(ACTION_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                localIntent.putExtra(EXTRA_FILENAME, fileName);

                broadcastManager.sendBroadcast(localIntent);

                // Returning here means the ERROR_SAVING lines below run only when the inputs are
                // missing or save throws.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The preference file name must match the one in getStatus, which reads the same key.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        SharedPreferences prefs =
                this.getSharedPreferences(
                        "com.melsano.blackpink.Audio391120.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_KEY, status.name());
                // commit writes synchronously and returns only when done, so a getStatus call that
                // follows reads the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name is turned back into the enum
     * with valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        "com.melsano.blackpink.Audio391120.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (prefs != null &&
                prefs.contains(PLAYLIST_STATUS_KEY)) {
            returnStatus =
                    PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_KEY,
                                                           PlaylistStatus.UNKNOWN.name()));
        }

        return returnStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        // Both parts are needed: a stored EXPANDING with running false gives false.
        return running && status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        // True for LOADING or EXPANDING, and only while an instance is running.
        return running && (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);

        // True for SAVING or EXPANDING; the EXPANDING case covers an expansion that saves
        // afterwards.
        return running && (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Used for action and broadcast names only; the extras use their own fixed prefix.
     */
    public static String getActionPrefix() {
        return "com.melsano.blackpink.Audio391120.PlaylistManager.";
    }

    private static final String PLAYLIST_STATUS_KEY =
            "STATUS";

    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";
    /**
     * Private, so a cancel intent can be built only from code inside this class.
     */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    public static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    public static final String EXTRA_FILENAME =
            "com.melsano.blackpink.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID =
            "com.melsano.blackpink.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.melsano.blackpink.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.melsano.blackpink.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.melsano.blackpink.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
            "com.melsano.blackpink.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.melsano.blackpink.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.melsano.blackpink.PlaylistManager.extra.STATUS";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.melsano.blackpink.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Written by onStartCommand on the main thread and read by the worker in onHandleIntent, hence
     * volatile.
     */
    private volatile boolean cancelled = false;

    /**
     * Takes the status from the field, so callers call setStatus first; the file name and playlist
     * id are added only when not null, so receivers must check whether they are present.
     */
    private void broadcastError(String fileName,
                                String outerPlaylistId) {
        Intent localIntent = new Intent();

        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (outerPlaylistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, outerPlaylistId);
        }

        broadcastManager.sendBroadcast(localIntent);
    }
}
