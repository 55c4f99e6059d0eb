package com.melsano.blackpink;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist in the background. The audio activities bind to it, hand it
 * their playlist and send it the play, pause, stop, previous and next commands with
 * startService; it reports its state, position, now-playing text and errors as local broadcasts.
 */
public class AudioService extends Service implements
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    /**
     * Player states. The name is sent in the STATE extra and read back with valueOf, so the
     * constants must keep these names.
     */
    public enum State {
        Preparing,
        Stopped,
        Playing,
        Paused
    }

    private static final String ACTION_PLAY = "com.melsano.blackpink.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.melsano.blackpink.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.melsano.blackpink.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.melsano.blackpink.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.melsano.blackpink.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.melsano.blackpink.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.melsano.blackpink.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.melsano.blackpink.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.melsano.blackpink.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.melsano.blackpink.extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.melsano.blackpink.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = "com.melsano.blackpink.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "com.melsano.blackpink.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.melsano.blackpink.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.melsano.blackpink.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.melsano.blackpink.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.melsano.blackpink.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.melsano.blackpink.broadcast.ERROR";

    /** Cache file shared by the audio activities; downloaded tracks are looked up in its map */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** The service while it runs; set in onCreate and cleared in onDestroy */
    private static volatile AudioService runningService;

    /** Position (ms) the next track starts from; it is used once and then set back to 0 */
    public int startPosition;

    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; position and duration are read from the
     * player only then.
     */
    private boolean prepared;
    private State state = State.Stopped;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioItem currentItem;
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Sent back with every state change; the latest bind or command sets it.
     */
    private int playerType;

    /**
     * While set, the next load of the playlist with loadingPlaylistId is taken and its track at
     * loadingTrackIndex (-1: its current track) is played.
     */
    private boolean playlistChanged;
    private String loadingPlaylistId;
    private int loadingTrackIndex = -1;

    private LocalBroadcastManager localBroadcastManager;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Work from the playlist managers' worker threads is posted here, to the main thread.
        handler = new Handler(Looper.getMainLooper());
        // Set after the handler exists, since onPlaylistLoaded posts to it as soon as it sees the
        // service.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only while it is still this instance, so a newer service is not lost.
        if (runningService == this) {
            runningService = null;
        }
        // A playlist hook posted before the end must not start a player in a finished service
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        state = State.Stopped;

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null) {
            // Keeps the old type when the bind intent has none.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The player type given by the sender is sent back with every state change
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

            if (ACTION_PLAY.equals(action)) {
                onPlayCommand(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                previous();
            } else if (ACTION_NEXT.equals(action)) {
                next();
            }
        }

        // After the process dies the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at the TRACK_INDEX extra (-1: the current track). A command for a playlist
     * the service does not hold, for example one sent by a finished download after the service
     * was gone, has the playlist manager load that playlist through the PLAYLIST_LOAD_INTENT
     * extra; the track is played when onPlaylistLoaded hands the playlist over.
     */
    private void onPlayCommand(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

        // A null playlist id while a playlist is held plays from that one, without a load.
        if (loadIntent != null &&
                (playlist == null || (playlistId != null && !playlistId.equals(playlist.id)))) {
            playlistChanged = true;
            loadingPlaylistId = playlistId;
            loadingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
                // A cancelled load intent leaves the command undone, and no playlist is waited
                // for.
                playlistChanged = false;
            }
            return;
        }

        play(index);
    }

    /**
     * Makes the track at the index current and plays it; an invalid index plays the current
     * track, or the first one when there is none. A paused track that is asked for again goes
     * on from where it was, and a track already playing is left alone.
     */
    private void play(int index) {
        // No playlist or an empty one: the command is dropped and the state stays.
        if (playlist == null || playlist.size() == 0) {
            return;
        }

        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (!playlist.isValidIndex(playlist.getCurrentIndex())) {
            playlist.setCurrentIndex(0);
        }

        AudioItem item = playlist.getCurrentItem();
        // Same uri and type count as the same track, so a new copy of the playlist does not
        // restart it; a track that is Preparing or Playing is left alone.
        if (state != State.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == State.Paused) {
                // start is only allowed on a prepared player.
                if (prepared) {
                    player.start();
                    setState(State.Playing);
                } else {
                    // Paused before it was prepared; onPrepared starts it now
                    setState(State.Preparing);
                }
            }
            return;
        }

        startTrack(item);
    }

    /**
     * Loads the item into a new player and prepares it; onPrepared starts it. A bundled asset is
     * read from the playlist folder, a downloaded track from the audio cache, anything else
     * from its uri.
     */
    private void startTrack(AudioItem item) {
        // One player field, so the old player is released before the new one is made; this also
        // clears prepared.
        releasePlayer();

        currentItem = item;
        // Example: an untitled track shows its uri as the now-playing text.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        // Track and text go out before the Preparing state, so receivers of the state already know
        // the new track.
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        sendLocalBroadcast(textIntent);
        setState(State.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // Null for an asset, which is never downloadable, so the asset branch is not affected.
            String cachedPath = getCachedPath(item);
            if (item.isAsset()) {
                String assetName = item.uri;
                // Asset tracks are looked up under the playlist folder when it is set
                String folder = playlist.folder;
                if (folder != null && !("".equals(folder))) {
                    assetName = folder + "/" + assetName;
                }
                // openFd throws for an asset stored compressed in the APK, which ends in fail().
                AssetFileDescriptor afd = getAssets().openFd(assetName);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player needs the descriptor no longer once setDataSource has returned.
                afd.close();
                streaming = false;
            } else if (cachedPath != null) {
                player.setDataSource(cachedPath);
                streaming = false;
            } else {
                // Live streams and tracks that are not downloaded play from the network
                player.setDataSource(item.uri);
                streaming = true;
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            fail();
        }
    }

    /**
     * Path of the downloaded file of the item in the shared audio cache, or null when it has
     * none.
     */
    private static String getCachedPath(AudioItem item) {
        if (!item.isDownloadable()) {
            return null;
        }
        // Only the map registered under the shared file counts; until it is registered every FILE
        // track streams.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cacheMap == null || !cacheMap.isCached(item.uri)) {
            return null;
        }
        String path = cacheMap.getPath(item.uri);
        // The file is checked on disk too, so a deleted download falls back to the network.
        if (path == null || !new File(path).exists()) {
            return null;
        }
        return path;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * The track could not be played: the player is dropped, the state goes to Stopped and the
     * error is broadcast after it, so the receivers show the message rather than clear it.
     */
    private void fail() {
        releasePlayer();
        setState(State.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + nowPlayingText);
        sendLocalBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (state == State.Paused) {
            // Paused while it was being prepared; the next play command starts it
            return;
        }

        if (startPosition > 0) {
            mp.seekTo(startPosition);
            // Used once, so the next track starts at 0.
            startPosition = 0;
        }
        mp.start();
        setState(State.Playing);
    }

    /**
     * Goes on by the repeat mode, in the playlist's play order: the same track again, the next
     * one, or (repeat off, after the last track) stop.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
        } else {
            // The playlist ends (index -1) past the last track unless it repeats
            playlist.next(Playlist.AdvanceType.AUTOMATIC);
            playCurrentItem();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // true marks the error as handled, so the player does not call onCompletion after it.
        return true;
    }

    private void pause() {
        // Stopped and Paused are left as they are.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // onPrepared leaves it paused
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // The service ends once no activity is bound to it any more
        stopSelf();
    }

    private void previous() {
        if (playlist != null) {
            playlist.previous();
            playCurrentItem();
        }
    }

    private void next() {
        if (playlist != null) {
            // A button press; onCompletion passes AUTOMATIC.
            playlist.next(Playlist.AdvanceType.MANUAL);
            playCurrentItem();
        }
    }

    /**
     * Plays the playlist's current track after a move; without a current track it stops.
     */
    private void playCurrentItem() {
        if (playlist.isValidIndex(playlist.getCurrentIndex())) {
            // Always a new start, so the same track after a move plays again from 0.
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            // The playlist carries the state as well, for the rows that show it.
            playlist.playerState = state;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // Sent by name; receivers read it back with State.valueOf.
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendLocalBroadcast(intent);
    }

    private void sendPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        sendLocalBroadcast(intent);
    }

    /**
     * Broadcasts carry the default category, as the playlist managers' do.
     */
    private void sendLocalBroadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called by the playlist managers, on their worker thread, when a playlist was loaded. A
     * running service that waits for that playlist plays it; one that plays it takes the loaded
     * copy. Nothing happens when no service runs.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // Read once, as the volatile field may be cleared meanwhile.
        final AudioService service = runningService;
        if (service == null || playlist == null) {
            return;
        }
        // Posted so the fields change on the main thread; onDestroy removes posts not yet run.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // A null loadingPlaylistId takes whatever playlist loads next.
                if (service.playlistChanged && (service.loadingPlaylistId == null ||
                        service.loadingPlaylistId.equals(playlist.id))) {
                    service.playlistChanged = false;
                    service.playlist = playlist;
                    // loadingTrackIndex -1 plays the loaded playlist's current track.
                    service.play(service.loadingTrackIndex);
                } else {
                    service.refreshPlaylist(playlist);
                }
            }
        });
    }

    /**
     * Called by the playlist managers, on their worker thread, with the playlist they have just
     * expanded. A running service that plays that playlist takes the expanded copy; nothing
     * happens when no service runs.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = runningService;
        if (service == null || playlist == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.refreshPlaylist(playlist);
            }
        });
    }

    /**
     * Takes a new copy of the playlist being played, keeping the track in the player current and
     * the service's repeat and shuffle settings. A copy without tracks leaves the playlist as it
     * is.
     */
    private void refreshPlaylist(Playlist newPlaylist) {
        // A copy that does not match the held playlist, or has no tracks, is ignored.
        if (playlist == null || newPlaylist == playlist || !playlist.matches(newPlaylist) ||
                newPlaylist.size() == 0) {
            return;
        }

        if (currentItem != null) {
            // Falls back to the uri alone when the item is not found; when neither finds it, the
            // copy keeps its own current index.
            int index = newPlaylist.indexOf(currentItem);
            if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
            }
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
            }
        }
        // Repeat and shuffle come from the held copy, so the user's choice outlasts a reload.
        newPlaylist.repeatMode = playlist.repeatMode;
        newPlaylist.playMode = playlist.playMode;
        newPlaylist.playerState = state;
        playlist = newPlaylist;
        sendLocalBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing || state == State.Preparing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * The current track plays from the network: a live stream, or a track that is neither
     * bundled nor downloaded.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * A track is in the player (preparing, playing or paused).
     */
    public boolean hasTrack() {
        return state != State.Stopped && currentItem != null;
    }

    /**
     * The track in the player, or the last one played; the empty item before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Playback position in ms, -1 when unknown.
     */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in ms, -1 when unknown.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Seeks the prepared track; a track still being prepared starts at that position.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            sendPosition(position);
        } else if (state != State.Stopped) {
            // Stopped: nothing to seek, and the position is dropped.
            startPosition = position;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist; the track in the player goes on, and the next and previous
     * commands move in the new playlist, which takes the player's state (the old one is
     * stopped for the rows that show it).
     */
    public void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = State.Stopped;
        }
        if (playlist != null) {
            playlist.playerState = state;
        }
        this.playlist = playlist;
    }

    /**
     * With true, the next load of this playlist (onPlaylistLoaded) is taken and its current track
     * played. The activities pass false with every hand-over, which also drops a play command
     * still waiting for its playlist.
     */
    public void setPlaylistChanged(boolean changed) {
        playlistChanged = changed;
        // Takes the id of the playlist held now, so a call meant for a new playlist must come
        // after setPlaylist.
        loadingPlaylistId = playlist != null ? playlist.id : null;
        loadingTrackIndex = -1;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the mode set last is returned.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getPlayMode() {
        return playlist != null ? playlist.playMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
