/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, while a
 * bound AudioCacheService keeps track of which tracks have downloaded copies. onCreate builds the
 * playlist straight from resource arrays, or, when the playlist is expandable, asks
 * Audio391120_PlaylistManager to load or expand it; the result comes back to
 * PlaylistManagerReceiver as a local broadcast. onStart binds both services and registers four
 * local receivers, and onStop releases every one of them, so the two methods must stay paired.
 * Service broadcasts drive the seek bar, time labels, title and play/pause buttons, and
 * CacheUpdateTask checks cache entries against files on disk on a background thread. The ringtone,
 * notification and alarm actions pass through a write-settings check and a storage permission
 * check before SetRingtoneService is started.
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
 * The activity handles clicks on the control buttons itself, and refreshAdapter passes it to
 * PlaylistAdapter for both the row-click role and the context-menu role, so track taps and long
 * presses come back into onTrackClick and onCreateTrackContextMenu.
 */
public class Audio391120 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener
{
	private static boolean sDefault = true;
	/**
	 * Static, so every instance of this activity shares one navigator; isParentReachable is the
	 * only place in this class that uses it.
	 */
	private static AndromoActivity.ParentNavigator sHelper = new AndromoActivity.ParentNavigator();

	/**
	 * Delegates to the shared navigator, passing this activity and the fixed key "material".
	 */
	protected boolean isParentReachable()
	{
		return sHelper.isParentReachable(this, "material");
	}

