/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent picks the work by intent action. A
 * loaded or expanded playlist is kept in a static field read through getCurrentPlaylist. Each
 * status is held in a field and also committed to shared preferences, so the static
 * isLoading-style checks can read it from other components while the service runs. Cancel requests
 * skip the queue in onStartCommand and flag the active loader or expander, which the worker checks
 * after loading or expanding.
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
 * Functionality for loading, expanding or saving the playlist in a background thread
 */
public class Audio373069_PlaylistManager extends IntentService {

    /** Status of the "current" playlist */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The current playlist */
    private static Playlist currentPlaylist;

    /** Sets the current playlist */
    static void setCurrentPlaylist(Playlist playlist) {

        // The field is static, so the playlist outlives any one service instance; the worker sets
        // it before each PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast.
        currentPlaylist = playlist;
    }

    /** Returns the current playlist */
    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    /** Playlist loader */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /** Playlist expander */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /** To broadcast changes to playlist status/content */
    private LocalBroadcastManager localBroadcaster;

    /**
     * Set by a cancel intent on the main thread and read by the worker thread, hence volatile;
     * nothing clears it, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public Audio373069_PlaylistManager() {

        // The name passed to IntentService is used for its worker thread.
        super("Audio373069_PlaylistManager");
    }

    /**
     * True from onCreate to onDestroy. A busy status stored by a process that has since ended is not
     * current, so the checks below need a running manager.
     */
    private static boolean running;

