/*
 * Shows an audio playlist in a RecyclerView and drives playback by binding to AudioService and
 * AudioCacheService and sending them action intents. onCreate either builds the playlist from
 * array resources or asks Audio373069_PlaylistManager to load or expand it. After that, the
 * manager's broadcasts, the service connections and the cache broadcasts each replace or sync the
 * shared playlist field and refresh the adapter. onStart binds both services and registers four
 * local broadcast receivers, and onStop saves, cancels the running CacheSyncTask, unbinds and
 * unregisters them. Track info, ringtone requests and permission prompts keep their progress in
 * fields, and the track info fields also travel through the instance state bundle.
 */
package com.melsano.blackpink;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that controls audio playback and shows the playlist.
 */
public class Audio373069 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it, with the "material" key, whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentNavigator helper = new AndromoActivity.ParentNavigator();

    /**
     * Request code of a ringtone (1), notification (2) or alarm (3) request that is waiting on a
     * permission, paired with the playlist position below; -1 in both means nothing is waiting.
     * The pair carries the request across the system settings screen and the permission dialogs,
     * and the completing and cancelling paths reset both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionPosition = -1;

    /**
     * Read from PodcastPreferences in each onStart; STREAM holds only until the first start.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager playlistLayoutManager;
    private View trackInfoView;
    private Dialog trackInfoDialog;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private MenuItem refreshItem;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queuing another.
     */
    private Toast toast = null;

    /**
     * Tint of the play, pause, prev and next buttons, the time texts and the title.
     * applyColorTheme replaces it from the toolbar theme or a swatch, and the shuffle and repeat
     * indicators use it while their mode is on.
     */
    private int primaryColor = -536870913;
    /**
     * Tint of the shuffle and repeat indicators while their mode is off, derived in
     * applyColorTheme from the toolbar theme and primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * Background of the controls bar, taken from the toolbar swatch's primary color.
     */
    private int swatchColor;

    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested is set as soon as bindService is called, so a second onStart before the
     * connection arrives does not bind again, and onStop unbinds whenever either flag is set.
     */
    private boolean serviceBound = false;
    /**
     * Holds the bindService result from onStart and is set again on connect; false lets the next
     * onStart try to bind again.
     */
    private boolean cacheBound;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Runs when AudioService is bound: it refreshes the controls, reconciles the activity's
     * playlist with the one the service holds, then starts any track asked for by the launching
     * intent.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null checks below allow for it
            // yielding nothing.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // The controls are refreshed before the playlist is reconciled, so they show the
            // service state even when no playlist has been built or loaded yet.
            updatePlaybackControls();
            shouldLogSeekBar();

            // A service paused on this playlist makes the current time blink, as the Paused
            // broadcast does.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases: the service holds a non-empty playlist that matches ours, so its copy
            // replaces ours; it holds a non-empty one that does not match, so neither side
            // changes; or it holds none or an empty one, so ours is handed to it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Sharing the service's instance means the index and player state the service
                    // sets show up in the rows without copying.
                    if (playlist.matches(servicePlaylist)) {
                        // Same playlist, so use the service's copy
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setPlaylistChanged(isCacheSyncEnabled());
                        isCacheSyncEnabled();
                        // Let the adapter show the service playlist
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Load the service with what we have
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlaylistChanged(isCacheSyncEnabled());
                }
                // The sync is restarted here because the task compares each track with the
                // service's current item, which is only known once the service is bound.
                startCacheSync();
                // A track index from the launching intent wins over a pending start; both are
                // cleared once they are used, so a reconnect does not start playback a second
                // time. As in refreshAdapter, they start playback only when the service is
                // stopped, or is paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                }
                else if (startPlaybackPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    startPlaybackPending = false;
                }
            }

            // The indicators follow the stored preferences, the same source getShuffleMode and
            // getRepeatMode read.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference and bindRequested
            // stays set, so onStop still unbinds.
            serviceBound = false;
        }
    };

    /**
     * Binds AudioCacheService, whose per-track download status the rows and CacheSyncTask use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            // The service is pointed at "audio_cache.dat" first and then given this activity's own
            // "Audio373069_cache.dat" through startMergeAndDelete, in that order; the sync then
            // runs against the result.
            cacheService.switchFile("audio_cache.dat");
            cacheService.startMergeAndDelete("Audio373069_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache host is dropped with the cache connection so that it is not used against a
            // service that is gone.
            cacheHost = null;
            isCacheSyncEnabled();
        }
    };

    /**
     * Gates for the long-press menu entries, checked both when the menu is built and when an entry
     * is chosen. With all of them true every entry is added, except that the ringtone entry also
     * needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareMenuVisible = true;
    /**
     * -1 means not chosen yet, and onCreate then takes ShareUtils' default. The share text falls
     * back to that source's name when a track yields no text.
     */
    int shareSourceId = -1;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved in
     * the instance state and compared against the no_track string to decide whether the title may
     * be overwritten.
     */
    private String statusText;

    /**
     * Phase of the blink: each tick shows the time when true and hides it when false, then flips
     * the value, so successive ticks alternate. The blinker runs while the service is paused on
     * this playlist, and stopBlinking ends it with the view left visible.
     */
    private boolean blinkVisible = false;

    // Toggles the current time view on and off
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity on its main thread, so posted runnables run where views and
     * dialogs may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Copies the service position into the seek bar and time text, and reposts itself one second
     * later through the seek bar only while the service is playing. onStop clears seekBar, which
     * ends the loop because the repost happens only while the bar exists.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 from getCurrentPosition means no position is known, so the text is reset
                    // to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // delay 1 second and continue the loop
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                shouldLogSeekBar();
            }
        }
    };

    /**
     * Contents of track info dialog 2, read in onPrepareDialog and saved and restored with the
     * instance state so the dialog can be rebuilt after recreation. They are package-private so
     * the load listeners created with this activity can fill them; onStreamMetadata fills them for
     * streams.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 should be on screen. Its OK button or a cancel clears it, and it is
     * restored from the bundle so onCreate knows a dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being loaded for dialog 3. It is saved as a Parcelable, and a restored
     * one makes onCreate treat track info as requested.
     */
    AudioItem pendingItem;
    /**
     * The running metadata load. onDestroy and cancelling the progress dialog cancel it, and
     * completion clears it.
     */
    BackgroundTask metadataTask;
    /**
     * A stream URI that isNewBadHtml compares against: when a live stream's URI equals it, no
     * metadata load is started and the dialog opens with the item's own title and description. It
     * is volatile so a write from another thread is seen here, and it is carried in the instance
     * state.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays need expanding by Audio373069_PlaylistManager. It chooses between
     * the manager's load, expand and save round trips and building the playlist in place, and it
     * is kept in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * The playlist the rows show. It is replaced by the service's matching copy on connect and by
     * the manager's playlist after a load or expand.
     */
    private Playlist playlist;
    private AudioCacheHost cacheHost;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * One sync at a time: startCacheSync cancels the previous task before replacing it, and onStop
     * cancels and drops it.
     */
    private CacheSyncTask syncTask;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first sees both a playlist and the service
     * consumes it, whether or not it plays.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start under the same rule as autoPlayTrack; onCreate resets it and both
     * consumers clear it.
     */
    private boolean startPlaybackPending;
    /**
     * Set when the instance is retained across a configuration change and cleared by the next
     * onPause.
     */
    private boolean configChanging;
    /**
     * Keeps the refresh action in the options menu; in onCreate only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * Records that refresh progress was asked for before refreshItem existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean refreshPending;

    @Override protected boolean isParentReachable() { return helper.isParentReachable(this, "material"); }
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio373069_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores saved track info and status, reads the autoplay
     * request, then gets the playlist. It is built at once from the array resources, or requested
     * from the playlist manager when the arrays need expanding.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio373069_activity_title);

        // Inflate the music controls
        ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // NO_ID keeps the id that the music_controls layout gives its root, rather than
            // assigning a new one, so lookups after inflation find that id.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Get the UI elements we need references to
        if (playButton == null) {
            // Play and pause are cached in fields because updatePlayPauseButtons toggles them
            // often; the other buttons only need their click listener.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not alter the list's own size, so the RecyclerView can skip measuring
        // itself again on each change.
        playlistRecycler.setHasFixedSize(true);

        playlistLayoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(playlistLayoutManager);

        if (shareSourceId == -1) {
            shareSourceId = ShareUtils.getDefaultSourceId(this);
        }

        boolean trackInfoRequested;
        // These keys must match those written in onSaveInstanceState.
        if (state != null) {
            trackInfoRequested = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = state.getParcelable("GettingTrackInfo");
            // A restored pending item means a load was under way, which counts as a track info
            // request when the playlist age is chosen below.
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // Puts back the title text that was showing before recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // If the manager is not already loading, the playlist is requested or built now. Otherwise
        // the manager's broadcast delivers it later, and only the flags are set here.
        if (!Audio373069_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio373069_track_types,
                    R.array.Audio373069_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With no track info showing or requested, a saved playlist up to
                // DateUtils.DAY_IN_MILLIS (86,400,000 ms) old is asked for; otherwise 0 is sent as
                // the maximum age.
                long maxAge = !showingTrackInfo && !trackInfoRequested ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // Build the playlist from the static array resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same path string that expandPlaylist sets.
                builder.path = "Audio373069/playlist_841266_750743_373069";
                Playlist.PlaylistExpander expander = builder.addTracks(this,
                        R.array.Audio373069_track_files,
                        R.array.Audio373069_track_titles,
                        R.array.Audio373069_track_descriptions,
                        R.array.Audio373069_track_types);
                // The modes come from the shared preferences, so the screen starts with the last
                // shuffle and repeat choice made on any audio screen.
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.playMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                // The adapter is created or updated only after the playlist exists.
                playlist = expander.build();
                refreshPlaylistAdapter();
            }

        } else {
            // On a fresh start the flags are computed here; after recreation the restored values
            // are kept. Progress shows only while the manager is expanding.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio373069_track_types,
                        R.array.Audio373069_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio373069_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Causes the volume keys to control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // The rotation is read once, at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color.
        applyColorTheme(-1);
    }

    /**
     * -1 means take primaryColor from the toolbar theme; any other value is used as it is. For
     * example, an accent passed from onToolbarSwatchReady becomes the tint of the buttons, title
     * and times. The indicators get the secondary color the theme derives from it.
     */
    private void applyColorTheme(int swatchColor) {
        // Tint the playback controls and indicators
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                // With no toolbar theme, primaryColor keeps its previous value.
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeResId));
            }
        }
        else {
            primaryColor = swatchColor;
        }

        // Secondary color
        secondaryColor = primaryColor;
        // Without a toolbar theme, secondaryColor stays equal to primaryColor.
        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, toolbarThemeId), primaryColor);
        }

        ImageView indicator = (ImageView)findViewById(R.id.play);
        if (indicator != null) {
            indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.pause);
        if (indicator != null) {
            indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        indicator = (ImageView)findViewById(R.id.prev);
        if (indicator != null) {
            indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.next);
        if (indicator != null) {
            indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * The swatch primary becomes the controls background and the accent becomes the tint. A
     * primary of -1 leaves the background as it was, and an accent of -1 makes applyColorTheme
     * read the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            swatchColor = primaryColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        applyColorTheme(accentColor);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the playback mode, binds both services if needed, registers each of the four receivers
     * once, and refreshes the controls; onStop undoes the bindings and registrations.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Connect to pass messages (e.g., play/pause) to the playback service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.melsano.blackpink.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The same player type the play button sends with its intent.
            intent.putExtra("com.melsano.blackpink.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Connect to the cache service, which keeps the download state of the tracks
        if (!cacheBound) {
            // If the bind is refused the flag stays false, and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register with the broadcast manager to receive service messages
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melsano.blackpink.broadcast.STATE_CHANGED");
            filter.addAction("com.melsano.blackpink.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.melsano.blackpink.broadcast.POSITION_CHANGED");
            filter.addAction("com.melsano.blackpink.broadcast.TRACK_CHANGED");
            filter.addAction("com.melsano.blackpink.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register to receive ringtone service messages
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melsano.blackpink.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.melsano.blackpink.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register to receive playlist manager messages
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melsano.blackpink.Audio373069.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.melsano.blackpink.Audio373069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.melsano.blackpink.Audio373069.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.melsano.blackpink.Audio373069.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.melsano.blackpink.Audio373069.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Register to receive cache service messages
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.melsano.blackpink.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.melsano.blackpink.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.melsano.blackpink.AudioCache.broadcast.DELETED");
            filter.addAction("com.melsano.blackpink.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Refresh the playback controls
        updatePlaybackControls();
    }

    /**
     * Runs only when coming back from a stop. For an expandable playlist, an EXPANDED status
     * expands again and a SAVED status reloads the file with a one-day age; other statuses do
     * nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio373069_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position is written each time the activity leaves the foreground, so
     * refreshPlaylistAdapter can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync and releases the services and receivers that onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio373069_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the expandable playlist
            savePlaylist();
        }

        // Cancel the active sync task
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Disconnect from the playback service, also while the bind still waits for
        // onServiceConnected or after the service disconnected
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Disconnect from the cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister from the broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clearing seekBar stops progressUpdater, which reposts only while the bar exists;
        // clearing titleView makes the next setTrackTitle look the view up again.
        titleView = null;
        seekBar = null;
        // Collapses the refresh action and drops any pending refresh progress.
        hideRefreshItem();
    }

    @Override
    protected void onDestroy() {
        // The load is cancelled, and the pending item and service reference are dropped before the
        // activity is torn down.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * These keys must match the reads in onCreate. The scroll offset is written only while dialog
     * 2 is showing, and onCreate reads a missing one as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Hands Audio373069_PlaylistManager a playlist with path, modes and owner set but no tracks
     * added here, then starts the manager with the four array ids and the file name.
     * PlaylistManagerReceiver handles PLAYLIST_EXPANDED by taking the new playlist, and an
     * ERROR_EXPANDING status by hiding the progress.
     */
    private void expandPlaylist() {
        // Start the service that will expand the playlist
        Intent intent = new Intent("com.melsano.blackpink.Audio373069.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio373069_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio373069/playlist_841266_750743_373069";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.playMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio373069_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.melsano.blackpink.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio373069_track_files);
        intent.putExtra("com.melsano.blackpink.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio373069_track_titles);
        intent.putExtra("com.melsano.blackpink.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio373069_track_descriptions);
        intent.putExtra("com.melsano.blackpink.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio373069_track_types);

        // loadPlaylist, savePlaylist and the load intent of context group 11 use the same file
        // name.
        intent.putExtra("com.melsano.blackpink.PlaylistManager.extra.FILENAME", "Audio373069_playlist.json");

        // Save it after expanding it
        intent.putExtra("com.melsano.blackpink.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Playlist is now being updated by the playlist manager
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It then
     * scrolls to the saved row and consumes a pending autoplay request.
     */
    private void refreshPlaylistAdapter() {
        if (playlistRecycler == null) {
            // No layout
            return;
        }

        if (playlistRecycler.getAdapter() == null) {
            // Activate the adapter
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio373069);
            playlistRecycler.setAdapter(adapter);
        } else {
            // Adapter is already active, so give it the playlist
            PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaylistState; it is 0 when never saved.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Scroll the playlist to the saved position
            int listIndex = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // Example: launched with AutoPlayTrack 2 while the service is stopped, track 2 starts
            // and the request is cleared. If the service is playing anything, or is paused on this
            // playlist, the request is still cleared, but nothing plays.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, startPlaybackPending is left as it is.
                return;
            }
            startPlaybackPending = false;
        }
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        // Send event to analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the position in the playlist, resolves the item through the adapter, and hands the
     * whole playlist to the service with a play intent carrying the index. The adapter lookup
     * means the position must be valid in both; a missing item stops the method before the service
     * is touched.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            // Tell the playlist we have selected item at index
            playlist.setCurrentIndex(position);
        }

        // Get the adapter and determine the item the user has selected
        PlaylistAdapter adapter = (PlaylistAdapter)playlistRecycler.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item == null) {
            return;
        }

        // Play the selected item through the playback service.
        if (audioService != null) {
            // setPlaylistChanged(false) goes with the handover, as on the other play paths.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setPlaylistChanged(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.melsano.blackpink.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next title update look the view up again.
            titleView = null;
            // Reached when the service reference survived a disconnect. The play intent is reused
            // to bind, and the controls wait for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackControls();
        }
    }

    /**
     * Unlike getPreferences, which stores this activity's list position, this file holds the
     * shuffle and repeat modes for every audio activity.
     */
    private SharedPreferences getPrefs() {
        // Use the same preferences for all audio activities
        return getSharedPreferences("com.melsano.blackpink.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator, persists
     * the mode and shows an optional toast; a null or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // Set mode on service
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set on playlist in case disconnected from service
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the indicator to highlight repeat mode is on/off
        updateRepeatIndicator(mode);

        // Save repeat mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, and getRepeatMode reads it back with valueOf, so stored
                // values must stay valid constant names or valueOf throws.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            // Show toast message
            showToast(toastMsg);
        }
    }

    /**
     * Sets the mode on the local playlist, shuffling it for SHUFFLE, then on the service's
     * playlist. It then updates the indicator and persists the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.playMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playMode = mode;
            // Shuffle the service playlist unless it is a copy of this playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.isCopyOf(playlist) : true)) {
                // With no local playlist, the service copy is shuffled.
                servicePlaylist.shuffle();
            }
        }

        // Update the indicator to highlight shuffle mode is on/off
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            // Show toast message
            showToast(toastMsg);
        }
    }

    /**
     * getString with a default, followed by valueOf, never gives null, so the playlist, service
     * and OFF fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getPlayMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Writes the first fully visible row, the playlist's player state and its current index to
     * this activity's private preferences.
     */
    private void savePlaylistState() {
        if (playlistLayoutManager != null) {
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, as in an empty list, and is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the toolbar menu, keeps or removes the share and refresh items, and replays refresh
     * progress that was asked for before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate a menu to be displayed in the toolbar
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // refreshPending was set by showRefreshItem while refreshItem was still null; calling
            // it now expands the action and clears the flag.
            if (refreshPending) {
                showRefreshItem();
            }
        }
        else {
            // Nulling refreshItem makes later showRefreshItem calls only record the request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens; OFF, and any
     * repeat mode not listed, checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update menu to reflect current state (checked/not checked)
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int res_id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        res_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        res_id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(res_id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * consumed stays false for the shuffle entries, and for repeat entries when there is no
     * playlist, so those also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Process the selected option
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Repeat the whole playlist
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    // Repeat the current song
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Don't repeat anything
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                // Example: with a service track whose now-playing text is "Song" and whose item
                // has a share URL, the text is the listening_to string formatted with "Song", then
                // a space and the URI. The no_track placeholder is never used as a title.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's selected item is described instead.
                    text = getListeningToText(playlist.getCurrentItem());
                }
                // If the title or URL is blank, provide generic string sharing
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            ShareUtils.getSourceName(this, shareSourceId));
                }
                Intent iSend = new Intent(Intent.ACTION_SEND);
                iSend.setType("text/plain");
                iSend.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(iSend);
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                // Don't shuffle anything
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                // The scroll position is saved before the manager replaces the playlist, so the
                // list can return to it.
                savePlaylistState();
                expandPlaylist();
                // Send event to analytics
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.stop:
                // Stop playback service
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                consumed = true;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds a playlist matching ours, whatever its play state; controls and
     * broadcasts act only in that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for a row. Each entry's group id names the action and its item id
     * carries the row position, which onContextItemSelected reads back. Nothing is added for an
     * invalid position.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6,
                        position,
                        ContextMenu.NONE,
                        R.string.audio_context_menu_track_info);
            }
            else {
                // Without an item, only the header is set; the sound and share entries are still
                // added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1,
                        position,
                        ContextMenu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2,
                        position,
                        ContextMenu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3,
                        position,
                        ContextMenu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4,
                        position,
                        ContextMenu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, with the item id as the playlist
     * position. -1 and unknown groups go to super, and handled groups return true even when their
     * checks stop them from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                // Show the track information dialog for the selected track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // pendingItem must be set before showDialog(3), since onPrepareDialog for
                        // dialog 3 reads it to start the load.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (!ringtoneMenuEnabled) {
                    break;
                }
                // Setting a system sound needs WRITE_SETTINGS first. Without it the settings
                // screen is opened, and onActivityResult resumes through
                // requestRingtonePermission.
                if (canWriteSettings()) {
                    requestRingtonePermission(1, position);
                }
                else {
                    requestWriteSettingsPermission(1, position);
                }
                break;
            case 2:
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(2, position);
                }
                else {
                    requestWriteSettingsPermission(2, position);
                }
                break;
            case 3:
                if (!alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestRingtonePermission(3, position);
                }
                else {
                    requestWriteSettingsPermission(3, position);
                }
                break;
            case 4:
                if (!shareMenuEnabled) {
                    break;
                }
                // The share text comes from getListeningToText, with the source name as a
                // fallback.
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        String text = getListeningToText(selectedItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    ShareUtils.getSourceName(this, shareSourceId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }

                break;
            case 11:
                // Builds a play intent for the position, saves the playlist and wraps a load
                // intent for the saved file. The cache then downloads the track with a
                // PendingIntent that plays it. Live streams and items that are not downloadable
                // are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from being matched with an
                        // earlier one built from an equal intent.
                        int intentId = IdGenerator.next();

                        // Intent that starts the audio service and plays the selected track
                        Playlist listenablePlaylist = playlist;
                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.melsano.blackpink.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.melsano.blackpink.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.melsano.blackpink.extra.PLAYER_TYPE", 0);
                        if (listenablePlaylist != null) {
                            playIntent.putExtra("com.melsano.blackpink.extra.PLAYLIST_ID",
                                    listenablePlaylist.id);
                        }
                        playIntent.putExtra("com.melsano.blackpink.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio373069_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.melsano.blackpink.extra.TITLE", trackTitle);
                        }

                        // The load intent below reads the saved file, which a playlist that needs
                        // no expanding gets only here.
                        savePlaylist();
                        Intent loadIntent = Audio373069_PlaylistManager.createLoadIntent(this,
                                "Audio373069_playlist.json");
                        playIntent.putExtra("com.melsano.blackpink.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        // Pending intent used to play the track once it is downloaded
                        PendingIntent playPendingIntent = PendingIntent.getService(this,
                                intentId,
                                playIntent,
                                0);
                        if (playPendingIntent != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // same download is requested by intent, with the AUTOPLAY extras.
                            if (cacheService != null) {
                                // Download with an intent to play the selected track
                                cacheService.download(audioItem.uri,
                                        false,
                                        true,
                                        playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.melsano.blackpink.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.melsano.blackpink.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.melsano.blackpink.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.melsano.blackpink.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(intent);
                            }

                            // Send event to analytics
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12:
                // Download without playing, under the same checks as group 11.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Download the audio file
                            cacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.melsano.blackpink.AudioCache.action.DOWNLOAD",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.melsano.blackpink.extra.FROM_URI",
                                    audioItem.uri);
                            // Download only, do not play when downloaded
                            intent.putExtra("com.melsano.blackpink.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrackAt(position);
                // Send event to analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(position);
                // Send event to analytics
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause, and stop below, act only when the position is the current track of the
                // playlist the service holds.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setPlaylistChanged(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setPlaylistChanged(false);
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            // Resets the track's stored position to 0. The current track of a matching playlist is
            // also sought to 0 in the service, while any other track only gets its cache value
            // cleared, which needs the cache service. Rows are redrawn only when something was
            // reset.
            case 18: {
                boolean handled = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setPlaylistChanged(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setFileValue(playlist.getTrackKey(position), 0);
                        }
                        handled = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setFileValue(playlist.getTrackKey(position), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                // Deletes the cached file directly when bound, otherwise through a DELETE intent
                // to the cache service.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            // Delete the downloaded audio file
                            Intent intent = new Intent("com.melsano.blackpink.AudioCache.action.DELETE",
                                    null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.melsano.blackpink.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. Without it, the system prompt is
     * shown, after a rationale dialog when the system asks for one, with code as the request code
     * so onRequestPermissionsResult can map it back. With it, the sound is set at once.
     */
    private void requestRingtonePermission(int code, final int position) {
        pendingPermissionRequest = code;
        pendingPermissionPosition = position;

        // Check permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show dialog to confirm the request
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Retry
                                        ActivityCompat.requestPermissions(
                                                Audio373069.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    default:
                                        // Cancelled
                                        pendingPermissionRequest = -1;
                                        pendingPermissionPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        code);
            }
        }
        else {
            // We already have permission granted
            switch (code) {
                case 1:
                    requestSystemSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    requestSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    requestSystemSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared because the request has been handled.
            pendingPermissionRequest = -1;
            pendingPermissionPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which; the cancel listener covers
     * back presses and outside touches.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Codes 1, 2 and 3 match the ringtone, notification and alarm requests, and an empty result
     * array means the request was cancelled. The pending pair is cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestSystemSound(pendingPermissionPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestSystemSound(pendingPermissionPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestSystemSound(pendingPermissionPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionPosition = -1;
    }

    /**
     * Records the request and offers to open the system write-settings screen for this package;
     * the result arrives in onActivityResult with request code 50.
     */
    private void requestWriteSettingsPermission(int code, final int position) {
        pendingPermissionRequest = code;
        pendingPermissionPosition = position;

        // Show dialog to confirm the request
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.melsano.blackpink"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                // Cancelled
                                pendingPermissionRequest = -1;
                                pendingPermissionPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionPosition = -1;
                    }
                });
    }

    /**
     * Below Build.VERSION_CODES.M this setting needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Called with the result of a live stream metadata load. The task and pending item are cleared
     * at once, and the dialog work is posted to the main thread: the progress dialog is removed,
     * the track info fields are filled, and dialog 2 is shown.
     */
    void onStreamMetadata(final AudioItem item, final LoadedTrack loadedTrack) {
        metadataTask = null;
        pendingItem = null;
        // Show the track information once the metadata load is complete
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // LoadedTrack.none() is compared by identity and means no metadata, which
                    // leaves only the item's own title.
                    if (loadedTrack != null && loadedTrack != LoadedTrack.none()) {
                        String crlf = System.getProperty("line.separator");
                        if (loadedTrack.getSongTitle().length() > 0) {
                            // Example: item "Radio One" with song "Song B" gives "Radio One", a
                            // blank line, then "Song B".
                            trackInfoTitle = item.title + crlf + crlf + loadedTrack.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online; the listener counts and the bitrate
                        // follow, each on its own line.
                        trackInfoShoutcast = getString(loadedTrack.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners,
                                    loadedTrack.currentListeners,
                                    loadedTrack.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners,
                                        loadedTrack.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners,
                                        loadedTrack.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate,
                                        loadedTrack.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams fill no artist, album or year, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. Example: with lastBadHtml "x",
     * URI "y" gives true, while URI "x" or null gives false.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The load has finished: the task and the pending item are cleared.
     */
    void setTrackInfoAvailable() {
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Dialog 2 opens scrolled to the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Copies the track info fields into the views of dialog 2, once it has been created.
     */
    void refreshTrackInfoDialog() {
        if (trackInfoDialog != null) {
            onPrepareDialog(2, trackInfoDialog);
        }
    }

    /**
     * Builds dialog 2, the track info view, and dialog 3, the progress shown while info loads. A
     * dialog created here is kept until removeDialog, so dialog 2's view is inflated once and
     * refilled by onPrepareDialog each time it opens.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                dlg = builder.setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                // Kept so refreshTrackInfoDialog can refill it after info arrives.
                trackInfoDialog = dlg;
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dlg = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops a running load; with no load running, the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dlg = super.onCreateDialog(id);
        }

        return dlg;
    }

    /**
     * For dialog 2, fills each section from the fields and hides the heading, line and text of
     * empty ones. For dialog 3, starts the load that ends in dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, shoutcast and description sections follow the same
                // rule: visible with their text when non-empty, gone otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text is laid out,
                        // restoring the offset saved with the instance state.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream, a URI equal to lastBadHtml skips the load and shows the
                // dialog from the item alone.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        MetadataLoadTask.ResultCallback listener = new AudioTrackActivityResultListener(this, item);
                        MetadataLoadTask task = new MetadataLoadTask(listener);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        onStreamMetadata(item, LoadedTrack.none());
                    }
                }
                else {
                    // Start a very simple AsyncTask to load the track
                    pendingItem = item;
                    TrackDetailsCallback listener = new AudioTrackActivityInfoListener(this, item);
                    // Assets are read from the playlist's folder when it has one; example: folder
                    // "music" and URI "a.mp3" open "music/a.mp3". If opening fails, the task is
                    // dropped and a runnable shows what is known.
                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(listener);
                        metadataTask = task;
                        try {
                            String assetName = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !("".equals(folder))) {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            // Show what is known about the track without the metadata
                            if (handler != null) {
                                handler.post(new AudioTrackActivityStartRunnable(this, item));
                            }
                        }
                    }
                    else {
                        RemoteLoadTask task = new RemoteLoadTask(listener);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // Nothing to load, so close the progress dialog
                if (handler != null) {
                    // With no item to load, a runnable is posted to close the progress dialog.
                    handler.post(new AudioTrackActivityErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen. If the permission is now granted, the recorded
     * request resumes at its storage permission step; otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionPosition != -1) {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionPosition);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
        // none.
        TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and, for a ringtone, that the device has telephony. Only then
     * is SetRingtoneService started with the item, folder and type; each failed check shows its
     * own toast.
     */
    private void requestSystemSound(final int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.melsano.blackpink.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.melsano.blackpink.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.melsano.blackpink.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Create a sharable string (e.g., "Listening to <title> (...) <URL>").
     * @return The full text describing the audio item
     */
    private String getListeningToText(AudioItem audioItem) {
        // Example: title "T", artist "A", no album and year "Y" gives "T (A, Y)", and with a share
        // URL a space and the URI follow. With no title the URI alone is used, and the result is
        // wrapped in the listening_to string.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artists = audioItem.artist;
                String albums = audioItem.album;
                String years = audioItem.year;

                boolean hasArtists = artists != null && artists.length() > 0;
                boolean hasAlbums = albums != null && albums.length() > 0;
                boolean hasYears = years != null && years.length() > 0;

                if (hasArtists || hasAlbums || hasYears) {
                    String trackInfo = title + " (";
                    if (hasArtists) {
                        trackInfo += artists;
                        if (hasAlbums) {
                            trackInfo += ", " + albums;
                        }
                        if (hasYears) {
                            trackInfo += ", " + years;
                        }
                    }
                    else if (hasAlbums) {
                        trackInfo += albums;
                        if (hasYears) {
                            trackInfo += ", " + years;
                        }
                    }
                    else if (hasYears) {
                        trackInfo += years;
                    }
                    trackInfo += ")";
                    title = trackInfo;
                }
                if (audioItem.hasShareUrl()) {
                    // Include the URL as well
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                text = title;
            } else {
                // No title
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Handles the control buttons. Play, pause and stop need the service. Prev and next go to the
     * service when it holds this playlist and otherwise move the local selection, and the
     * indicators cycle the modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Start the service that will use the current playlist
                if (audioService != null) {
                    // The whole playlist is handed over, and the play intent starts the playlist's
                    // current index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.melsano.blackpink.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.melsano.blackpink.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    // Send event to analytics
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    // Only the selection moves; nothing plays.
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else if(id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else {
            // No menu item yet, so keep the progress pending and turn it on later
            refreshPending = true;
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // The flag is cleared even when no item exists, so a later menu build shows no progress.
        refreshPending = false;
    }

    /**
     * Updates the seek bar, times, title and play/pause buttons from the
     * playback service state.
     */
    private void updatePlaybackControls() {
        // The seek bar is looked up on each call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Unless the service holds this playlist, everything resets to an idle state and the blink
        // stops.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when no title view is
                // cached, no text was set, or the no_track placeholder shows, so an error or
                // stream title already shown is kept.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormat.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the one-second progress loop.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // Reset the seek bar to 0
                seekBar.setProgress(0);
            }

            // A new listener is set on each call. Seeks are sent only for user drags while this
            // playlist plays, and the time text follows the thumb for any user drag.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved file no older than maxAge milliseconds.
     * PlaylistManagerReceiver handles PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED by starting an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.melsano.blackpink.Audio373069.PlaylistManager.action.LOAD",
                null,
                this,
                Audio373069_PlaylistManager.class);
        intent.putExtra("com.melsano.blackpink.PlaylistManager.extra.FILENAME", "Audio373069_playlist.json");
        intent.putExtra("com.melsano.blackpink.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager before the service starts, since the SAVE intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.melsano.blackpink.Audio373069.PlaylistManager.action.SAVE",
                null,
                this,
                Audio373069_PlaylistManager.class);
        intent.putExtra("com.melsano.blackpink.PlaylistManager.extra.FILENAME", "Audio373069_playlist.json");
        Audio373069_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when the service plays this playlist, whatever the caller passed.
        playing = playing && isPlayingCurrentPlaylist(); // double check

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primary; any other mode resets the drawable
     * and uses the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            Resources res = getResources();
            switch (mode) {
                case SHUFFLE: {
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL:
                default: {
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK and ALL_TRACKS get their own drawables tinted primary; OFF and any other value
        // use the plain repeat drawable with the secondary tint.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            Resources res = getResources();
            switch (mode) {
                case ONE_TRACK: {
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                default: {
                    indicator.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated first, so the saved title is right even while the view is missing.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void stopBlinking() {
        // Without the time view, the blinker keeps running.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hands the given playlist to the playback service, keeping the service's
     * current track selected when the playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // In the receivers that call this, the playlist field is assigned first, so playlist and
        // newPlaylist are the same object and sameAs compares the service copy with it.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                if (!servicePlaylist.sameAs(playlist)) {
                    // A service playlist that is a different list is left alone, and the service
                    // keeps it.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise that item is searched for in the new playlist, first as an
                    // object, then by URI. Example: service index -1 while playing an item stored
                    // at 6 in the new playlist selects 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's state, so the rows show playing or paused
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }
            // The service gets the new playlist even when it held none.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    // Fixed flags of this build; callers may ignore the result.
    private static boolean shouldRefreshControls() {
        return true;
    }

    private static boolean shouldLogSeekBar() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Starts a CacheSyncTask over the playlist, in place of one that is still running.
     */
    private void startCacheSync() {
        // The old task stops at its next isCancelled check. Callers are the service connections,
        // the cache broadcasts and the playlist loads.
        if (syncTask != null) {
            syncTask.cancel(true);
        }
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Receives broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            // Every broadcast is ignored unless the service holds this playlist, so playback from
            // another screen does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                // Only handle broadcasts while the current playlist is playing
                return;
            }

            if ("com.melsano.blackpink.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = broadcastIntent.getStringExtra("com.melsano.blackpink.extra.STATE");
                broadcastIntent.getIntExtra("com.melsano.blackpink.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.State constant.
                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // A stopped track clears the title, unless the title already shows the
                    // no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing: {
                        shouldRefreshControls();
                        updatePlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // Paused starts the blinking time; Playing and Preparing stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn for every state change so their playback markers follow.
                RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Received position changed message from the AudioService
            else if ("com.melsano.blackpink.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition =
                            broadcastIntent.getIntExtra("com.melsano.blackpink.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                } else {
                    shouldLogSeekBar();
                }
            }

            // Received now playing text changed message from the AudioService
            else if ("com.melsano.blackpink.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlaying();
                String nowPlayingText = broadcastIntent.getStringExtra("com.melsano.blackpink.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A new text while stopped is blanked when a real
                // title is already showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }

            // Track changed message from the AudioService
            else if ("com.melsano.blackpink.broadcast.TRACK_CHANGED".equals(action)) {
            }

            // Received error message from the AudioService
            else if ("com.melsano.blackpink.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title.
                String error = broadcastIntent.getStringExtra("com.melsano.blackpink.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Receives broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            // Any cache status, download, delete or load broadcast restarts the sync.
            startCacheSync();
            // The rows show the new cache state at once; the sync refreshes them again when it
            // changes anything.
            RecyclerView.Adapter adapter = playlistRecycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asynchronous task that refreshes the cache tracking of the playlist
     * items so the playlist view shows the correct status.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reads the activity's playlist and services on a background thread and corrects each
         * track's cache record. Missing files clear the file flag or reset a downloaded status,
         * queued tracks start downloading when auto-download is on, and the playing flags follow
         * the service. The result tells onPostExecute whether to redraw the rows.
         */
        Audio373069 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean listChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Preferences are read once per run, so a change applies from the next sync.
                boolean fileCachingEnabled = CachePrefs.isFileCachingEnabled();
                boolean streamCachingEnabled = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Tracks of a playlist the service is not playing are compared with
                    // AudioItem.empty().
                    AudioItem currentTrack = isCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    String url;
                    boolean isCurrentTrack;
                    boolean cacheItemExists;
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        url = audioItem.uri;
                        isCurrentTrack = audioItem.isSameTrack(currentTrack);
                        cacheItemExists = activity.cacheService.isTracked(url);

                        if (cacheItemExists) {
                            // Check to see if the file still exists as well
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.hasFile) {
                                boolean fileExists = false;
                                // When file caching is off, fileExists stays false, so the flag is
                                // cleared even if the file is on disk.
                                if (fileCachingEnabled &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    String filepath = activity.cacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(filepath);
                                    fileExists = file.exists();
                                }

                                if (!fileExists) {
                                    activity.cacheService.setFileFlag(url, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = false;
                                if (fileCachingEnabled &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    String filepath = activity.cacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(filepath);
                                    fileExists = file.exists();
                                }

                                if (fileExists) {
                                    activity.cacheService.setFileFlag(url, true);
                                } else {
                                    // No file even though it was downloaded, caching
                                    // was disabled, or the file did not exist - set status to nothing
                                    activity.cacheService.setFileStatus(url, CacheItem.Status.NONE);
                                }
                                listChanged = true;
                            }

                            CacheItem.Status state = cacheItem.status;
                            // Auto-download picks up queued tracks, skipping live streams and
                            // items that are not downloadable.
                            if (streamCachingEnabled && state == CacheItem.Status.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.downloadFile(audioItem.uri);
                                }
                            } else if (state == CacheItem.Status.PLAYING ||
                                    state == CacheItem.Status.STREAMING) {
                                // The track is no longer the current one, so don't mark it as playing
                                if (!isCurrentPlaylist || !isCurrentTrack) {
                                    activity.cacheService.setFileStatus(url, CacheItem.Status.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }

                        // The current track gets STREAMING or PLAYING while the service plays and
                        // PAUSED while it is paused, and otherwise keeps its status.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            // Make sure the current track is flagged with its playback state
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setFileStatus(url,
                                            CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setFileStatus(url,
                                            CacheItem.Status.PLAYING);
                                }
                                listChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setFileStatus(url,
                                        CacheItem.Status.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // AudioService is not running
                    String url;
                    // With no service, only the file checks run, and playback statuses are left as
                    // they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        url = audioItem.uri;
                        boolean itemExists = activity.cacheService.isTracked(url);
                        if (itemExists) {
                            // Check to see if the file still exists as well
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.hasFile) {
                                boolean fileExists = false;
                                if (fileCachingEnabled &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    String filepath = activity.cacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(filepath);
                                    fileExists = file.exists();
                                }

                                if (!fileExists) {
                                    activity.cacheService.setFileFlag(url, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = false;
                                if (fileCachingEnabled &&
                                        activity.cacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0) {
                                    String filepath = activity.cacheService.getFilePath(cacheItem.fileName);
                                    File file = new File(filepath);
                                    fileExists = file.exists();
                                }

                                if (fileExists) {
                                    activity.cacheService.setFileFlag(url, true);
                                } else {
                                    // No file even though it was downloaded, caching
                                    // was disabled, or the file did not exist - set status to nothing
                                    activity.cacheService.setFileStatus(url, CacheItem.Status.NONE);
                                }
                                listChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // Playlist exists, but cacheService doesn't
            }

            // Autoboxed to the Boolean that onPostExecute casts back.
            return listChanged;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Rows are redrawn only when the run finished and changed something.
         */
        @Override
        protected void onPostExecute(Object status) {
            Boolean listChanged = (Boolean)status;
            if (!isCancelled() && listChanged && activity.playlistRecycler != null) {
                RecyclerView.Adapter adapter = activity.playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if (!"com.melsano.blackpink.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.melsano.blackpink.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the playlist from Audio373069_PlaylistManager after a load or an expansion, expands
     * when loading failed, and hides the progress when an expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.melsano.blackpink.Audio373069.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares against the old one; a
                // service with no playlist counts as current.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Keep the repeat and shuffle modes from the preferences
                Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
                Playlist saved = Audio373069_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    playlist = saved;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.playMode = defaultShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes the playlist back to the same file.
                    savePlaylist();

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    shouldRefreshControls();
                    updatePlaybackControls();
                    shouldLogSeekBar();

                    // Blink the time display if the current playlist is paused
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    startCacheSync();
                }
            }

            else if ("com.melsano.blackpink.Audio373069.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist could not be loaded, so expand it
                expandPlaylist();
            }

            else if ("com.melsano.blackpink.Audio373069.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, without the save and the control refresh, since
                // the expand intent asked the manager to save.
                boolean isCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode defaultRepeatMode = getRepeatMode();
                Playlist.ShuffleMode defaultShuffleMode = getShuffleMode();
                Playlist saved = Audio373069_PlaylistManager.getCurrentPlaylist();
                if (saved != null) {
                    playlist = saved;
                    playlist.repeatMode = defaultRepeatMode;
                    playlist.playMode = defaultShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    startCacheSync();
                }

                // Update the menu
                hideRefreshItem();
            }

            else if ("com.melsano.blackpink.Audio373069.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }

            else if ("com.melsano.blackpink.Audio373069.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect here, ending the refresh progress.
                String statusName = broadcastIntent.getStringExtra("com.melsano.blackpink.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