	/**
	 * The candidate parent classes are read from a string-array resource each time, not cached.
	 */
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The activity's title string doubles as its analytics title, so renaming the title resource
	 * also changes what analytics reports.
	 */
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio391120_activity_title);
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Obtained in onCreate. All four receivers are registered through it in onStart and removed
	 * through it in onStop, so they only see broadcasts sent through LocalBroadcastManager inside
	 * this process.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Flipped by the blinker runnable on every run; it holds the visibility that the current-time
	 * label gets on the next run.
	 */
	private boolean blinkVisible = false;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean inBackground;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

	/**
	 * The track info dialog's content is kept in these fields, not in the views.
	 * onSaveInstanceState writes them and onCreate reads them back, so onPrepareDialog can refill
	 * a recreated dialog; the views are only filled while showingTrackInfo is true.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Holds the text last passed to setTrackTitle. It is saved across recreation, and
	 * updatePlayerUi and the service receiver compare it with the no-track string to decide
	 * whether to overwrite the title.
	 */
	private String statusText;

	/**
	 * True when the resource arrays describe a playlist that must be loaded or expanded by the
	 * playlist manager. In that case onStop saves the playlist file and onRestart reloads or
	 * re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshAdapter or onServiceConnected starts track 0, under the same condition
	 * used for autoPlayTrackIndex. onCreate sets it to false.
	 */
	private boolean needsAutoPlay;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set to true whenever the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a request to start the refresh animation that was made before the menu item existed.
	 * onCreateOptionsMenu replays it once refreshMenuItem is found.
	 */
	private boolean progressWhenReady;

	/**
	 * Null until playerConnection connects. Many handlers check it for null before sending play,
	 * pause or stop intents.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is set as soon as bindService is called and serviceBound only on connection;
	 * onStart checks both so it never issues a second bind while the first is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private AudioCacheService audioCacheService;
	/**
	 * Holds the return value of bindService, not the connection state, so it is true before
	 * onServiceConnected runs and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean cacheBound;

	/**
	 * Switches for the context-menu entries. They are checked both when the menu is built and
	 * again when an entry is handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * The running track-info lookup. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared when results arrive.
	 */
	BackgroundTask metadataTask;
	/**
	 * The item whose details are being fetched. It is parcelled into the saved state, and onCreate
	 * uses its presence to request a fresh playlist load (max age 0).
	 */
	AudioItem pendingTrackItem;
	/**
	 * Compared by isNewTrack against a live stream's uri. When they are equal, no lookup is
	 * started and empty metadata is shown instead. It is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * The playlist the list shows. onServiceConnected swaps it for the service's own instance when
	 * the two match, and PlaylistManagerReceiver replaces it on load or expand.
	 */
	private Playlist playlist;
	private AudioCacheHost cacheHost;	

	/**
	 * These views are looked up lazily and cached. onStop clears seekBar and trackTitleView so
	 * they are looked up again after the activity restarts.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means no share source has been chosen yet; onCreate replaces it with ShareUtils' default,
	 * which the share fallback text then names.
	 */
	int shareSourceId = -1;
	/**
	 * Stored by onToolbarSwatchReady and applied as the background of the control bar.
	 */
	private int toolbarSwatchColor;

	/**
	 * Internal states for setPlayPauseVisible only. Playing shows the pause button; paused shows
	 * the play button.
	 */
	private static final int ICON_PLAYING = 1;
	private static final int ICON_PAUSED = 2;

	/**
	 * Ids for the managed dialogs created in onCreateDialog and refilled in onPrepareDialog each
	 * time showDialog is called.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GET_METADATA = 3;

	/**
	 * Context-menu group ids. onContextItemSelected switches on the group id, while each entry's
	 * item id carries the playlist position it was created for.
	 */
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE_ITEM = 4;

	private static final int CONTEXT_MENU_GET_METADATA = 6;

	private static final int CONTEXT_MENU_PLAYLIST_ITEM_PLAY_IN_BACKGROUND = 11;
	private static final int CONTEXT_MENU_CACHE_TRACK = 12;
	private static final int CONTEXT_MENU_CANCEL_CACHE_TRACK = 13;
	private static final int CONTEXT_MENU_PLAY_CACHED_TRACK = 14;
	private static final int CONTEXT_MENU_PLAY_NON_CACHED = 15;
	private static final int CONTEXT_MENU_PAUSE_NON_CACHED = 16;
	private static final int CONTEXT_MENU_STOP_NON_CACHED_TRACK = 17;
	private static final int CONTEXT_MENU_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_REMOVE_TRACK_FROM_CACHE = 19;

	/**
	 * Values 1 to 3 serve both as runtime-permission request codes and as pendingPermissionType
	 * values, so onRequestPermissionsResult can map the request code straight back to a
	 * RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_PERMISSION_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND = 3;
	/**
	 * The request code for the system write-settings screen; onActivityResult continues the
	 * permission chain when it sees this code.
	 */
	private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;

	/**
	 * Carry the chosen sound type and track position across permission dialogs, the settings
	 * screen and permission callbacks. -1 means nothing is pending, and each completed or
	 * dismissed path resets both fields.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;

	private static final int TRACK_INDEX_NONE = -1;

	/**
	 * The single file name used by the load, expand and save requests and by the reload intent
	 * attached to background playback, so all of them read and write the same saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Audio391120_playlist.json";

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    
	/**
	 * A single Toast is reused, so rapid shuffle or repeat taps replace the message on screen
	 * instead of queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Replaced by applyToolbarColors when the toolbar theme resolves or an explicit color arrives;
	 * the shuffle and repeat icons use these colors to show whether their mode is on.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String getAudioEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		// Work here runs in a fixed order: inflate the controls, wire the buttons, set up the
		// list, restore saved state, pick where the playlist comes from, then apply the colors.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio391120_activity_title);

		boolean restoredTrackInfo = false;

		// Inflating with NO_ID lets the inflated layout keep the id declared in music_controls. If
		// inflation yields nothing, the stub is hidden so no empty space is left.
		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.music_controls);
			controlStub.setInflatedId(View.NO_ID);
			if (controlStub.inflate() == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		// play and pause are cached in fields because setPlayPauseVisible toggles them often. The
		// other buttons stay local, since onClick tells them apart by view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's size does not depend on its contents, so adapter updates do not trigger a
		// full relayout of the RecyclerView.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (shareSourceId == -1) {
			shareSourceId = ShareUtils.getDefaultSourceId(this);
		}

		// Restores the track info fields, the refresh flags and the status line. A non-null
		// pendingTrackItem marks a lookup that was still running when the activity was recreated.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				restoredTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown right away, before the service connects and
			// updatePlayerUi can supply one.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
            // A track index from the launching intent is kept until the playlist and the service
            // are both available; refreshAdapter or onServiceConnected then uses it once.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", TRACK_INDEX_NONE);
			intent.getBooleanExtra("fromNotification", false); 
		}

		needsAutoPlay = false;
		// If the manager is already loading or expanding, no new request is sent. The result
		// arrives later through PlaylistManagerReceiver, so only the flags and the animation are
		// restored here.
		if (!Audio391120_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio391120_track_types, R.array.Audio391120_track_files);
			// Non-expandable: the playlist is built synchronously from the four resource arrays
			// with the stored shuffle and repeat modes, then shown at once.
			if (!playlistExpandable) {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio391120/playlist_841266_750743_391120";
				Playlist.PlaylistExpander tracks = expander
					.addTracks(this, R.array.Audio391120_track_files, R.array.Audio391120_track_titles, R.array.Audio391120_track_descriptions, R.array.Audio391120_track_types);
				tracks.updateMode = Playlist.UpdateMode.AUTOMATIC;
				tracks.playMode = getPlaylistMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();

				playlist = tracks.build();

				refreshAdapter();
			}
			else {
				// Expandable: load the saved file. The max age is 0 when the info dialog was
				// showing or a lookup was restored, otherwise DateUtils.DAY_IN_MILLIS, which is
				// 86,400,000 ms.
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || restoredTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			}
		}
		else {
			// On a fresh launch while the manager is busy, the expandable flag and the refresh
			// action are both recomputed from resources; after recreation the restored values are
			// kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio391120_track_types, R.array.Audio391120_track_files);
			}
			if (Audio391120_PlaylistManager.isExpanding(this)) {
				// The menu does not exist yet at this point, so this usually only sets
				// progressWhenReady, which onCreateOptionsMenu replays later.
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout); 
		AdManager.loadBanner(this, contentAdLayout);

		final WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE); 
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the color from the toolbar theme.
		applyToolbarColors(-1);
	}

    /**
     * -1 means derive the color from the toolbar theme. The primary color tints play, pause, prev,
     * next and the title and time labels. The secondary color tints the shuffle and repeat
     * indicators, which applyShuffleIcon and applyRepeatIcon switch to the primary color when
     * their mode is on.
     */
    private void applyToolbarColors(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
            }
        }
        else {
            primaryColor = toolbarColor;
        }

        // Without a toolbar theme, secondaryColor stays equal to primaryColor, so the indicators
        // look the same whether their mode is on or off.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.wrapTheme(this, themeId), primaryColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; the toolbar color is passed
     * through to applyToolbarColors either way.
     */
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarColor) {
		if (toolbarSwatchColor != -1) {
			this.toolbarSwatchColor = toolbarSwatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarSwatchColor);
			}
		}

		applyToolbarColors(toolbarColor);
	}

	@SuppressWarnings("deprecation")
	protected void onStart() {
		super.onStart();

		// Re-read on every start, so a change to the preference takes effect when the user returns
		// to the activity.
		playerType = PodcastPreferences.getPlaybackMode(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The bind uses the START action with player type 0. BIND_AUTO_CREATE creates the
			// service if it is not running, and onServiceConnected completes the setup.
			Intent serviceIntent = new Intent("com.melsano.blackpink.audio.action.START", null, this, AudioService.class);
	        serviceIntent.putExtra("com.melsano.blackpink.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service keeps the download state of the tracks.
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is registered only while its field is null; onStop unregisters it and
        // nulls the field, so every start registers exactly one instance.
        if (audioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter("com.melsano.blackpink.broadcast.STATE_CHANGED");
            statusIntentFilter.addAction("com.melsano.blackpink.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter.addAction("com.melsano.blackpink.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.melsano.blackpink.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.melsano.blackpink.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusIntentFilter);
            }
        }

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.melsano.blackpink.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.melsano.blackpink.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistStatusFilter = new IntentFilter("com.melsano.blackpink.Audio391120.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistStatusFilter.addAction("com.melsano.blackpink.Audio391120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistStatusFilter.addAction("com.melsano.blackpink.Audio391120.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistStatusFilter.addAction("com.melsano.blackpink.Audio391120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistStatusFilter.addAction("com.melsano.blackpink.Audio391120.PlaylistManager.broadcast.ERROR");
			playlistStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistStatusFilter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheStatusFilter = new IntentFilter("com.melsano.blackpink.AudioCache.broadcast.STATUS_CHANGE");
			cacheStatusFilter.addAction("com.melsano.blackpink.AudioCache.broadcast.DOWNLOADED");
			cacheStatusFilter.addAction("com.melsano.blackpink.AudioCache.broadcast.DELETED");
			cacheStatusFilter.addAction("com.melsano.blackpink.AudioCache.broadcast.LOADED");
			cacheStatusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheStatusFilter);
		}

		// Before the service connects, audioService is null, so this shows the idle state:
		// controls disabled, no-track title, 0:00 times.
		updatePlayerUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		PlaylistStatus playlistStatus;
		// Only expandable playlists are refreshed on restart. The manager's status chooses the
		// step: EXPANDED triggers a new expansion, SAVED reloads with a one-day max age, and any
		// other status leaves the playlist untouched.
		if (playlistExpandable) {
			AdManager.refresh();
			playlistStatus = Audio391120_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else {
				if (playlistStatus == PlaylistStatus.SAVED) {
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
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

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the scroll position, player state and current track whenever the activity leaves
		// the foreground, so refreshAdapter can scroll back after recreation.
		savePlaylistState();
		inBackground = false;
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout); 
		AdManager.loadBanner(this, contentAdLayout);
	}

	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// The save is skipped while the manager is still saving or expanding, so a second
			// write is not started alongside it.
			if (!Audio391120_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}
		}
		if (cacheTask != null) {
			// cancel(true) stops the reconciliation loop at its next isCancelled check and keeps
			// onPostExecute from refreshing the list.
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind still waiting for onServiceConnected, or whose service disconnected, is released too
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Cleared so the next updatePlayerUi or setTrackTitle looks the views up again instead of
		// using stale references.
		trackTitleView = null;
		seekBar = null;
		// Collapses the refresh item and clears any pending start request.
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A lookup still running when the activity is destroyed is cancelled, and the references
		// are dropped so nothing holds onto the finished activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		inBackground = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's text fields and the flags are always written. The scroll offset is written only
	 * while the dialog is showing and its scroll view exists; otherwise onCreate reads the default
	 * of 0.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds an empty playlist with the current modes and hands it to the manager through its
	 * static setter before starting the service. It then asks for an EXPAND using the four
	 * resource ids, the shared file name and save-after-expanding. The result returns as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.melsano.blackpink.Audio391120.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio391120_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio391120/playlist_841266_750743_391120";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.playMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Playlist unexpandedPlaylist = expander.build();

		Audio391120_PlaylistManager.setCurrentPlaylist(unexpandedPlaylist);

		expandIntent.putExtra("com.melsano.blackpink.PlaylistManager.extra.FILES_RES_ID", R.array.Audio391120_track_files);
		expandIntent.putExtra("com.melsano.blackpink.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio391120_track_titles);
		expandIntent.putExtra("com.melsano.blackpink.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio391120_track_descriptions);
		expandIntent.putExtra("com.melsano.blackpink.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio391120_track_types);
		expandIntent.putExtra("com.melsano.blackpink.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		expandIntent.putExtra("com.melsano.blackpink.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		// The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast calls
		// stopRefreshAnimation.
		startRefreshAnimation();
	}

	/**
	 * The first call creates the adapter with this activity in all three roles; later calls only
	 * swap the playlist. Next it scrolls to the listIndex saved by savePlaylistState. Last, it
	 * performs a pending auto-play, which needs both the playlist and the service.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio391120));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}			
		}

		if (playlist == null) {
			return;
		}
		if (audioService == null) {
			return;
		}

		// An explicit index wins over needsAutoPlay. Playback starts only if the service is
		// stopped, or is paused on another playlist. For example, AutoPlayTrack 3 with the service
		// paused on another list plays track 3; if the service is playing, the index is dropped.
		if (autoPlayTrackIndex >= 0) {
			boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || ( audioService.isPaused() && ! isCurrentPlaylist ) ) {
				playTrack(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = TRACK_INDEX_NONE;
			needsAutoPlay = false;
		}
		else if (needsAutoPlay) {
			boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || ( audioService.isPaused() && ! isCurrentPlaylist ) ) {
				playTrack(0);
			}
			needsAutoPlay = false;
		}
	}

    private int autoPlayTrackIndex = TRACK_INDEX_NONE;

	@Override
	public final void onTrackClick(int index) {
		// Negative positions can come from a row that is no longer bound; they are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		String MY_AUDIO_EVENT = getAudioEventName();
		String libraryClassName = getActivityTitleForAnalytics();
	}

	/**
	 * Sets our current index and fetches the item through the adapter. It then gives the service
	 * our playlist with start position 0 and the changed flag false, and starts the service's play
	 * action with the index. If the service is not bound yet, it binds with the same intent and
	 * leaves the UI refresh to onServiceConnected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setPlaylistChanged(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.melsano.blackpink.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the cached title view makes the next updatePlayerUi treat the title as
			// missing and show the new track's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlayerUi();
		}
	}

	/**
	 * Handles the connection to AudioService. On connect it shares the playlist with the service,
	 * starts the cache sync and any pending auto-play, then refreshes the mode icons.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to ServiceBinder and the service is read through its reference,
			// and that result is checked for null below before use.
			audioService = (AudioService) ((ServiceBinder) service).service.get();
			serviceBound = true;
			updatePlayerUi();
			if (audioService != null) {
				// Reattaching to a track that is paused on our playlist starts the blinking
				// current-time label, matching what the Paused broadcast does.
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}			
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist is replaced by ours without starting
				// playback, because setPlaylistChanged is given false.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;	
					audioService.setPlaylistChanged(false);
				}
				else {
		            // When the service already holds an equivalent playlist, its instance is
		            // adopted, so the list and the service share one current index and player
		            // state.
		            if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;	
						audioService.setPlaylistChanged(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
		            }
				}
				// The cache statuses depend on what the service is playing, so they are checked
				// again now that the service is known.
				startCacheUpdate();

                // Auto-play deferred by refreshAdapter, for lack of a service, is carried out
                // here under refreshAdapter's rule: only when the service is stopped, or is paused
                // on another playlist. A track index from the intent takes precedence over
                // needsAutoPlay.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = TRACK_INDEX_NONE;
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    needsAutoPlay = false;
                }
            }

            // The icons are set from the stored preferences, not from the service's playlist.
            applyShuffleIcon(getPlaylistMode());
            applyRepeatIcon(getRepeatMode());

		}

		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared; audioService keeps its last reference and
			// serviceBinding is left unchanged.
			serviceBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
			cacheBound = true;
			// switchFile is given the shared cache file name before startMergeAndDelete receives
			// this activity's own file name, and both run before the first cache sync.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.startMergeAndDelete("Audio391120_cache.dat");
			startCacheUpdate();
		}

		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Losing the cache service also drops the cache host that depended on it.
			cacheHost = null;
		}
	};

	/**
	 * A named preferences file holds the repeat and shuffle modes; the list position goes to
	 * getPreferences instead, which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.melsano.blackpink.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the icon, then stores it with a
	 * synchronous commit. Menu callers pass null feedback, so only the indicator button shows a
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedback) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		applyRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * SHUFFLE reshuffles the local playlist. The service's playlist is reshuffled only when
	 * isCopyOf says it is not a copy of ours, or when we have no playlist. The mode is then stored
	 * with the same commit as the repeat mode.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String feedback) {
		if (playlist != null) {
			playlist.playMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService == null ? null : audioService.getPlaylist());
		if (servicePlaylist != null) {
			servicePlaylist.playMode = playlistMode;
			if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ? true : !servicePlaylist.isCopyOf(playlist)) {
                    servicePlaylist.shuffle();
                }
			}
		}
		applyShuffleIcon(playlistMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (feedback != null && feedback.length() > 0) {
			showToast(feedback);
		}
	}

	/**
	 * The stored name wins, with OFF as default. valueOf throws IllegalArgumentException for an
	 * unknown stored name. The playlist, service and OFF fallbacks apply only when getPrefs
	 * returns null, because the getString default is never null.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default and as the last fallback.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {

		Playlist.ShuffleMode playlistMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.playMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getPlayMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return playlistMode;
	}

	/**
	 * Saves the first fully visible row, with NO_POSITION mapped to 0, plus the player state and
	 * current index when a playlist exists. For example, if row 7 is the topmost fully visible
	 * row, listIndex 7 is stored and refreshAdapter later scrolls to 7.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}			
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned as a toolbar action with its own icon, or removed from the menu
		// entirely.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept and remembered only for expandable playlists; a start request
		// made before the menu existed is carried out now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Hands the inflater and menu to the inherited three-argument overload with false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		// Marks the submenu entry that matches the stored shuffle mode; any mode other than
		// SEQUENTIAL checks the on entry.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				item = submenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				// Defaults to the off entry before the switch, so a repeat mode without a case
				// still checks something.
				int id = R.id.repeat_mode_off;
				switch(getRepeatMode()) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
			// This entry only shows the no-current-track message; it never scrolls the list.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved before the expansion replaces the playlist, so
				// refreshAdapter can restore it afterwards.
				savePlaylistState();
				expandPlaylist();

				String MY_AUDIO_EVENT = getAudioEventName();
				String libraryClassName = getActivityTitleForAnalytics();

				consumed = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				consumed = true;
				break;
			}
			case R.id.share: {
				String text = "";
				// Builds the share text from what the service is playing: "listening to" plus the
				// now-playing text unless that equals the no-track text, then the track's uri when
				// it has a share URL.
				if (audioService != null && audioService.hasTrack()) {
					String feedItemText = audioService.getNowPlayingText();
					if (feedItemText != null && feedItemText.length() > 0 && ! feedItemText.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, feedItemText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasShareUrl()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += currentItem.uri;
						}						
					}
				}
				else if (playlist != null) {
	                if ((playlist.getCurrentIndex() != TRACK_INDEX_NONE)) {
						text = describeItem(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, ShareUtils.getSourceName(this, shareSourceId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);
				consumed = true;				
				break;
			}
			// The shuffle entries leave consumed false, so the inherited handler also receives
			// these items.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
                // Repeat changes from the menu are ignored while there is no playlist; the item
                // then goes to the inherited handler.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
			case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
			case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
			default: {
				break;
			}
		}
		return consumed || super.onOptionsItemSelected(item);
	}

    private boolean isPlayingThisPlaylist()
    {
        // True only when the service's playlist matches ours; most controls and broadcasts are
        // gated on this.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// No menu entries are added for a missing playlist or an out-of-range position, so the
		// context menu opens empty.
		if (playlist == null) {
			return;
		}
		if (! playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// The info entry is added only when the position resolves to an item; the sound and
			// share entries are added in either case.
			menu.add(CONTEXT_MENU_GET_METADATA, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled) {
			// The ringtone entry is offered only on devices that report a phone radio, matching
			// the check setAsSound makes again later.
			if (hasPhoneService()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationSoundEnabled) {
			menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmSoundEnabled) {
			menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(CONTEXT_MENU_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = false;
		int index = item.getItemId();
		// An item id of -1 carries no position, so the item goes straight to the inherited
		// handler.
		if (index != -1) {
			consumed = true;
			switch(item.getGroupId()) {
				case CONTEXT_MENU_RINGTONE:
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							// The second argument is the playlist position, stored in
							// pendingTrackIndex. The actual RingtoneManager type is chosen later
							// from pendingPermissionType.
							requestWritePermission(REQUEST_WRITE_PERMISSION_FOR_RINGTONE, index);
						}
						else {
							// Without write-settings permission, the settings dialog comes first;
							// onActivityResult then resumes the storage step with the same pending
							// type and position.
							requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_RINGTONE, index);
						}
					}
					break;
				case CONTEXT_MENU_NOTIFICATION_SOUND:
					if (notificationSoundEnabled) {
						if (canWriteSettings()) {
							requestWritePermission(REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND, index);
						}
						else {
							requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND, index);
						}
					}
					break;
				case CONTEXT_MENU_ALARM_SOUND:
					if (alarmSoundEnabled) {
						if (canWriteSettings()) {
							requestWritePermission(REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND, index);
						}
						else {
							requestWriteSettingsPermission(REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND, index);
						}
					}
					break;
				case CONTEXT_MENU_SHARE_ITEM:
					if (shareEnabled) {
						Intent shareIntent = null;
						// Each failure path shows its own toast and no share activity is started.
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String text = describeItem(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ShareUtils.getSourceName(this, shareSourceId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case CONTEXT_MENU_PLAYLIST_ITEM_PLAY_IN_BACKGROUND: {
					// Background play downloads the track and plays it when done. It applies only
					// to downloadable items that are not live streams.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
							String contentId = audioItem.uri;
							Playlist audioItemPlaylist = playlist;
							String itemTitle = audioItem.title;

							PendingIntent playIntent;
							// Each PendingIntent gets a fresh request code from IdGenerator, so
							// the play and reload intents do not collide with earlier
							// PendingIntents and overwrite each other's extras.
							int requestCode = IdGenerator.next();
							{
								Intent intent = new Intent("com.melsano.blackpink.audio.action.PLAY", null, this, AudioService.class);
								intent.putExtra("com.melsano.blackpink.extra.TRACK_INDEX", index);
								intent.putExtra("com.melsano.blackpink.extra.PLAYER_TYPE", 0);
								if (audioItemPlaylist != null) {
									intent.putExtra("com.melsano.blackpink.extra.PLAYLIST_ID", audioItemPlaylist.id);
								}
								intent.putExtra("com.melsano.blackpink.extra.PLAYLIST_MANAGER_PREFIX", Audio391120_PlaylistManager.getActionPrefix());
								if (itemTitle != null && ! itemTitle.isEmpty()) {
									intent.putExtra("com.melsano.blackpink.extra.TITLE", itemTitle);
								}
								// The play intent carries a second PendingIntent that reloads the
								// saved playlist file, plus the manager's action prefix and the
								// playlist id.
								Intent loadIntent = Audio391120_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
	                            intent.putExtra("com.melsano.blackpink.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								playIntent = PendingIntent.getService(this, requestCode, intent, 0);
							}
							if (playIntent != null) {
								// When the cache service is bound it is called directly; otherwise
								// the same request goes to the service as a DOWNLOAD intent with
								// autoplay and the play intent.
								if (audioCacheService != null) {
									audioCacheService.download(contentId, false, true, playIntent);
								}
								else {
									Intent bindCacheIntent = new Intent("com.melsano.blackpink.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									bindCacheIntent.putExtra("com.melsano.blackpink.extra.FROM_URI", contentId);
									bindCacheIntent.putExtra("com.melsano.blackpink.extra.AUTOPLAY", true);
									bindCacheIntent.putExtra("com.melsano.blackpink.extra.AUTOPLAY_INTENT", playIntent);
									startService(bindCacheIntent);
								}
								String MY_AUDIO_EVENT = getAudioEventName();
								String libraryClassName = getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();							
							}			
						}
					}
					break;
				}
				case CONTEXT_MENU_CACHE_TRACK: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// Live streams and non-downloadable items cannot be cached, so they
							// are skipped without feedback.
							if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.downloadFile(audioItem.uri);
								}
								else {
									Intent cacheIntent = new Intent("com.melsano.blackpink.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.melsano.blackpink.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("com.melsano.blackpink.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
					break;
				}
				case CONTEXT_MENU_CANCEL_CACHE_TRACK: {
					if (playlist != null) {
						// Cancelling needs the bound service; there is no intent fallback here,
						// unlike download and delete.
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				}
				case CONTEXT_MENU_PLAY_CACHED_TRACK: {
					playTrack(index);

					String MY_AUDIO_EVENT = getAudioEventName();
					String libraryClassName = getActivityTitleForAnalytics();
					break;
				}
				case CONTEXT_MENU_PLAY_NON_CACHED: {
					playTrack(index);

					String MY_AUDIO_EVENT = getAudioEventName();
					String libraryClassName = getActivityTitleForAnalytics();
					break;
				}
				// Pauses only when our playlist is in the service and this position is its current
				// track. The start position is reset before the pause action is sent.
				case CONTEXT_MENU_PAUSE_NON_CACHED: {
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.matches(audioService.getPlaylist())) {
				                if (playlist.isCurrentIndex(index)) {
									audioService.startPosition = 0;
				    				audioService.setPlaylistChanged(false);
									Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(stopIntent);
	                            }
							}
						}
					}
					break;
				}
				case CONTEXT_MENU_STOP_NON_CACHED_TRACK: {
					boolean resetList = false;
					if (audioService != null) {
						if (playlist != null) {
							if (playlist.matches(audioService.getPlaylist())) {
				                if (playlist.isCurrentIndex(index)) {
									resetList = true;
	                            }
							}
						}
					}
					// audioService is non-null whenever resetList is true, because resetList is
					// only set inside the null checks above.
					if (resetList) {
						audioService.startPosition = 0;
						audioService.setPlaylistChanged(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case CONTEXT_MENU_RESET_POSITION: {
					boolean resetList = false;
					if (audioService != null) {
						if (playlist != null) {
							// For the track currently in the service, the player seeks to 0 and
							// the stored position is zeroed too. Other tracks only have their
							// stored position zeroed, which needs the cache service. The list
							// redraws only if something was reset.
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setPlaylistChanged(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setFileValue(playlist.getTrackKey(index), 0);
                                }
                                resetList = true;
                            }
                            else {
								if (audioCacheService != null) {
									audioCacheService.setFileValue(playlist.getTrackKey(index), 0);
									resetList = true;
								}
                            }
	                        if (resetList) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
		                            adapter.notifyDataSetChanged();
								}
                            }
						}
					}
					break;
				}
				case CONTEXT_MENU_REMOVE_TRACK_FROM_CACHE: {
					// Removal calls the bound cache service directly, or otherwise sends it a
					// DELETE intent with the track's uri.
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
						}
						else {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								Intent deleteIntent = new Intent("com.melsano.blackpink.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.melsano.blackpink.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				case CONTEXT_MENU_GET_METADATA:
                    if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// The item is parked in pendingTrackItem, and showDialog leads to
							// onPrepareDialog, which starts the actual lookup.
							pendingTrackItem = audioItem;
							showDialog(DIALOG_GET_METADATA);
						}
					}
					break;
				default: {
					consumed = super.onContextItemSelected(item);
					break;
				}
			}
		}
		else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}

	/**
	 * Records the pending type and position. If storage permission is missing, it shows a
	 * rationale dialog or requests the permission directly, with the type as request code, and
	 * returns; onRequestPermissionsResult continues from there. If permission is already granted,
	 * the sound is set now and the pending state is cleared.
	 */
	private void requestWritePermission(int writePermissionType, int trackIndex) {
		pendingPermissionType = writePermissionType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener positiveClickListener =
				new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int id) {
				        switch(id) {
				        	case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingPermissionType at click time; it still holds the
								// type stored above unless something reset it in between.
								ActivityCompat.requestPermissions(Audio391120.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
				        		break;
				        	case DialogInterface.BUTTON_NEGATIVE:
				        		pendingPermissionType = -1;
				        		pendingTrackIndex = -1;
				        		break;
				        	default:
				        		pendingPermissionType = -1;
				        		pendingTrackIndex = -1;
				        		break;
				        }
			        }
			    };
				DialogInterface.OnCancelListener cancelListener = 
				new DialogInterface.OnCancelListener() {
			        public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
			        }
			    };			
				showPermissionDialog(getString(R.string.file_save_permission_request), positiveClickListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, writePermissionType);
			}
			return;
		}

		// A pending type outside 1 to 3 matches no case, and the state is cleared without setting
		// anything.
		switch(pendingPermissionType) {
			case REQUEST_WRITE_PERMISSION_FOR_RINGTONE:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND:
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The same listener handles both buttons, and its switch on the button id tells OK from
	 * cancel.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener cancelListener) {
	    new AlertDialog.Builder(this)
	    	.setMessage(message)
	    	.setPositiveButton(android.R.string.ok, positiveClickListener)
	    	.setNegativeButton(android.R.string.cancel, positiveClickListener)
	    	.setOnCancelListener(cancelListener)
	    	.create()
	    	.show();
	}

	/**
	 * grantResults can be empty when the request is interrupted, and then nothing is set. The
	 * pending state is cleared for every request code, including ones handed to the inherited
	 * handler.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch(requestCode) {
	        case REQUEST_WRITE_PERMISSION_FOR_RINGTONE: {
	            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	        }
	        case REQUEST_WRITE_PERMISSION_FOR_NOTIFICATION_SOUND: {
	            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	        }
	        case REQUEST_WRITE_PERMISSION_FOR_ALARM_SOUND: {
	            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	        }
	        default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
	    }
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The OK button opens the system write-settings screen for this package with request code 50.
	 * Cancel, back and dismissal all clear the pending type and position.
	 */
	private void requestWriteSettingsPermission(int writePermissionType, int trackIndex) {
		pendingPermissionType = writePermissionType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener positiveClickListener =
		new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
		        switch(id) {
		        	case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.melsano.blackpink"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
		        		break;
		        	}
		        	case DialogInterface.BUTTON_NEGATIVE:
		        		pendingPermissionType = -1;
		        		pendingTrackIndex = -1;
		        		break;
		        	default:
		        		pendingPermissionType = -1;
		        		pendingTrackIndex = -1;
		        		break;
		        }
	        }
	    };
		DialogInterface.OnCancelListener cancelListener = 
		new DialogInterface.OnCancelListener() {
	        public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
	        }
	    };			
		showPermissionDialog(getString(R.string.write_settings_permission_request), positiveClickListener, cancelListener);
		return;
	}

	/**
	 * Below API 23 the write-settings permission is granted at install, so the check always passes
	 * there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return android.provider.Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Clears the task and pending item immediately. The dialog work is posted to mainHandler,
	 * which was created on the main thread when the activity was constructed, so callers on other
	 * threads can use this method.
	 */
	private void showTrackMetadata(final AudioItem item, final LoadedTrack metadata) {
		metadataTask = null;

		pendingTrackItem = null;

		if (mainHandler != null) {
			mainHandler.post(
		        new Runnable() {
		            public void run() {
		            	removeDialog(DIALOG_GET_METADATA);

	            		// LoadedTrack.none() is compared by identity; that result, like null,
	            		// gives a dialog with only the item's title and description.
	            		if (metadata != null && metadata != LoadedTrack.none()) {
		            		String crLf = System.getProperty("line.separator");
		            		if (metadata.getSongTitle().length() > 0) {
	                            // With item title T and a song title S, the dialog title becomes
	                            // T, two line separators, then S.
	                            trackInfoTitle = item.title + crLf + crLf + metadata.getSongTitle();
		            		}
		            		else {
	                            trackInfoTitle = item.title;
		            		}
		            		// A non-zero status selects the online text. The listener counts,
		            		// peak, maximum and bitrate are each formatted into their own line.
		            		StringBuilder builder = new StringBuilder()
	                    	.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
	                    	.append(crLf)
	                    	.append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
	                    	.append(crLf)
	                    	.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
	                    	.append(crLf)
	                    	.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
	                    	.append(crLf)
	                    	.append(getString(R.string.metadata_bitrate, metadata.bitrate));
	                        trackInfoShoutcast = builder.toString();
	            		}
	            		else {
	                        trackInfoTitle = item.title;
	                        trackInfoShoutcast = "";
	            		}
	                    // Artist, album and year are cleared, so onPrepareDialog hides their
	                    // sections; the dialog opens scrolled to the top.
	                    trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
		            }
		        }
		    );
		}
	}

	private boolean isNewTrack(String trackId) {
		// Null ids count as not new, and a uri equal to lastBadHtml is skipped.
		return (trackId != null) && ! trackId.equals(lastBadHtml);
	}

	/**
	 * Hands a load task's result to the activity; the helpers call this.
	 */
	static void showTrackMetadata(Audio391120 activity, AudioItem item, LoadedTrack metadata) {
		activity.showTrackMetadata(item, metadata);
	}

	/**
	 * The lookup has finished: the task and the pending track are cleared.
	 */
	static void onTrackInfoReady(Audio391120 activity) {
		activity.metadataTask = null;
		activity.pendingTrackItem = null;
	}

	/**
	 * The track info dialog opens scrolled to the top.
	 */
	static void resetTrackInfoScroll(Audio391120 activity) {
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Copies the track info fields into the views of the track info dialog, once it has been
	 * created.
	 */
	static void prepareTrackInfoDialog(Audio391120 activity) {
		if (activity.trackInfoDialog != null) {
			activity.onPrepareDialog(DIALOG_TRACK_INFO, activity.trackInfoDialog);
		}
	}

	/**
	 * Created in onCreateDialog. onSaveInstanceState also reads trackInfoView to capture the
	 * scroll offset.
	 */
	private View trackInfoView;
	private Dialog trackInfoDialog;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Leaves the inherited leave-hint handling out.
    @Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Managed dialogs are created once per id and reused. Both OK and cancel clear
	 * showingTrackInfo, so a later recreation does not reopen the dialog.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = 
			    new AlertDialog.Builder(this)
	    		.setCancelable(true)
			    .setView(trackInfoView)
			    .setPositiveButton(android.R.string.ok,
			    	new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int id) {
	                        showingTrackInfo = false;
				        }
				    }
				)
				.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
				        public void onCancel(DialogInterface dialog) {
	                        showingTrackInfo = false;
				        }
				    }
				)
				.create();
				trackInfoDialog = dialog;
				break;
			}
			case DIALOG_GET_METADATA: {
				ProgressDialog.OnCancelListener onCancel =
						new ProgressDialog.OnCancelListener() {
			            // Cancelling only stops a running task; with no task, the dialog's own
			            // cancel still dismisses it.
			            public void onCancel(DialogInterface dialog) {
			    		    if (metadataTask != null) {
			    		    	metadataTask.cancel(true);
			    		    	metadataTask = null;
			                    pendingTrackItem = null;
								removeDialog(DIALOG_GET_METADATA);
			    		    }
			            }
			        };
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(onCancel);
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog. For the info dialog it refills five sections; for the progress
		// dialog it starts the lookup.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				if (showingTrackInfo) {
					if (trackInfoView != null) {
	            		TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
	            		if (textView != null) {
		                    // An empty title falls back to the no-title string; the title view is
		                    // never hidden.
		                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
		        				textView.setText(trackInfoTitle);
		                    }
		                    else {
		        				textView.setText(getString(R.string.track_has_no_title));
		                    }
	            		}
	            		View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
	            		View artistLine = trackInfoView.findViewById(R.id.artist_line);
	            		textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
	                    // Each optional section has a heading, a rule line and a text view, which
	                    // are shown together when the field has text and hidden together when it
	                    // does not.
	                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	                    	if (artistHeadingView != null) {
	                    		artistHeadingView.setVisibility(View.VISIBLE);
	                    	}
	                    	if (artistLine != null) {
	                    		artistLine.setVisibility(View.VISIBLE);
	                    	}
		            		if (textView != null) {
		        				textView.setText(trackInfoArtist);
		        				textView.setVisibility(View.VISIBLE);
		            		}
	                    }
	                    else {
	                    	if (artistHeadingView != null) {
	                    		artistHeadingView.setVisibility(View.GONE);
	                    	}
	                    	if (artistLine != null) {
	                    		artistLine.setVisibility(View.GONE);
	                    	}
		            		if (textView != null) {
		        				textView.setVisibility(View.GONE);
		            		}
	                    }
	            		View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
	            		View albumLine = trackInfoView.findViewById(R.id.album_line);
	            		textView = (TextView) trackInfoView.findViewById(R.id.album_text);
	                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	                    	if (albumHeadingView != null) {
	                    		albumHeadingView.setVisibility(View.VISIBLE);
	                    	}
	                    	if (albumLine != null) {
	                    		albumLine.setVisibility(View.VISIBLE);
	                    	}
		            		if (textView != null) {
		        				textView.setText(trackInfoAlbum);
		        				textView.setVisibility(View.VISIBLE);
		            		}
	                    }
	                    else {
	                    	if (albumHeadingView != null) {
	                    		albumHeadingView.setVisibility(View.GONE);
	                    	}
	                    	if (albumLine != null) {
	                    		albumLine.setVisibility(View.GONE);
	                    	}
		            		if (textView != null) {
		        				textView.setVisibility(View.GONE);
		            		}
	                    }
	            		View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
	            		View yearLine = trackInfoView.findViewById(R.id.year_line);
	            		textView = (TextView) trackInfoView.findViewById(R.id.year_text);
	                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
	                    	if (yearHeadingView != null) {
	                    		yearHeadingView.setVisibility(View.VISIBLE);
	                    	}
	                    	if (yearLine != null) {
	                    		yearLine.setVisibility(View.VISIBLE);
	                    	}
		            		if (textView != null) {
		        				textView.setText(trackInfoYear);
		        				textView.setVisibility(View.VISIBLE);
		            		}
	                    }
	                    else {
	                    	if (yearHeadingView != null) {
	                    		yearHeadingView.setVisibility(View.GONE);
	                    	}
	                    	if (yearLine != null) {
	                    		yearLine.setVisibility(View.GONE);
	                    	}
		            		if (textView != null) {
		        				textView.setVisibility(View.GONE);
		            		}
	                    }
	            		View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
	            		View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	            		textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
	                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	                    	if (shoutcastHeadingView != null) {
	                    		shoutcastHeadingView.setVisibility(View.VISIBLE);
	                    	}
	                    	if (shoutcastLine != null) {
	                    		shoutcastLine.setVisibility(View.VISIBLE);
	                    	}
		            		if (textView != null) {
		        				textView.setText(trackInfoShoutcast);
		        				textView.setVisibility(View.VISIBLE);
		            		}
	                    }
	                    else {
	                    	if (shoutcastHeadingView != null) {
	                    		shoutcastHeadingView.setVisibility(View.GONE);
	                    	}
	                    	if (shoutcastLine != null) {
	                    		shoutcastLine.setVisibility(View.GONE);
	                    	}
		            		if (textView != null) {
		        				textView.setVisibility(View.GONE);
		            		}
	                    }
	            		View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
	            		View descriptionLine = trackInfoView.findViewById(R.id.description_line);
	            		textView = (TextView) trackInfoView.findViewById(R.id.description_text);
	                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	                    	if (descriptionHeadingView != null) {
	                    		descriptionHeadingView.setVisibility(View.VISIBLE);
	                    	}
	                    	if (descriptionLine != null) {
	                    		descriptionLine.setVisibility(View.VISIBLE);
	                    	}
		            		if (textView != null) {
		        				textView.setText(trackInfoDescription);
		        				textView.setVisibility(View.VISIBLE);
								// The saved offset is applied in a posted runnable, after layout
								// gives the scroll view its size; it is only restored when a
								// description is shown.
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
								    scrollView.post(new Runnable() {
								        public void run() {
								            scrollView.scrollTo(0, trackInfoScrollY);
								        }
								    });
								}
		            		}
	                    }
	                    else {
	                    	if (descriptionHeadingView != null) {
	                    		descriptionHeadingView.setVisibility(View.GONE);
	                    	}
	                    	if (descriptionLine != null) {
	                    		descriptionLine.setVisibility(View.GONE);
	                    	}
		            		if (textView != null) {
		        				textView.setVisibility(View.GONE);
		            		}
	                    }
					}
				}
				break;
			}
			case DIALOG_GET_METADATA: {
				if (pendingTrackItem != null) {
					final AudioItem audioItem = pendingTrackItem;
					// Live streams use MetadataLoadTask unless their uri equals lastBadHtml, in
					// which case empty metadata is shown without a request.
					if (audioItem.type.isLiveStream()) {
	                    if (isNewTrack(audioItem.uri)) {
	                    	pendingTrackItem = audioItem;
	                    	MetadataLoadTask.ResultCallback trackListener = new TrackLoadListener(this, audioItem);
	                    	MetadataLoadTask task = new MetadataLoadTask(trackListener);
	                    	metadataTask = task;
	                    	task.execute(audioItem.uri);
	                    }
	                    else {
	                    	showTrackMetadata(audioItem, LoadedTrack.none());
	                    }
					}
					else {
						pendingTrackItem = audioItem;
						TrackDetailsCallback listener = new TrackDetailsLoader(this, audioItem);
						// Other items use RemoteLoadTask with the uri, or for assets an
						// AssetLoadTask on a file descriptor. The asset path is the playlist
						// folder joined with the uri: folder "music" and uri "a.mp3" give
						// "music/a.mp3".
						if (! audioItem.isAsset()) {
							RemoteLoadTask task = new RemoteLoadTask(listener);
	                    	metadataTask = task;
							task.execute(audioItem.uri);
						}
						else {
							AssetLoadTask task = new AssetLoadTask(listener);
	                    	metadataTask = task;
							try {
								String listFolder = playlist.folder;
								String path = listFolder != null && ! "".equals(listFolder) ?
										listFolder + "/" + audioItem.uri :
                                            audioItem.uri;
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
		                    	metadataTask = null;
		                    	pendingTrackItem = null;
		                    	if (mainHandler != null) {
		                    		mainHandler.post(new TrackInfoFallback(this, audioItem));
		                    	}
							}
						}
					}
				}
				else {
					// With no pending item there is nothing to look up, so TrackInfoErrorToast is
					// posted.
					if (mainHandler != null) {
                		mainHandler.post(new TrackInfoErrorToast(this));
					}
					break;
				}
			}
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's result code is ignored; canWriteSettings is queried again to
        // decide whether to move on to the storage step or clear the pending state.
        if (requestCode == REQUEST_WRITE_SETTINGS_FOR_RINGTONE) {
            if (canWriteSettings()) {
            	if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                	requestWritePermission(pendingPermissionType, pendingTrackIndex);
            	}
            }
            else {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        return;
    }

	/**
	 * Defaults to true when TelephonyManager is unavailable; only PHONE_TYPE_NONE turns it false.
	 */
	private boolean hasPhoneService() {
	    boolean hasService = true;
	    TelephonyManager phoneService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    if (phoneService != null) {
	        hasService = phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	    }
	    return hasService;
	}

	/**
	 * Needs mounted external storage, a valid position and an item that is not a live stream. A
	 * ringtone also needs a phone radio. It then starts SetRingtoneService with the item, the
	 * playlist folder and the RingtoneManager type. Each failure shows its own toast.
	 */
	private void setAsSound(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					}
					else {
						boolean allowSetRingtone = true;
						if (! hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
							allowSetRingtone = false;
						}
						if (allowSetRingtone) {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.melsano.blackpink.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("com.melsano.blackpink.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.melsano.blackpink.SetRingtoneService.RINGTONE_TYPE", type);
							startService(setRingtoneIntent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();							
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used in this class; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String which = "";
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				which = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				which = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				which = getString(R.string.alarm_sound);
				break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
		}
		return which;
	}

	/**
	 * Formats the title with album, artist and year in parentheses, then appends the uri when
	 * there is a share URL. Title T, album A, no artist, year Y gives T (A, Y); only artist R
	 * gives T (R). An empty title uses the uri alone. The result is wrapped in the listening_to
	 * format.
	 */
	private String describeItem(AudioItem item) {
		String text = "";
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String albumName = item.album;
				String artistName = item.artist;
				String year = item.year;
				boolean haveAlbumName = false;
	            if (albumName != null) {
	            	if (albumName.length() > 0) {
	            		haveAlbumName = true;
	            	}
	            }
				boolean haveArtistName = false;
	            if (artistName != null) {
	            	if (artistName.length() > 0) {
	            		haveArtistName = true;
	            	}
	            }
				boolean haveYear = false;
	            if (year != null) {
	            	if (year.length() > 0) {
	            		haveYear = true;
	            	}
	            }
	            if (haveAlbumName || haveArtistName || haveYear) {
	        		text += " (";
	        		if (haveAlbumName) {
	        			text += albumName;
	    				if (haveArtistName) {
	        				text += ", " + artistName;
	    				}
	    				if (haveYear) {
	    					text += ", " + year;
	    				}
	        		}
	        		else if (haveArtistName) {
	        			text += artistName;
	    				if (haveYear) {
	    					text += ", " + year;
	    				}
	        		}
	        		else if (haveYear) {
        				text += year;
	        		}
	        		text += ")";
	            }
	            if (item.hasShareUrl()) {
	            	if (text.length() > 0) {
	            		text += " ";
	            	}
	    			text += item.uri;
	            }
			}
			else {
				text = "";
				if (item.uri != null && item.uri.length() > 0) {
	    			text = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, text);
	}

	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		// Play hands our playlist to the service and starts the playlist's current index, or 0
		// without a playlist, with player type 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.melsano.blackpink.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
	            playIntent.putExtra("com.melsano.blackpink.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				String MY_AUDIO_EVENT = getAudioEventName();
				String libraryClassName = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev) {
			// When the service is playing our playlist, prev and next go through the service.
			// Otherwise only the local current index moves and the list redraws, without starting
			// playback.
			if (playlist != null && isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (playlist != null && isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes and shows a toast; repeat cycles
			// OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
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
			}
		}
	}

	/**
	 * If the menu item does not exist yet, only progressWhenReady is set; onCreateOptionsMenu
	 * starts the animation when the menu is built.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * With our playlist in the service, it enables the seek bar, sets its maximum to the service
	 * duration and fills both time labels, using 0:00 wherever the service reports -1. With
	 * another playlist or no service, everything resets to the idle state. Without a seek bar in
	 * the layout nothing is updated.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			boolean isCurrent = audioService != null && isPlayingThisPlaylist();
			if (isCurrent) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when no view is cached, no status is set, or the
					// status shows the no-track text, so an error message written by the receiver
					// stays on screen.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
		
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormat.format(totalTime));
					}
					else {
						setTotalTime("0:00");
					}
		
					if (audioService.isPlaying() == true) {
						// While playing, progressRunnable refreshes the position after 1000 ms and
						// keeps rescheduling itself until playback stops.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// Only changes made by the user seek, and only on our playlist; the time label
				// follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (audioService != null && fromUser) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormat.format(progress));
						}
					}
					public void onStartTrackingTouch(SeekBar seekBar) {}
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});
				setPlayPauseVisible(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayPauseVisible(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				hideTimeBlink();
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
	                adapter.notifyDataSetChanged();
	            }
			}	
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.melsano.blackpink.Audio391120.PlaylistManager.action.LOAD", null, this, Audio391120_PlaylistManager.class);
		loadIntent.putExtra("com.melsano.blackpink.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		loadIntent.putExtra("com.melsano.blackpink.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);			
	}

	private CacheUpdateTask cacheTask;

	/**
	 * Starts a CacheUpdateTask over the playlist, in place of one that is still running.
	 */
	private void startCacheUpdate() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		cacheTask = new CacheUpdateTask();
		cacheTask.owner = this;
		cacheTask.execute();
	}

	/**
	 * A raw AsyncTask whose owner must be set before execute. doInBackground reads the owner's
	 * fields from the worker thread and returns a Boolean that tells onPostExecute whether to
	 * redraw the list.
	 */
	final class CacheUpdateTask extends AsyncTask {

	    Audio391120 owner;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean dataSetChanged = false;
			// Nothing is checked until both the playlist and the cache service exist; the result
			// is then false.
			if (owner.playlist != null && owner.audioCacheService != null) {
	            boolean isCacheEnabled = CachePrefs.isFileCachingEnabled();
	            boolean isAutoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

	            if (owner.audioService != null) {
	            	Playlist servicePlaylist = owner.audioService.getPlaylist();
	            	boolean isCurrentPlaylist = owner.playlist.matches(servicePlaylist);
	            	// When the service is on another playlist, each item is compared against
	            	// AudioItem.empty(), so none of them counts as the current track.
	            	AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = owner.playlist.size();
	            	for (int ix = 0; ix < itemCount && ! isCancelled(); ix++) {
	                	AudioItem playlistItem = owner.playlist.getItem(ix);
	            		if (playlistItem != null) {
		                	String itemUri = playlistItem.uri;
			        		boolean isPlayingOrCurrent = playlistItem.isSameTrack(currentItem);
		        			if (owner.audioCacheService.isTracked(itemUri)) {
		                		CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
	            				// The file flag is cleared when caching is off, the file name is
	            				// empty or the file no longer exists on disk.
	            				if (cacheItem.hasFile) {
		                    		boolean useFile = false;
		                    		if (isCacheEnabled) {
		                    			if (owner.audioCacheService != null) {
		                    				if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
			                            		String cacheItemPath = owner.audioCacheService.getFilePath(cacheItem.fileName);
			                            		File cacheItemFile = new File(cacheItemPath);
			                            		useFile = cacheItemFile.exists();
		                    				}
		                    			}
		                    		}
		                    		if (! useFile) {
					    				owner.audioCacheService.setFileFlag(itemUri, false);
					    				dataSetChanged = true;
		    		                }
	            				}
	            				else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
		                    		boolean fileExists = false;
		                    		if (isCacheEnabled) {
		                    			if (owner.audioCacheService != null) {
		                    				if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
				                            	String cacheItemPath = owner.audioCacheService.getFilePath(cacheItem.fileName);
			                            		File cacheItemFile = new File(cacheItemPath);
			                            		fileExists = cacheItemFile.exists();
		                    				}
		                    			}
		                    		}
		                    		if (fileExists) {
					    				owner.audioCacheService.setFileFlag(itemUri, true);
		    		                }
		    		                else {
					    				owner.audioCacheService.setFileStatus(itemUri, CacheItem.Status.NONE);
		    		                }
				    				dataSetChanged = true;
	            				}
	            				CacheItem.Status state = cacheItem.status;
	                            // With auto-download on, queued downloadable non-stream items are
	                            // handed to downloadFile.
	                            if (isAutoDownloadEnabled && state == CacheItem.Status.QUEUED) {
	                            	if (playlistItem.isDownloadable() && ! playlistItem.type.isLiveStream()) {
					    				owner.audioCacheService.downloadFile(playlistItem.uri);
	    		                    }
	                            }
		            			else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
		            				if (! isCurrentPlaylist || ! isPlayingOrCurrent) {
						    			owner.audioCacheService.setFileStatus(itemUri, CacheItem.Status.STOPPED);
						    			dataSetChanged = true;
		    		                }
		            			}
		                	}
	            			// Outside the tracked check: the current track gets STREAMING or
	            			// PLAYING while playing, or PAUSED while paused, even if the cache was
	            			// not tracking it.
	            			if (isCurrentPlaylist) {
	            		    	if (isPlayingOrCurrent) {
		    		        		if (owner.audioService.isPlaying()) {
			    		        		if (owner.audioService.isStreaming() == true) {
						    				owner.audioCacheService.setFileStatus(itemUri, CacheItem.Status.STREAMING);
			    		            		dataSetChanged = true;
					        			}
					        			else {
						    				owner.audioCacheService.setFileStatus(itemUri, CacheItem.Status.PLAYING);
					        				dataSetChanged = true;
					        			}    		        			
			    		        	}
		    		        		else if (owner.audioService.isPaused()) {
						    			owner.audioCacheService.setFileStatus(itemUri, CacheItem.Status.PAUSED);
		    		        			dataSetChanged = true;
		    		        		}
	            		    	}	            				
	                		}
	            		}
	                }
	            }
	            else {
					// Without a service, only the file-versus-flag check runs; the playback
					// statuses are left as they are.
					int itemCount = owner.playlist.size();
	            	for (int ix = 0; ix < itemCount && ! isCancelled(); ix++) {
	                	AudioItem playlistItem = owner.playlist.getItem(ix);
	            		if (playlistItem != null) {
		                	String itemUri = playlistItem.uri;
		        			if (owner.audioCacheService.isTracked(itemUri)) {
		                		CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
	            				if (cacheItem.hasFile) {
		                    		boolean useFile = false;
		                    		if (isCacheEnabled) {
		                    			if (owner.audioCacheService != null) {
		                    				if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
			                            		String cacheItemPath = owner.audioCacheService.getFilePath(cacheItem.fileName);
			                            		File cacheItemFile = new File(cacheItemPath);
			                            		useFile = cacheItemFile.exists();
		                    				}
		                    			}
		                    		}
		                    		if (! useFile) {
					    				owner.audioCacheService.setFileFlag(itemUri, false);
					    				dataSetChanged = true;
		    		                }
	            				}
	            				else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
		                    		boolean fileExists = false;
		                    		if (isCacheEnabled) {
		                    			if (owner.audioCacheService != null) {
		                    				if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
				                            	String cacheItemPath = owner.audioCacheService.getFilePath(cacheItem.fileName);
			                            		File cacheItemFile = new File(cacheItemPath);
			                            		fileExists = cacheItemFile.exists();
		                    				}
		                    			}
		                    		}
		                    		if (fileExists) {
					    				owner.audioCacheService.setFileFlag(itemUri, true);
		    		                }
		    		                else {
					    				owner.audioCacheService.setFileStatus(itemUri, CacheItem.Status.NONE);
		    		                }
				    				dataSetChanged = true;
	            				}
		                	}
	            		}
	                }
	            }
			}
			else if (owner.playlist != null) {
	            AudioCacheService cacheService = owner.audioCacheService;
			}
			return dataSetChanged;
        }

	    @Override
	    protected void onPostExecute(Object result) {
	        Boolean dataSetChanged = (Boolean) result;
	        // A cancelled task never redraws the list, even if it changed entries before it was
	        // cancelled.
	        if (!isCancelled() && dataSetChanged) {
	        	if (owner.recyclerView != null) {
		        	RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
		        	if (adapter != null) {
		        		adapter.notifyDataSetChanged();
		        	}
	        	}
	        }
	    }
	}
	
	/**
	 * The manager's current playlist is set before the SAVE request starts, and the file name
	 * matches the one used for loading.
	 */
	private void savePlaylistFile() {
		Intent saveIntent = new Intent("com.melsano.blackpink.Audio391120.PlaylistManager.action.SAVE", null, this, Audio391120_PlaylistManager.class);
        saveIntent.putExtra("com.melsano.blackpink.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio391120_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);			
	}

	/**
	 * The pause button shows only while the service is playing our playlist. For example,
	 * isPlaying true with the service on another playlist still shows the play button.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {
		int updateState = 0;		
		if (isPlaying && isPlayingThisPlaylist()) {
			updateState = ICON_PLAYING;
		}
		else {
			updateState = ICON_PAUSED;
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (updateState == ICON_PLAYING) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (updateState != ICON_PAUSED) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void applyShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE only changes the tint to primaryColor; the other cases also reset the
            // drawable and use secondaryColor.
            switch(mode) {
                case SEQUENTIAL:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            		break;
                case SHUFFLE:
					imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            		break;
                default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            		break;
            }
        }
    }

	private void applyRepeatIcon(Playlist.RepeatMode mode) 	{
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS keeps the normal drawable
			// and ends up tinted with primaryColor after the second setColorFilter call.
			switch(mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:			
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
    }

	/**
	 * Empty or null text shows nothing; otherwise the single reused toast gets the new text.
	 */
	private void showToast(String feedback) {
		if (feedback != null && feedback.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); 
			}
			if (toast != null) {
				toast.setText(feedback);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up once and cached; a layout without it just drops the text.
	 */
	private void setTotalTime(String totalTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(currentTime);
		}
	}

	/**
	 * Each run flips the current-time label between visible and invisible. It starts when playback
	 * pauses and stops in hideTimeBlink, which also makes the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable() {
			public void run() {
				if (timeCurrentView != null) {
					if (blinkVisible) {
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					else {
						timeCurrentView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = ! blinkVisible;
				}
			}
		});

	private void setTrackTitle(String trackTitle) {
		// statusText is updated even when the view is missing, so the saved state and later
		// comparisons still see the intended title.
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void hideTimeBlink() {
		if (blinker != null) {
			// Only stops the blinker once the time view has been found, so the label is never left
			// invisible.
			if (timeCurrentView != null) {
				blinker.stop();
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}	
	}

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there.
	 */
	private final Handler mainHandler = new Handler();

    private int displayRotation = -1;
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (! "com.melsano.blackpink.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.melsano.blackpink.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist replaces ours, is
	 * connected to the service when related, shown, and checked against the cache; a missing file
	 * triggers an expansion, and errors stop the animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist newPlaylist;

            String action = intent.getAction();

            // Computed before the playlist is replaced: true when the service has no playlist or
            // its playlist matches the old one. It later forces the service onto the new list.
            boolean manualSwitch = audioService == null ? false : audioService.getPlaylist() == null ? true :
                audioService.getPlaylist().matches(playlist);

            // The modes are read before the swap and copied onto the new playlist, so the user's
            // shuffle and repeat choices survive a reload.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode playlistMode = getPlaylistMode();

            if ("com.melsano.blackpink.Audio391120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                newPlaylist = Audio391120_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playlistMode;

                    if (audioService != null) {
                        if (playlist != null) {
                            // stays false when the service is busy with an unrelated playlist
                            boolean attachToService = true;
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.verifyState();
                                // When the service holds a different but matching playlist, the
                                // new list's current index is found. The service's own index is
                                // used if it still points at its current item; otherwise the item
                                // is looked up by identity, then by uri. For example, a service
                                // item at index 5 of the new list sets index 5.
                                if (! servicePlaylist.sameAs(playlist)) {
                                    if (servicePlaylist.matches(newPlaylist)) {
                                        int trackIndex = servicePlaylist.getCurrentIndex();
                                        if (trackIndex == TRACK_INDEX_NONE || ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                            AudioItem serviceItem = audioService.getCurrentItem();
                                            if (serviceItem != null) {
                                                trackIndex = newPlaylist.indexOf(serviceItem);
                                                if (trackIndex == TRACK_INDEX_NONE) {
                                                    trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                                                }
                                            }
                                            else {
                                                trackIndex = TRACK_INDEX_NONE;
                                            }
                                        }
                                        if (newPlaylist.isValidIndex(trackIndex)) {
                                            newPlaylist.setCurrentIndex(trackIndex);
                                        }
                                    }
                                    else {
                                        // A service busy with an unrelated playlist keeps it; the
                                        // new list is shown without being handed over.
                                        attachToService = false;
                                    }
                                }
                                if (attachToService) {
                                    // The new playlist takes on the service's state, so the rows
                                    // show playing or paused correctly.
                                    newPlaylist.playerState = audioService.getState();
                                }
                            }
                            if (attachToService) {
                                audioService.setPlaylist(newPlaylist);
                                audioService.startPosition = 0;
                            }
                        }
                    }

                    refreshAdapter();

                    applyShuffleIcon(getPlaylistMode());
                    applyRepeatIcon(getRepeatMode());

                    // Only the load path saves here; the expand request already asked the manager
                    // to save after expanding.
                    savePlaylistFile();

                    if (manualSwitch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                    startCacheUpdate();
                }

                return;
            }
            else if ("com.melsano.blackpink.Audio391120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is built again by expansion.
                expandPlaylist();
                return;
            }
            else if ("com.melsano.blackpink.Audio391120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                newPlaylist = Audio391120_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = playlistMode;

                    if (audioService != null) {
                        if (playlist != null) {
                            // stays false when the service is busy with an unrelated playlist
                            boolean attachToService = true;
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist != null) {
                                Playlist.verifyState();
                                if (! servicePlaylist.sameAs(playlist)) {
                                    if (servicePlaylist.matches(newPlaylist)) {
                                        int trackIndex = servicePlaylist.getCurrentIndex();
                                        if (trackIndex == TRACK_INDEX_NONE || ! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                            AudioItem serviceItem = audioService.getCurrentItem();
                                            if (serviceItem != null) {
                                                trackIndex = newPlaylist.indexOf(serviceItem);
                                                if (trackIndex == TRACK_INDEX_NONE) {
                                                    trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                                                }
                                            }
                                            else {
                                                trackIndex = TRACK_INDEX_NONE;
                                            }
                                        }
                                        if (newPlaylist.isValidIndex(trackIndex)) {
                                            newPlaylist.setCurrentIndex(trackIndex);
                                        }
                                    }
                                    else {
                                        attachToService = false;
                                    }
                                }
                                if (attachToService) {
                                    newPlaylist.playerState = audioService.getState();
                                }
                            }
                            if (attachToService) {
                                audioService.setPlaylist(newPlaylist);
                                audioService.startPosition = 0;
                            }
                        }
                    }

                    refreshAdapter();

                    applyShuffleIcon(getPlaylistMode());
                    applyRepeatIcon(getRepeatMode());

                    if (manualSwitch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    startCacheUpdate();
                }
                // Reached even when no playlist came back, so the animation always ends after an
                // expansion result.
                stopRefreshAnimation();
                return;
            }
            else if ("com.melsano.blackpink.Audio391120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            else if ("com.melsano.blackpink.Audio391120.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.melsano.blackpink.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name outside PlaylistStatus; only
                    // ERROR_EXPANDING affects the UI.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch(errorStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so a second player screen does not
            // overwrite these controls.
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.melsano.blackpink.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.melsano.blackpink.extra.STATE");
                intent.getIntExtra("com.melsano.blackpink.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or unknown.
                switch(AudioService.State.valueOf(state)) {
                    case Stopped:
                        // Stopped: position and times reset, the play button shows, and the
                        // blinking stops. The title is cleared unless it already shows the
                        // no-track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayPauseVisible(false);
                        hideTimeBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing shows the new track's text and the pause button at once, before
                    // playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        hideTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        hideTimeBlink();
                        break;
                }
                // Every state change redraws the rows, so each row shows the current playing
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else if ("com.melsano.blackpink.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped until updatePlayerUi has found the seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.melsano.blackpink.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
                return;
            }
            else if ("com.melsano.blackpink.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.melsano.blackpink.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While stopped, new text is blanked if
                // the title currently shows something else.
                if (text != null && text.length() != 0) {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            else if ("com.melsano.blackpink.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.melsano.blackpink.broadcast.ERROR".equals(action)) {
                // Errors are written into the title line and stay there until a later update
                // replaces them.
                String errorMessage = intent.getStringExtra("com.melsano.blackpink.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any cache broadcast starts a new background sync, which replaces one that is still
			// running.
			startCacheUpdate();
			// The rows show the new cache state at once; the update refreshes them again when it
			// changes anything.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service is playing. A position of -1 is passed
	 * straight to the seek bar, with 0:00 shown as the time.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * Each receiver field is null while its receiver is not registered; onStart and onStop rely on
	 * this to register and unregister exactly once.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
}