    @Override
    public void onCreate() {

        super.onCreate();
        // Marks the manager as live for the static status checks; onDestroy clears it.
        running = true;

        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While status is SAVING the loader belongs to a save and is left to finish; otherwise a
        // pending or running loader is flagged CANCELLED so the worker's checks see it.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // An expander still pending or running is cancelled; the worker sees this through
        // isCancelled and reports CANCELLED_EXPANDING.
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        running = false;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy instead of waiting behind the running request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // The loader's state is written directly; the worker's later isCancelled checks
                // read it.
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // stopSelf ends the service, which leads to onDestroy; the cancel intent still goes to
            // super, and onHandleIntent treats it as a no-op.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Main method of the IntentService
     *
     * Loads, expands or saves a playlist and broadcasts the resulting playlist or error status
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status becomes LOADING before any work, so isLoading reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a playlist may be at most one day old: 1000 * 60 * 60 * 24 =
                // 86,400,000 ms.
                long maxLastModifiedAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // loadPlaylist returns a playlist only on its FRESH path; otherwise it returns
                    // null after setting STALE, NOT_FOUND or ERROR_LOADING, or leaving LOADING if
                    // cancelled.
                    Playlist playlist = loadPlaylist(filename, maxLastModifiedAgeMillis);
                    // Check whether this or another task has cancelled loading
                    boolean notCancelled = !cancelled && (playlistLoader == null || !playlistLoader.isCancelled());
                    notCancelled = notCancelled && (playlistExpander == null || !playlistExpander.isCancelled());
                    if (notCancelled) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.melsano.blackpink.Audio373069.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist becomes current before the broadcast, so receivers
                                // calling getCurrentPlaylist see it; status stays FRESH as set by
                                // loadPlaylist.
                                Audio373069_PlaylistManager.setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.melsano.blackpink.Audio373069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left, e.g. STALE for an out-of-date
                            // file or NOT_FOUND for a missing one.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Any loaded playlist is dropped here and the current playlist stays as it
                        // was.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once so the whole expansion works on one playlist even if the static field
                // changes meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String originalPlaylistId = playlist.id;
                    // A missing resource-id extra gives 0, which is never a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException; callers must send
                    // all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs this extra set to true; a null filename still passes this test
                    // and then ends in ERROR_SAVING inside savePlaylist.
                    boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Expand the current playlist with the given resource arrays
                    Playlist expandedPlaylist = null;
                    // A cancel received before expansion starts returns early and leaves the
                    // current playlist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field, not a local, so onStartCommand and
                                // onDestroy can cancel it while addTracks and build run.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                                if (playlistExpander != null) {
                                    String[] expandedFileNames = resources.getStringArray(filesResId);
                                    String[] expandedTitleNames = resources.getStringArray(titlesResId);
                                    String[] expandedDescriptionNames = resources.getStringArray(descriptionsResId);
                                    String[] expandedTypeNames = resources.getStringArray(trackTypesResId);
                                    // The expander takes the current playlist's four settings and
                                    // the resource arrays are appended by addTracks.
                                    playlistExpander.updateMode = playlist.updateMode;
                                    playlistExpander.playMode = playlist.playMode;
                                    playlistExpander.repeatMode = playlist.repeatMode;
                                    playlistExpander.ownerClassName = playlist.ownerClassName;
                                    expandedPlaylist = playlistExpander.addTracks(expandedFileNames, expandedTitleNames, expandedDescriptionNames, expandedTypeNames).build();
                                }
                            }
                        }
                    }
                    // Checked after build because cancellation can arrive from the main thread at
                    // any time; a cancelled result is discarded even if it was fully built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told about the expanded playlist before it becomes
                            // current.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.melsano.blackpink.Audio373069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Becomes current before the broadcast, as in the load path.
                                Audio373069_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving comes after the broadcast, so status moves on from EXPANDED
                            // to SAVING and then SAVED or ERROR_SAVING.
                            if (shouldSave) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, originalPlaylistId);
                        }
                    }
                } else {
                    // Without a current playlist there is nothing to expand and no playlist id to
                    // send.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
                savePlaylist(Audio373069_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand
            }
        }
    }

    /**
     * Attempts to load the playlist and returns it if it was modified recently enough
     */
    private Playlist loadPlaylist(String filename, long maxLastModifiedAgeMillis) {

        Playlist playlist = null;
        // Kept in the field so cancellation from onStartCommand or onDestroy can reach this
        // loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Age is measured from when the load began, not when it ended.
                long operationStart = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader was cancelled without failing, neither branch runs: status stays
                // LOADING, null is returned, and onHandleIntent then reports CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillis = operationStart - playlistLoader.lastModifiedMillis;
                    // A limit of 0 or less accepts any age. With the one-day default, a file
                    // modified two hours earlier gives ageMillis 7,200,000 and is FRESH; a
                    // lastModifiedMillis later than operationStart makes ageMillis negative and so
                    // STALE.
                    if (maxLastModifiedAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxLastModifiedAgeMillis)) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before the caller makes it
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Save the specified playlist (if possible) with a file name
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename saves nothing and reports ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the expand path reaches this method without going through
            // ACTION_SAVE.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader in the field; onDestroy leaves this one running because
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    // SAVED is set only after save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.melsano.blackpink.Audio373069.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Store current status in the shared preferences
     */
    private void setStatus(PlaylistStatus status) {

        // The field serves this instance's broadcasts; the preference serves the static checks,
        // which have no instance.
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFERENCE_CATEGORY, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_PLAYLIST_MANAGER_STATUS, status.name());
                // commit writes synchronously on the worker thread, so a getStatus call made right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Static accessor for playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

        // UNKNOWN is returned when no status has been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_PREFERENCE_CATEGORY, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCE_PLAYLIST_MANAGER_STATUS)) {
                // valueOf expects an enum constant name, the form setStatus stores.
                status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {

        return running && getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading too.
        return running && (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

        PlaylistStatus status = getStatus(contextWrapper);
        return running && (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates an intent to load a playlist asset with the specified name
     */
    static Intent createLoadIntent(Context context, String filename) {

        // Explicit intent naming this service, with no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio373069_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, so a saved copy of any age is accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Broadcast error condition
     *
     * @param filename Current file name - CAN BE NULL
     */
    private void broadcastError(String filename, String playlistId) {

        // Status is always included; filename and playlist id only when non-null.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.melsano.blackpink.Audio373069.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        // Shared by the ACTION_* constants; the broadcast action strings spell out the same prefix
        // literally.
        return "com.melsano.blackpink.Audio373069.PlaylistManager.";
    }

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";// Load a playlist
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";// Expand the current playlist
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";// Save the current playlist
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";// Cancel the current playlist manager action

    /**
     * Extra keys use a prefix without Audio373069, unlike the actions.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.melsano.blackpink.PlaylistManager.extra.MAX_AGE_MILLISECS";// Maximum age of a loaded playlist
    private static final String EXTRA_FILES_RES_ID = "com.melsano.blackpink.PlaylistManager.extra.FILES_RES_ID";// File names array resource
    private static final String EXTRA_TITLES_RES_ID = "com.melsano.blackpink.PlaylistManager.extra.TITLES_RES_ID";// Title names array resource
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.melsano.blackpink.PlaylistManager.extra.DESCRIPTIONS_RES_ID";// Description names array resource
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.melsano.blackpink.PlaylistManager.extra.TRACK_TYPES_RES_ID";// Track types array resource
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.melsano.blackpink.PlaylistManager.extra.SAVE_AFTER_EXPANDING";// Whether to save the playlist after expanding
    private static final String EXTRA_PLAYLIST_ID = "com.melsano.blackpink.PlaylistManager.extra.PLAYLIST_ID";// Playlist ID sent with broadcasts
    private static final String EXTRA_STATUS = "com.melsano.blackpink.PlaylistManager.extra.STATUS";// Playlist status sent with broadcasts
    private static final String EXTRA_FILENAME = "com.melsano.blackpink.PlaylistManager.extra.FILENAME";// Playlist file name

    /**
     * Name of the private shared-preferences file that setStatus writes and getStatus reads.
     */
    private final static String PLAYLIST_PREFERENCE_CATEGORY = "com.melsano.blackpink.Audio373069.PlaylistManager";
    private final static String PREFERENCE_PLAYLIST_MANAGER_STATUS = "STATUS";
}
