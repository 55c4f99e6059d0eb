/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. The static currentPlaylist is the shared
 * result: a successful load or expand replaces it, and a save writes it out. Each step goes
 * through setState, which keeps the status in a field and also commits it to SharedPreferences, so
 * the static is* queries can read it from other components while running is true. A cancel intent
 * is acted on at once on the main thread in onStartCommand, which flags cancellation, cancels the
 * active loader and expander, and stops the service.
 */
package com.melsano.blackpink;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving the playlist, handling
 * action Intents in the provided background thread with the provided
 * parameters.
 */
public class Audio391119_PlaylistManager extends IntentService {

    /**
     * Replaced by every load and every save, and read from the main thread by onStartCommand and
     * onDestroy. Volatile makes the worker's latest assignment visible there.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and not cleared anywhere here, so once it is set this instance
     * reports later loads as cancelled and returns early from later expands.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Starts as UNKNOWN and holds the last value passed to setState. Its name is the status extra
     * in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus state = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every instance of the service and by callers of setPlaylist and
     * getPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio391119_PlaylistManager() {
        super("Audio391119_PlaylistManager");
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * True from onCreate to onDestroy. A busy state stored by a process that has since ended is not
     * current, so the checks below need a running manager.
     */
    private static boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, so the is* queries can report true as soon as a stored
        // status says work is under way.
        running = true;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // abort the loading background thread only if we're not saving;
        // the expanding background thread is always aborted
        if (state != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // After this the is* queries return false, even if the stored status still reads LOADING,
        // EXPANDING or SAVING.
        running = false;
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued. A cancel therefore takes effect while
     * an earlier load or expand is still busy on the worker.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by super and later reaches onHandleIntent, which does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the IntentService's (actually HandlerThread's) worker thread when an Intent starts it.
     *
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the file is read, so isLoadingOrExpanding returns true for the
                // whole load.
                setState(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(PARAM_FILENAME);
                // A missing extra falls back to one day; newLoadIntent passes 0, which turns the
                // age check off.
                long maxPlaylistAgeMillisec = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist newPlaylist = loadPlaylist(fileName, maxPlaylistAgeMillisec);
                    // Cancellation can come from three places: the cancel flag, the loader's own
                    // state, or an expander left by an earlier expand in this instance. Any of
                    // them discards the loaded result.
                    if (!cancelled && (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        // When no playlist comes back and nothing was cancelled, the status extra
                        // carries the state loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING. The state stays FRESH on success.
                        if (newPlaylist != null) {
                            // broadcast the loaded playlist
                            if (newPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Made current before the broadcast is sent, so receivers that
                                // call getPlaylist get the new playlist.
                                currentPlaylist = newPlaylist;
                                broadcastIntent.putExtra(PARAM_FILENAME, fileName);
                                broadcastIntent.putExtra(PARAM_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(PARAM_STATUS, state.name());
                            broadcastIntent.putExtra(PARAM_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // A cancelled load goes out as an error broadcast, which is separate from
                        // the not-loaded broadcast above.
                        setState(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                } else {
                    setState(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setState(PlaylistStatus.EXPANDING);
                // The static field is read once, and the rest of the expand uses this snapshot.
                final Playlist currPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (currPlaylist != null) {
                    playlistId = currPlaylist.id;
                    final int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(PARAM_FILENAME);
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean savePlaylist = !"".equals(fileName) &&
                        intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts is reported at once, and no
                    // expander is built.
                    if (cancelled) {
                        setState(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currPlaylist.id);
                        return;
                    } else {
                        // expand the loaded playlist
                        if (currPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander is assigned to the field before any work starts, so
                                // onStartCommand and onDestroy can cancel it. Its id, folder,
                                // modes and owner are copied so the expanded playlist keeps them.
                                expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.folder);
                                if (expander != null) {
                                    expander.updateMode = currPlaylist.updateMode;
                                    expander.playMode = currPlaylist.playMode;
                                    expander.repeatMode = currPlaylist.repeatMode;
                                    expander.ownerClassName = currPlaylist.ownerClassName;
                                    // The four arrays are passed to addTracks in this order, and
                                    // build returns the expanded playlist.
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancellation seen after build takes priority over a playlist that was
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setState(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setState(PlaylistStatus.EXPANDED);
                        // Passes the expanded playlist, which only becomes current afterwards.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // broadcast the expanded playlist
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current only after AudioService has been called and before the
                            // broadcast.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // save the playlist if told to
                        if (savePlaylist) {
                            // Saving runs on this same worker thread, so the state goes from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        // Reached when nothing was built and nothing was cancelled, for example
                        // when getResources returned null.
                        setState(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setState(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set again inside savePlaylist. A null current playlist or a missing
                // filename ends there as ERROR_SAVING.
                setState(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(PARAM_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when it is fresh. It sets a state for every outcome except
     * cancellation, where the state stays LOADING and the caller sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String fileName, long maxPlaylistAgeMillisec) {
        // Assigned to the field before load runs, so a cancel intent can mark this loader as
        // CANCELLED during the load.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The time is taken before loading, so the time the load takes does not count
                // toward the playlist's age.
                final long nowMillisec = System.currentTimeMillis();
                loader.load(this, fileName);
                // only load when the loader was neither cancelled nor failed
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // a saved playlist older than the maximum age (or dated in the future) is stale
                    long ageMillisec = nowMillisec - loader.lastModifiedMillis;
                    // With the default maximum of 86,400,000 ms, a file saved 25 hours ago has an
                    // age of 90,000,000 and is STALE. A file dated one minute ahead has an age of
                    // −60,000 and is also STALE. A maximum of 0 skips the test and loads the file.
                    if ((maxPlaylistAgeMillisec > 0) &&
                        (ageMillisec < 0 || ageMillisec > maxPlaylistAgeMillisec)) {
                        setState(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setState(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent makes the playlist
                        // current. It is told even if a cancel arrives afterwards and
                        // onHandleIntent then discards the result.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setState(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch comes before the IOException catch because FileNotFoundException is a
                // subclass of IOException.
                setState(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setState(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a loader built from it and writes it to fileName. Success broadcasts
     * SAVED with the filename. A null playlist, a null or empty name, or an IOException falls
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist savedPlaylist, final String fileName) {
        if (savedPlaylist != null && fileName != null && !"".equals(fileName)) {
            setState(PlaylistStatus.SAVING);
            // The loader field now holds this saving loader. While the state is SAVING, onDestroy
            // leaves it running.
            loader = new Playlist.PlaylistLoader(savedPlaylist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setState(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(PARAM_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error path below.
                return;
            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        setState(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field first and then the stored copy. commit writes synchronously on the calling
     * worker thread, so other components that read getState afterwards see the new value.
     */
    private void setState(final PlaylistStatus status) {
        state = status;
        final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getState(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper context) {
        // For example, a stored EXPANDING reads as false when no instance of the service has been
        // created in this process.
        return running && getState(context) == PlaylistStatus.EXPANDING;
    }

    // whether a load or expand is in progress on the playlist
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus state = getState(context);
        return running && (state == PlaylistStatus.LOADING || state == PlaylistStatus.EXPANDING);
    }

    // whether a save or expand is in progress on the playlist
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus state = getState(context);
        return running && (state == PlaylistStatus.SAVING || state == PlaylistStatus.EXPANDING);
    }

    static Intent newLoadIntent(Context context, String fileName) {
        // An explicit intent for this service carrying ACTION_LOAD. The caller passes it to
        // startService.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio391119_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, fileName);
        // a maximum age of 0 loads the saved playlist whatever its age
        intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The status extra is always the current state name. The filename and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(PARAM_STATUS, state.name());
        if (fileName != null) {
            broadcastIntent.putExtra(PARAM_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every action and broadcast action below starts with this prefix.
     */
    static public String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "com.melsano.blackpink.Audio391119.PlaylistManager.";
    /**
     * Extra keys use a different prefix from the actions.
     */
    private static final String EXTRA_PREFIX = "com.melsano.blackpink.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    // SharedPreferences file and key holding the state of the PlaylistManager
    private static final String PREFS_NAME = "com.melsano.blackpink.Audio391119.PlaylistManager";
    /**
     * The key under which setState stores the state's enum name and getState reads it back.
     */
    private static final String PREF_STATUS = "STATUS";
    // the default maximum age of a saved playlist (one day)
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    // filename of the playlist
    public static final String PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    // broadcast status representing the state of the PlaylistManager
    private static final String PARAM_STATUS = EXTRA_PREFIX + "extra.STATUS";
    // maximum age of the saved playlist, in milliseconds
    public static final String PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    // whether to save the playlist after expanding it
    public static final String PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // files, titles, descriptions, and trackTypes arrays resource IDs to expand
    public static final String PARAM_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String PARAM_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    // playlist ID broadcast after playlist is loaded or expanded
    public static final String PARAM_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

}
