/*
 * Runs an audio playlist screen: it builds or loads a playlist, lists it in a RecyclerView, and
 * drives a bound AudioService by starting it with play, pause, stop, next and previous action
 * intents. onStart binds the playback and cache services and registers four local broadcast
 * receivers, and onStop releases them again, so service callbacks and broadcasts reach the
 * activity only between those two calls. Loading, expanding and saving of the playlist go through
 * a separate playlist manager service, whose broadcasts replace currentPlaylist and pass it on to
 * the player. Per-track menu actions set ringtones after a settings and storage permission chain,
 * share text, manage cached downloads or open a track info dialog filled by background load tasks.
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
 * Serves as the click listener of every music control button and as the adapter's track click and
 * track menu listener, which is why refreshPlaylistAdapter hands this activity to PlaylistAdapter
 * three times.
 */
public class Audio391119
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
  private static boolean enabled = true;


  /* Shared Data and Properties */

  private static AndromoActivity.ParentNavigator
          parentNavigator = new AndromoActivity.ParentNavigator();


  /* Path Configuration */

  @Override
  protected boolean isParentReachable()
  {
    // The navigator is static, so a single instance is shared by every instance of this activity;
    // the string argument is passed through unchanged.
    return parentNavigator.isParentReachable( this, "material" );
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // Reads the parent class names from a string array resource on every call; nothing is cached
    // here.
    return getResources().getStringArray( R.array.activity_000_classes );
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    // Fixed type label for analytics; getEventName builds its event name from the same word in
    // lower case.
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString( R.string.Audio391119_activity_title );
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }


  /* Activity Creation and Disposal */

  @Override
  protected void setContentView() { setContentView( R.layout.audio_main ); }

  @Override
  public void onCreate( Bundle savedInstanceState )
  {
    super.onCreate( savedInstanceState );

    // Initialize broadcast manager
    broadcastManager = LocalBroadcastManager.getInstance( this );

    // Set the toolbar title
    setToolbarTitle( R.string.Audio391119_activity_title );

    // Initialize controls
    ViewStub musicControls =
            (ViewStub) findViewById( R.id.music_controls );

    if( musicControls != null )
    {
      // The stub is replaced by the music_controls layout; an inflated id of -1, which is
      // View.NO_ID, lets the inflated root keep the id from its own layout.
      musicControls.setLayoutResource( R.layout.music_controls );
      musicControls.setInflatedId( -1 );
      // When inflation gives no view, the stub is hidden so it takes no space on the screen.
      if( musicControls.inflate() == null )
        musicControls.setVisibility( View.GONE );
    }

    // Play and pause are looked up lazily and kept in fields, and updatePlayButtons repeats the
    // same lazy lookup, so a layout without either button only skips those steps.
    if( playButton == null )
      playButton = (ImageButton) findViewById( R.id.play );
    if( playButton != null )
      playButton.setOnClickListener( this );
    if( pauseButton == null )
      pauseButton = (ImageButton) findViewById( R.id.pause );
    if( pauseButton != null )
      pauseButton.setOnClickListener( this );

    // Previous, next, shuffle and repeat buttons are only wired to onClick and not kept;
    // applyColors and the indicator methods find them again by id whenever they change them.
    ImageButton prevButton =
            (ImageButton) findViewById( R.id.prev );
    if( prevButton != null )
      prevButton.setOnClickListener( this );
    ImageButton nextButton =
            (ImageButton) findViewById( R.id.next );
    if( nextButton != null )
      nextButton.setOnClickListener( this );
    ImageButton shuffleButton =
            (ImageButton) findViewById( R.id.indicator_shuffle );
    if( shuffleButton != null )
      shuffleButton.setOnClickListener( this );
    ImageButton repeatButton =
            (ImageButton) findViewById( R.id.indicator_repeat );
    if( repeatButton != null )
      repeatButton.setOnClickListener( this );

    // recyclerView is not null-checked here, so the audio_main layout must contain a view with the
    // recycler id; later methods such as playTrack also call it directly.
    recyclerView =
            (RecyclerView)
                    findViewById( R.id.recycler );
    // setHasFixedSize(true) lets the RecyclerView skip re-measuring itself when adapter contents
    // change, since its own size does not depend on them.
    recyclerView.setHasFixedSize( true );

    layoutManager = new LinearLayoutManager( this );
    recyclerView.setLayoutManager( layoutManager );

    // The index stays -1 until the first create and is then filled once with the default source
    // id, which the share code uses for its fallback text.
    if( themeColorIndex == -1 )
      themeColorIndex = ShareUtils.getDefaultSourceId( this );

    // Restore and handle state
    boolean gettingTrackInfo = false;
    // After recreation, state from onSaveInstanceState is read back under the same keys; any key
    // change must be made in both methods.
    if( savedInstanceState != null )
    {
      // gettingTrackInfo becomes true when the info dialog was open or a fetch was in progress; it
      // later makes the playlist load request pass a max age of 0 instead of one day.
      showingTrackInfo = savedInstanceState.getBoolean(
              "ShowingTrackInfo" );
      gettingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString(
              "LastBad7Html" );

      // A non-null pendingItem means the getting-track-info dialog was up; Android's managed
      // dialog restore calls onPrepareDialog, which starts the load again for this item.
      pendingItem = (AudioItem) savedInstanceState.getParcelable(
              "GettingTrackInfo" );
      if( pendingItem != null )
        gettingTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString(
              "TrackInfoTitle" );
      trackInfoAlbum = savedInstanceState.getString(
              "TrackInfoAlbum" );
      trackInfoArtist = savedInstanceState.getString(
              "TrackInfoArtist" );
      trackInfoYear = savedInstanceState.getString(
              "TrackInfoYear" );
      trackInfoShoutcast = savedInstanceState.getString(
              "TrackInfoShoutcast" );
      trackInfoDescription = savedInstanceState.getString(
              "TrackInfoDescription" );
      trackInfoScrollY = savedInstanceState.getInt(
              "TrackInfoScrollY", 0 );

      // setTrackTitle both stores statusText and writes the title view, so the restored text shows
      // again before the service reconnects.
      statusText = savedInstanceState.getString(
              "StatusText" );
      if( statusText != null )
        setTrackTitle( statusText );

      // progressPending and refreshPending govern the refresh menu item that onCreateOptionsMenu
      // builds later; playlistExpandable decides whether onStop and onRestart go through the
      // playlist manager.
      progressPending = savedInstanceState.getBoolean(
              "StartProgressWhenActionReady" );
      refreshPending = savedInstanceState.getBoolean(
              "NeedRefreshAction" );
      playlistExpandable = savedInstanceState.getBoolean(
              "PlaylistIsExpandable" );
    }

    // Support autoplay if activity created by notification intent
    Intent intent = getIntent();
    // AutoPlayTrack is -1 unless the intent names a track; a value of 0 or more is played once
    // both the playlist and the service are ready, in refreshPlaylistAdapter or
    // onServiceConnected.
    if( intent != null )
    {
      autoPlayTrack = intent.getIntExtra(
              "AutoPlayTrack", -1 );
      intent.getBooleanExtra(
              "fromNotification", false );
    }
    autoPlayPending = false;
    // When the manager is idle, this activity starts the playlist itself: an expandable playlist
    // is loaded from its saved JSON file, a fixed one is built at once from the resource arrays.
    if( !Audio391119_PlaylistManager.isLoadingOrExpanding( this ) )
    {
      playlistExpandable = Playlist.isExpandable( this,
              R.array.Audio391119_track_types,
              R.array.Audio391119_track_files );

      if( playlistExpandable )
      {
        // refreshPending keeps the refresh item in the options menu for expandable playlists.
        refreshPending = true;
        // Example: 24 × 60 × 60 × 1000 = 86,400,000 ms, so on a normal start a saved playlist up
        // to one day old is asked for; while a track info dialog or fetch is being restored, the
        // age passed is 0.
        long maxPlaylistAge = 0L;
        if( !showingTrackInfo && !gettingTrackInfo )
          maxPlaylistAge = 24L * 60L * 60L * 1000L;
        requestPlaylistLoad( maxPlaylistAge );
      }
      else
      {
        // Files, titles, descriptions and types come from four parallel resource arrays; the modes
        // come from the stored preferences, so the playlist opens with the last shuffle and repeat
        // choice.
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander( this );
        expander.path = "Audio391119/playlist_841266_750743_391119";
        Playlist.PlaylistExpander tracks = expander.addTracks( this,
                R.array.Audio391119_track_files,
                R.array.Audio391119_track_titles,
                R.array.Audio391119_track_descriptions,
                R.array.Audio391119_track_types );
        tracks.updateMode = Playlist.UpdateMode.AUTOMATIC;
        tracks.playMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.ownerClassName = getClass().getName();

        // refreshPlaylistAdapter needs recyclerView, which was set above, and can autoplay only if
        // audioService is already bound, which on a first create it is not.
        currentPlaylist = tracks.build();
        refreshPlaylistAdapter();
      }
    }
    else // is loading or expanding
    {
      // On a fresh create while the manager is busy, expandability is worked out again; after
      // recreation the bundle values read above are kept.
      if( savedInstanceState == null )
      {
        playlistExpandable = Playlist.isExpandable( this,
                R.array.Audio391119_track_types,
                R.array.Audio391119_track_files );
        refreshPending = playlistExpandable;
      }
      // If the manager is expanding, showRefreshIcon either expands the menu action view at once
      // or, before the menu exists, sets progressPending so onCreateOptionsMenu shows it later.
      if( Audio391119_PlaylistManager.isExpanding( this ) )
        showRefreshIcon();
    }

    // Set the volume controls to music
    setVolumeControlStream( AudioManager.STREAM_MUSIC );

    AdManager.loadBanner( this, (LinearLayout)
            findViewById( R.id.contentAdLayout ) );

    WindowManager wm = (WindowManager)
            getSystemService( Context.WINDOW_SERVICE );

    // The rotation of the default display is recorded once per create; if the display is null,
    // displayRotation keeps -1.
    Display display = wm.getDefaultDisplay();
    if( display != null )
      displayRotation = display.getRotation();

    // Initial color configuration using theme (pre toolbar tint)
    applyColors( -1 );
  }

  private void applyColors( int color )
  {
    // -1 asks for the toolbar theme's text color; any other value becomes the primary color as
    // given. As an ARGB int, -1 is opaque white, so a white color passed in is taken as the
    // request for the theme color.
    if( color == -1 )
    {
      // Find toolbar theme resource ID
      int toolbarThemeResId =
              ThemeUtils.getThemeResId( this,
                      R.attr.toolbar_theme );

      // Apply toolbar color
      if( toolbarThemeResId != 0 )
      {
        // With no toolbar theme attribute (id 0), primaryColor keeps its previous value, which on
        // the first call is the field's initial value.
        primaryColor = ThemeUtils.getTextColor(
                ThemeUtils.wrapTheme(
                        this, toolbarThemeResId ) );
      }
    }
    else
      primaryColor = color;

    // Default toolbar color if unable to find
    secondaryColor = primaryColor;

    // Find toolbar theme resource ID
    int toolbarThemeResId = ThemeUtils.getThemeResId(
            this, R.attr.toolbar_theme );

    // Apply toolbar color
    if( toolbarThemeResId != 0 )
    {
      secondaryColor = ThemeUtils.getSecondaryColor(
              ThemeUtils.wrapTheme( this,
                      toolbarThemeResId ), primaryColor );
    }

    // Play, pause, previous, next and the title and time texts get primaryColor; the shuffle and
    // repeat indicators get secondaryColor, matching their off state in the indicator methods.
    // SRC_IN paints the color over the icon's opaque pixels only.
    ImageView v;
    v = (ImageView) this.findViewById( R.id.play );
    if( v != null )
      v.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
    v = (ImageView) this.findViewById( R.id.pause );
    if( v != null )
      v.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
    TextView t = (TextView)
            this.findViewById( R.id.track_title );
    if( t != null )
      t.setTextColor( primaryColor );
    t = (TextView)
            this.findViewById( R.id.time_current );
    if( t != null )
      t.setTextColor( primaryColor );
    v = (ImageView) this.findViewById( R.id.prev );
    if( v != null )
      v.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
    v = (ImageView) this.findViewById( R.id.next );
    if( v != null )
      v.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
    v = (ImageView) this.findViewById( R.id.indicator_shuffle );
    if( v != null )
      v.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
    v = (ImageView) this.findViewById( R.id.indicator_repeat );
    if( v != null )
      v.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
    t = (TextView)
            this.findViewById( R.id.time_total );
    if( t != null )
      t.setTextColor( primaryColor );
  }

  @Override
  protected void onToolbarSwatchReady(
          int backgroundColor, int swatchTextColor )
  {
    // -1 means no background color came with the swatch; the music controls then keep their
    // background and only the foreground colors change.
    if( backgroundColor != -1 )
    {
      toolbarColor = backgroundColor;

      // The container is looked up by the stub's id; the cast needs the inflated music_controls
      // root to be a LinearLayout carrying that id.
      LinearLayout musicContainer =
              (LinearLayout)
                      findViewById( R.id.music_controls );
      if( musicContainer != null )
        musicContainer.setBackgroundColor( toolbarColor );
    }
    // A swatchTextColor of -1 falls back to the theme color inside applyColors.
    applyColors( swatchTextColor );
  }

  private static String getEventName()
  {
    // Evaluates to "audio_event".
    return ("Audio".toLowerCase() + "_event");
  }

  @Override
  protected void onStart()
  {
    super.onStart();

    // The playback mode is read again on every start, so a change made while the activity was
    // stopped is picked up.
    playbackMode = PodcastPreferences.getPlaybackMode( this );

    // Both flags are checked so a second onStart before the connection callback does not bind
    // twice; serviceBinding records the request until onServiceConnected sets serviceBound.
    if( !serviceBound && !serviceBinding )
    {
      serviceBinding = true;
      // The START action and the player type extra travel in the bind intent; BIND_AUTO_CREATE
      // creates the service if it is not running.
      Intent intent = new Intent(
              "com.melsano.blackpink.audio.action.START",
              null, this, AudioService.class );
      intent.putExtra( "com.melsano.blackpink" +
                      ".extra.PLAYER_TYPE",
              0 );
      bindService( intent, serviceConnection, BIND_AUTO_CREATE );
    }

    // The cache service keeps the download state of the tracks.
    if( !cacheBound )
      cacheBound = bindService(
              new Intent( this, AudioCacheService.class ),
              cacheConnection, BIND_AUTO_CREATE );

    // Receivers are created and registered only while their field is null; onStop unregisters each
    // one and sets it back to null, so every start and stop pair registers each receiver once.
    if( audioReceiver == null )
    {
      IntentFilter filter = new IntentFilter(
              "com.melsano.blackpink.broadcast.STATE_CHANGED" );
      filter.addAction( "com.melsano.blackpink.broadcast.NOW_PLAYING_TEXT_CHANGED" );
      filter.addAction( "com.melsano.blackpink.broadcast.POSITION_CHANGED" );
      filter.addAction( "com.melsano.blackpink.broadcast.TRACK_CHANGED" );
      filter.addAction( "com.melsano.blackpink.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      audioReceiver = new AudioServiceReceiver();
      if( audioReceiver != null )
        broadcastManager.registerReceiver( audioReceiver, filter );
    }

    if( ringtoneReceiver == null )
    {
      IntentFilter filter = new IntentFilter(
              "com.melsano.blackpink.SetRingtoneService.RINGTONE_SET" );
      filter.addAction(
              "com.melsano.blackpink.SetRingtoneService.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      ringtoneReceiver = new SetRingtoneReceiver();
      if( ringtoneReceiver != null )
        broadcastManager.registerReceiver(
                ringtoneReceiver, filter );
    }

    // Playlist manager broadcasts: loaded, not loaded, saved, expanded and error;
    // PlaylistManagerReceiver acts on all of them except saved.
    if( playlistReceiver == null )
    {
      IntentFilter filter = new IntentFilter(
              "com.melsano.blackpink.Audio391119.PlaylistManager.broadcast.PLAYLIST_LOADED" );
      filter.addAction(
              "com.melsano.blackpink.Audio391119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
      filter.addAction(
              "com.melsano.blackpink.Audio391119.PlaylistManager.broadcast.PLAYLIST_SAVED" );
      filter.addAction(
              "com.melsano.blackpink.Audio391119.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
      filter.addAction(
              "com.melsano.blackpink.Audio391119.PlaylistManager.broadcast.ERROR" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      playlistReceiver = new PlaylistManagerReceiver();
      if( playlistReceiver != null )
        broadcastManager.registerReceiver( playlistReceiver, filter );
    }

    // Any cache broadcast restarts the cache sync, whatever its action.
    if( cacheReceiver == null )
    {
      IntentFilter filter = new IntentFilter(
              "com.melsano.blackpink.AudioCache.broadcast.STATUS_CHANGE" );
      filter.addAction(
              "com.melsano.blackpink.AudioCache.broadcast.DOWNLOADED" );
      filter.addAction(
              "com.melsano.blackpink.AudioCache.broadcast.DELETED" );
      filter.addAction(
              "com.melsano.blackpink.AudioCache.broadcast.LOADED" );
      filter.addCategory( Intent.CATEGORY_DEFAULT );
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver( cacheReceiver, filter );
    }

    // With audioService still null, as on a first start, this shows the no-track state;
    // onServiceConnected calls it again with the service present.
    updatePlayerState();
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Only expandable playlists are refreshed on return: an EXPANDED manager state triggers a new
    // expand, a SAVED state asks for the saved file if at most one day old, and any other state
    // leaves the playlist as it is.
    if( playlistExpandable )
    {
      AdManager.refresh();

      PlaylistStatus status =
              Audio391119_PlaylistManager.getState( this );
      if( status == PlaylistStatus.EXPANDED )
        expandPlaylist();
      else if( status == PlaylistStatus.SAVED )
        requestPlaylistLoad( 24L * 60L * 60L * 1000L );
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Saving here stores the list position and player state every time the activity leaves the
    // foreground, also when it is only partly hidden.
    savePlaybackState();

    // retainingInstance is set in onRetainCustomNonConfigurationInstance and cleared on each
    // pause.
    retainingInstance = false;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    // A delayed ad load places the banner in the same container that onCreate used.
    AdManager.loadBanner( this, (LinearLayout)
            findViewById( R.id.contentAdLayout ) );
  }

  @Override
  protected void onStop()
  {
    super.onStop();

    // The playlist is saved on stop only when it is expandable and the manager is neither saving
    // nor expanding already; a fixed playlist is rebuilt from resources on each create instead.
    if( playlistExpandable &&
            !Audio391119_PlaylistManager.isSavingOrExpanding( this ) )
      requestPlaylistSave();

    // The sync task is cancelled with interruption allowed; onServiceConnected of either service
    // starts a new one after the next bind.
    if( cacheSyncTask != null )
    {
      cacheSyncTask.cancel( true );
      cacheSyncTask = null;
    }

    // Both flags are cleared so the next onStart binds again. A bind still waiting for
    // onServiceConnected, or whose service disconnected, is released too.
    if( serviceBound || serviceBinding )
    {
      unbindService( serviceConnection );
      serviceBound = false;
      serviceBinding = false;
    }

    // cacheService itself is not cleared, only the flag; the next onStart binds again because
    // cacheBound is false.
    if( cacheBound )
    {
      unbindService( cacheConnection );
      cacheBound = false;
    }

    if( audioReceiver != null )
    {
      broadcastManager.unregisterReceiver( audioReceiver );
      audioReceiver = null;
    }

    if( ringtoneReceiver != null )
    {
      broadcastManager.unregisterReceiver( ringtoneReceiver );
      ringtoneReceiver = null;
    }

    if( playlistReceiver != null )
    {
      broadcastManager.unregisterReceiver( playlistReceiver );
      playlistReceiver = null;
    }

    if( cacheReceiver != null )
    {
      broadcastManager.unregisterReceiver( cacheReceiver );
      cacheReceiver = null;
    }

    // Clearing titleView and seekBar makes setTrackTitle and updatePlayerState look them up again
    // after the next start; hideRefreshIcon collapses the progress view and clears
    // progressPending.
    titleView = null;
    seekBar = null;
    hideRefreshIcon();
  }

  @Override
  protected void onDestroy()
  {
    // Any track info load still running is cancelled with interruption allowed, and the field is
    // cleared.
    if( loadTask != null )
    {
      loadTask.cancel( true );
      loadTask = null;
    }

    pendingItem = null;
    // audioService is dropped only here, not in onStop, so between a stop and the next connect it
    // may still refer to the earlier service object.
    audioService = null;

    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that the instance is being kept for a configuration change; onPause clears the mark
    // again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState( Bundle outState )
  {
    super.onSaveInstanceState( outState );

    // pendingItem is written only when set, so a missing key on restore means no fetch was in
    // progress.
    if( pendingItem != null )
      outState.putParcelable( "GettingTrackInfo", pendingItem );
    outState.putString( "LastBad7Html", lastBadHtml );
    outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
    // The scroll offset is read from the live dialog view only while it shows; otherwise no offset
    // is written and it restores as 0.
    if( showingTrackInfo && trackInfoView != null )
    {
      View scrollView = trackInfoView.findViewById( R.id.scrollview );
      if( scrollView != null )
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
      }
    }
    // The text fields are written even when null; getString then returns null on restore, and
    // onPrepareDialog treats null like an empty value.
    outState.putString( "TrackInfoTitle", trackInfoTitle );
    outState.putString( "TrackInfoAlbum", trackInfoAlbum );
    outState.putString( "TrackInfoArtist", trackInfoArtist );
    outState.putString( "TrackInfoYear", trackInfoYear );
    outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
    outState.putString( "TrackInfoDescription", trackInfoDescription );
    outState.putBoolean( "StartProgressWhenActionReady", progressPending );
    outState.putBoolean( "NeedRefreshAction", refreshPending );
    outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
    outState.putString( "StatusText", statusText );
  }

  @Override
  protected void onRestoreInstanceState( Bundle savedInstanceState )
  {
    super.onRestoreInstanceState( savedInstanceState );
  }


  /* Playlist Handling */

  private void expandPlaylist()
  {
    // The manager service receives the work as an intent; the playlist shell with path and modes
    // goes through the static setPlaylist before startService, so the service can read it when it
    // handles the intent.
    Intent intent = new Intent(
            "com.melsano.blackpink.Audio391119.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Audio391119_PlaylistManager.class );

    // Unlike onCreate, no tracks are added to the expander here; the resource ids of the four
    // track arrays are passed as extras instead.
    Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander( this );
    expander.path = "Audio391119/playlist_841266_750743_391119";
    expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
    expander.playMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio391119_PlaylistManager.setPlaylist( expander.build() );

    intent.putExtra(
            "com.melsano.blackpink" +
                    ".PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio391119_track_files );
    intent.putExtra(
            "com.melsano.blackpink" +
                    ".PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio391119_track_titles );
    intent.putExtra(
            "com.melsano.blackpink" +
                    ".PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio391119_track_descriptions );
    intent.putExtra(
            "com.melsano.blackpink" +
                    ".PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio391119_track_types );
    // The manager is told to save the result to the same JSON file that requestPlaylistLoad and
    // requestPlaylistSave name.
    intent.putExtra(
            "com.melsano.blackpink" +
                    ".PlaylistManager.extra.FILENAME",
            "Audio391119_playlist.json" );
    intent.putExtra(
            "com.melsano.blackpink" +
                    ".PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true );

    startService( intent );

    // The refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
    // PlaylistManagerReceiver, or until onStop hides it.
    showRefreshIcon();
  }

  private void refreshPlaylistAdapter()
  {
    // Nothing happens before onCreate has found the recycler view.
    if( recyclerView == null )
      return;

    // The first call creates the adapter with this activity as context and as both track
    // listeners; later calls only swap in the current playlist on the existing adapter.
    if( recyclerView.getAdapter() == null )
    {
      recyclerView.setAdapter(
              new PlaylistAdapter( this, this, this,
                      currentPlaylist,
                      R.layout.audio_list_row_audio391119 ) );
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)
              recyclerView.getAdapter();
      if( adapter != null )
        adapter.setPlaylist( currentPlaylist );
    }

    // getPreferences is this activity's own preferences file, unlike getPrefs; listIndex there
    // holds the first fully visible row saved by savePlaybackState, or 0 when never saved.
    SharedPreferences prefs = getPreferences( MODE_PRIVATE );
    if( prefs != null )
    {
      int listIndex = prefs.getInt( "listIndex", 0 );

      if( layoutManager != null )
        layoutManager.scrollToPosition( listIndex );
    }

    // Autoplay needs both the playlist and a bound service; otherwise the autoplay values stay for
    // onServiceConnected.
    if( currentPlaylist != null && audioService != null )
    {
      boolean isSamePlaylist;

      if( autoPlayTrack >= 0 )
      {
        isSamePlaylist = currentPlaylist.matches(
                audioService.getPlaylist() );
        // Autoplay starts when the service is stopped, or when it is paused on a different
        // playlist. A pause on the same playlist is left alone.
        if( audioService.isStopped() ||
                ((audioService.isPaused() && !isSamePlaylist)) )
          playTrack( autoPlayTrack );
        // autoPlayTrack is cleared whether or not playback started, so a notification's track is
        // tried only once.
        autoPlayTrack = -1;
      }
      else if( autoPlayPending )
      {
        isSamePlaylist = currentPlaylist.matches(
                audioService.getPlaylist() );
        if( audioService.isStopped() ||
                ((audioService.isPaused() && !isSamePlaylist)) )
          playTrack( 0 );
      }
      else
        return;
      // Reached only after one of the two autoplay branches ran; when neither applied, the method
      // returned above.
      autoPlayPending = false;
    }
  }

  @Override
  public final void onTrackClick( int position )
  {
    // Guard against invalid positions
    if( position < 0 )
      return;

    // A position of 0 or more goes to playTrack, which returns early when the adapter has no item
    // there or the service is not bound.
    playTrack( position );
    getEventName();
    getActivityTitleForAnalytics();
  }

  private void playTrack( int position )
  {
    // The activity's playlist selection moves even when the service is unbound, so the selection
    // changes even if nothing plays.
    if( currentPlaylist != null )
      currentPlaylist.setCurrentIndex( position );

    // The item is taken from the adapter, not the playlist, so the position must be valid as an
    // adapter position.
    PlaylistAdapter adapter = (PlaylistAdapter)
            recyclerView.getAdapter();

    AudioItem selectedItem = null;
    if( adapter != null )
      selectedItem = (AudioItem) adapter.getItem(
              position );
    if( selectedItem == null ||
            audioService == null )
      return;

    // The service gets the activity's playlist object before the play intent is sent, and
    // setPlaylistChanged(false) marks it as not changed.
    audioService.setPlaylist( currentPlaylist );
    // startPosition is reset and autoplay turned off. The TRACK_INDEX extra alone chooses the
    // track.
    audioService.startPosition = 0;
    audioService.setPlaylistChanged( false );
    Intent service = new Intent(
            audioService.getPlayAction(),
            null, this,
            audioService.getClass() );
    // TRACK_INDEX carries the position that the service is asked to play.
    service.putExtra(
            "com.melsano.blackpink.extra.TRACK_INDEX",
            position );

    startService( service );
    // titleView is cleared so the next setTrackTitle looks the view up again.
    titleView = null;
    // If the service was never bound or its connection dropped, the play intent also binds it, and
    // onServiceConnected then refreshes the controls; when already bound, updatePlayerState shows
    // the change at once.
    if( !serviceBound )
    {
      serviceBinding = true;
      bindService( service, serviceConnection,
              BIND_AUTO_CREATE );
    }
    else
    {
      // Report the selected item
      updatePlayerState();
    }
  }

  private SharedPreferences getPrefs()
  {
    // These named preferences hold REPEAT_MODE and PLAYLIST_MODE; any activity that opens the same
    // name shares the stored modes.
    return getSharedPreferences(
            "com.melsano.blackpink.AudioActivity",
            Context.MODE_PRIVATE );
  }

  private void setRepeatMode( Playlist.RepeatMode repeatMode,
                              String message )
  {
    // The new mode goes to the service, the activity's playlist and the indicator, and is then
    // stored with commit, which writes synchronously before returning.
    if( audioService != null )
      audioService.setRepeatMode( repeatMode );
    if( currentPlaylist != null )
      currentPlaylist.repeatMode = repeatMode;
    updateRepeatIndicator( repeatMode );

    SharedPreferences prefs = getPrefs();
    if( prefs != null )
    {
      SharedPreferences.Editor editor = prefs.edit();
      if( editor != null )
      {
        editor.putString(
                "REPEAT_MODE", repeatMode.name() );
        editor.commit();
      }
    }

    // Menu items pass null, so only the indicator buttons show a toast.
    if( message != null && message.length() > 0 )
      showToast( message );
  }

  private void setShuffleMode( Playlist.ShuffleMode shuffleMode,
                               String message )
  {
    // Choosing SHUFFLE shuffles the activity's playlist again on each call, even when it was
    // already in shuffle mode.
    if( currentPlaylist != null )
    {
      currentPlaylist.playMode = shuffleMode;
      if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
        currentPlaylist.shuffle();
    }

    Playlist servicePlaylist = audioService != null ?
            audioService.getPlaylist() : null;
    if( servicePlaylist != null )
    {
      servicePlaylist.playMode = shuffleMode;
      if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
      {
        // When the service holds a copy of currentPlaylist, as isCopyOf reports, its playlist is
        // not shuffled here; otherwise it is shuffled itself. With no currentPlaylist the service
        // playlist is always shuffled.
        boolean shuffleServicePlaylist =
                currentPlaylist != null ?
                        !servicePlaylist.isCopyOf( currentPlaylist ) :
                        true;
        if( shuffleServicePlaylist )
          servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator( shuffleMode );

    SharedPreferences prefs = getPrefs();
    if( prefs != null )
    {
      SharedPreferences.Editor editor = prefs.edit();
      if( editor != null )
      {
        editor.putString(
                "PLAYLIST_MODE", shuffleMode.name() );
        editor.commit();
      }
    }

    if( message != null && message.length() > 0 )
      showToast( message );
  }

  private Playlist.RepeatMode getRepeatMode()
  {
    // The stored name, OFF by default, is passed to valueOf, which throws IllegalArgumentException
    // for a name that is not a RepeatMode constant.
    Playlist.RepeatMode mode = null;

    SharedPreferences prefs = getPrefs();
    if( prefs != null )
    {
      String defaultValue = Playlist.RepeatMode.OFF.name();
      mode = Playlist.RepeatMode.valueOf( prefs.getString(
              "REPEAT_MODE", defaultValue ) );
    }

    // mode is null only when getPrefs gave no preferences; then the playlist's mode, the service's
    // mode or OFF is used, in that order.
    if( mode == null )
    {
      if( currentPlaylist != null )
        mode = currentPlaylist.repeatMode;
      else if( audioService != null )
        mode = audioService.getRepeatMode();
      else
        mode = Playlist.RepeatMode.OFF;
    }

    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode()
  {
    // Same lookup as getRepeatMode, under the key PLAYLIST_MODE with SEQUENTIAL as the default and
    // last fallback.
    Playlist.ShuffleMode mode = null;

    SharedPreferences prefs = getPrefs();
    if( prefs != null )
    {
      String defaultValue =
              Playlist.ShuffleMode.SEQUENTIAL.name();
      mode = Playlist.ShuffleMode.valueOf( prefs.getString(
              "PLAYLIST_MODE", defaultValue ) );
    }

    if( mode == null )
    {
      if( currentPlaylist != null )
        mode = currentPlaylist.playMode;
      else if( audioService != null )
        mode = audioService.getPlayMode();
      else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  private void savePlaybackState()
  {
    if( layoutManager == null )
      return;

    // This returns -1 when no row is fully visible, for example with an empty list; such a value
    // is stored as 0.
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if( listIndex == -1 )
      listIndex = 0;

    SharedPreferences prefs =
            getPreferences( MODE_PRIVATE );
    if( prefs == null )
      return;

    SharedPreferences.Editor editor = prefs.edit();
    if( editor != null )
    {
      editor.putInt( "listIndex", listIndex );

      // getCurrentIndex() may be -1 when no track is selected; the value is stored as it is.
      if( currentPlaylist != null )
      {
        // The player state is stored by its enum name and the current track by index, beside the
        // list position.
        editor.putString( "playerState",
                currentPlaylist.playerState.name() );
        editor.putInt( "currentTrack",
                currentPlaylist.getCurrentIndex() );
      }

      // commit writes synchronously on the main thread, so the values are on disk before onPause
      // returns.
      editor.commit();
    }
  }


  /* Options Menu */

  @Override
  public boolean onCreateOptionsMenu( Menu menu )
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(
            R.menu.audio_list_options_menu, menu );

    // With the share action enabled, the share item is always placed in the toolbar with its share
    // icon; otherwise it is removed from the menu.
    if( showShareAction )
    {
      MenuItem shareItem = menu.findItem(
              R.id.share );
      if( shareItem != null )
      {
        shareItem.setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS );

        if( shareItem != null )
        {
          shareItem.setShowAsAction(
                  MenuItem.SHOW_AS_ACTION_ALWAYS );
          shareItem.setIcon( R.drawable.ic_share_black_24dp );
        }
      }
    }
    else
    {
      menu.removeItem( R.id.share );
    }

    // The refresh item is kept only while refreshPending is set; refreshItem holds it so
    // showRefreshIcon can expand its action view later, and a deferred progress request is
    // honoured here.
    if( refreshPending )
    {
      refreshItem = menu.findItem(
              R.id.refresh );

      if( progressPending )
        showRefreshIcon();
    }
    else
    {
      // With no refresh item, showRefreshIcon can only set progressPending.
      refreshItem = null;
      menu.removeItem( R.id.refresh );
    }

    return super.onCreateOptionsMenu(
            inflater, menu, false );
  }

  @Override
  public boolean onPrepareOptionsMenu( Menu menu )
  {
    // The check marks are set from the stored modes every time the menu opens, so they follow
    // changes made with the indicator buttons.
    MenuItem shuffleMenu = menu.findItem(
            R.id.shuffle_mode );
    if( shuffleMenu != null )
    {
      SubMenu subMenu = shuffleMenu.getSubMenu();
      if( subMenu != null )
      {
        MenuItem item = null;
        // SEQUENTIAL checks the off item; any other mode checks the on item.
        if( getShuffleMode() ==
                Playlist.ShuffleMode.SEQUENTIAL )
          item = subMenu.findItem( R.id.shuffle_mode_off );
        else
          item = subMenu.findItem( R.id.shuffle_mode_on );
        if( item != null )
          item.setChecked( true );
      }
    }
    MenuItem repeatMenu = menu.findItem(
            R.id.repeat_mode );
    if( repeatMenu != null )
    {
      SubMenu subMenu = repeatMenu.getSubMenu();
      if( subMenu != null )
      {
        MenuItem item = null;
        // ALL_TRACKS and ONE_TRACK check their own items; OFF and any other value check the off
        // item.
        switch( getRepeatMode() )
        {
          case ALL_TRACKS:
            item = subMenu.findItem(
                    R.id.repeat_mode_all );
            break;
          case ONE_TRACK:
            item = subMenu.findItem(
                    R.id.repeat_mode_single );
            break;
          default:
            item = subMenu.findItem(
                    R.id.repeat_mode_off );
            break;
        }
        if( item != null )
          item.setChecked( true );
      }
    }

    return super.onPrepareOptionsMenu( menu );
  }

  @Override
  public boolean onOptionsItemSelected( MenuItem item )
  {
    // Items this switch handles set handled; the rest go to the base class.
    boolean handled = false;

    switch( item.getItemId() )
    {
      // This item only shows the no-current-track message.
      case R.id.goto_current_track:
      {
        Toast.makeText( this, R.string.no_current_track,
                Toast.LENGTH_LONG ).show();
        handled = true;
        break;
      }
      case R.id.refresh:
      {
        // The list position is saved before the playlist is expanded again, so
        // refreshPlaylistAdapter can scroll back to it when the expanded playlist arrives.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.stop:
      {
        // Stop reaches the service as an intent with its stop action; with no service, nothing is
        // sent but the item still counts as handled.
        if( audioService != null )
        {
          Intent service = new Intent(
                  audioService.getStopAction(),
                  null, this,
                  audioService.getClass() );
          startService( service );
        }
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
      {
        setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
        break;
      }
      case R.id.shuffle_mode_on:
      {
        setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
        break;
      }
      case R.id.repeat_mode_all:
      {
        // Repeat items need a playlist; without one they are left to the base class.
        if( currentPlaylist != null )
        {
          setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_off:
      {
        if( currentPlaylist != null )
        {
          setRepeatMode( Playlist.RepeatMode.OFF, null );
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single:
      {
        if( currentPlaylist != null )
        {
          setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
          handled = true;
        }
        break;
      }
      case R.id.share:
      {
        // The service's current track comes first when it has one. Example: now-playing text "Song
        // A" and an item with a share URL give the listening_to text for "Song A", a space, then
        // the item uri; a now-playing text equal to the no_track string adds no title.
        boolean isPlayingServiceTrack = false;

        String shareText = "";

        if( audioService != null &&
                audioService.hasTrack() )
        {
          String title = audioService.getNowPlayingText();
          if( title != null && title.length() > 0 &&
                  !title.equals( getString( R.string.no_track ) ) )
            shareText = getString( R.string.listening_to, title );
          AudioItem currentItem = audioService.getCurrentItem();
          if( currentItem != null && currentItem.hasShareUrl() )
          {
            if( shareText.length() > 0 )
              shareText += " ";
            shareText += currentItem.uri;
          }
          isPlayingServiceTrack = true;
        }

        // With no service track, the text comes from the playlist's selected item, when one is
        // selected.
        if( !isPlayingServiceTrack &&
                (currentPlaylist != null &&
                        currentPlaylist.getCurrentIndex() != -1) )
        {
          shareText = getListeningText(
                  currentPlaylist.getCurrentItem() );
        }

        // If nothing produced text, the share names the default source chosen by themeColorIndex.
        if( shareText.length() == 0 )
        {
          shareText = getString( R.string.listening_to,
                  ShareUtils.getSourceName(
                          this, themeColorIndex ) );
        }

        // A plain-text ACTION_SEND intent is started directly, without a chooser.
        Intent shareIntent = new Intent( Intent.ACTION_SEND );
        shareIntent.setType( "text/plain" );
        shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
        startActivity( shareIntent );
        handled = true;
        break;
      }
    }

    if( !handled )
      handled = super.onOptionsItemSelected( item );

    return handled;
  }

  /* Context Menu */

  private boolean isPlayingPlaylist()
  {
    // True only when both exist and the service's playlist matches the activity's; this test
    // guards the receivers, previous and next, seeking and the pause button.
    return audioService != null &&
            currentPlaylist != null && currentPlaylist.matches(
            audioService.getPlaylist() );
  }

  @Override
  public final void onCreateTrackContextMenu(
          ContextMenu menu, int position )
  {
    AudioItem item = null;

    // A position the playlist rejects gives no menu items at all.
    if( currentPlaylist != null &&
            currentPlaylist.isValidIndex( position ) )
      item = currentPlaylist.getItem( position );
    else
      return;

    if( item != null )
    {
      // Each menu item's group id names the action and its item id carries the track position,
      // which onContextItemSelected reads back through getItemId. Group 6 is track info, 1
      // ringtone, 2 notification sound, 3 alarm sound, 4 share.
      menu.setHeaderTitle( item.title );

      menu.add( 6, position, 0,
              R.string.audio_context_menu_track_info );
    }
    else
      menu.setHeaderTitle(
              R.string.audio_context_menu_title );

    // Add menu items to selected item group if allowed
    //

    if( ringtoneMenuAllowed )
    {
      // The ringtone item is offered only on devices that isPhone accepts.
      if( isPhone() )
      {
        menu.add( 1, position, 0,
                R.string.audio_context_menu_ringtone );
      }
    }
    if( notificationMenuAllowed )
    {
      menu.add( 2, position, 0,
              R.string.audio_context_menu_notification_sound );
    }
    if( alarmMenuAllowed )
    {
      menu.add( 3, position, 0,
              R.string.audio_context_menu_alarm_sound );
    }
    if( shareMenuAllowed )
    {
      menu.add( 4, position, 0,
              R.string.audio_context_menu_share );
    }
  }

  @Override
  public boolean onContextItemSelected( MenuItem item )
  {
    // The item id holds the track position set when the menu was built; -1 goes straight to the
    // base class.
    int position = item.getItemId();
    if( position == -1 )
      return super.onContextItemSelected( item );

    // Groups 1 to 3 run the permission chain and then applyRingtone; the other groups act at once.
    // Every listed group returns true at the end, even when its action is disabled or its checks
    // fail.
    int group = item.getGroupId();
    switch( group )
    {
      case 1: // ringtone
      {
        if( !ringtoneMenuAllowed )
        {
          break; // do nothing: disabled
        }
        // On API 23+ the write-settings permission is needed first. The choice is stored in
        // pendingType and pendingPosition and retried in onActivityResult (request code 50).
        if( !canWriteSettings() )
        {
          requestWriteSettingsPermission(
                  1, position );
          break; // do nothing: requesting permission
        }

        // With settings writable, the storage permission is the next step;
        // requestStoragePermission applies the sound directly if it is already granted.
        requestStoragePermission(
                1, position );
        break;
      }
      case 2: // notification sound
      {
        if( !notificationMenuAllowed )
        {
          break; // do nothing: disabled
        }
        // Same two-step permission order as the ringtone case, with type 2.
        if( !canWriteSettings() )
        {
          requestWriteSettingsPermission(
                  2, position );
          break; // do nothing: requesting permission
        }

        requestStoragePermission(
                2, position );
        break;
      }
      case 3: // alarm sound
      {
        if( !alarmMenuAllowed )
        {
          break; // do nothing: disabled
        }
        if( !canWriteSettings() )
        {
          requestWriteSettingsPermission(
                  3, position );
          break; // do nothing: requesting permission
        }

        requestStoragePermission(
                3, position );
        break;
      }
      case 4: // share
      {
        if( !shareMenuAllowed )
          break;

        // shareIntent stays null on failure, and the toasts say why nothing opens.
        Intent shareIntent = null;

        if( currentPlaylist != null )
        {
          AudioItem selectedItem =
                  currentPlaylist.getItem(
                          position );
          if( selectedItem != null )
          {
            String shareText = getListeningText(
                    selectedItem );
            if( shareText.length() == 0 )
            {
              // Gets generic metadata text
              //
              shareText = getString( R.string.listening_to,
                      ShareUtils.getSourceName(
                              this, themeColorIndex ) );
            }

            shareIntent = new Intent(
                    Intent.ACTION_SEND );
            shareIntent.setType( "text/plain" );
            shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
          }
          else
          {
            Toast.makeText( this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG ).show();
          }
        }
        else
          Toast.makeText( this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG ).show();

        if( shareIntent != null )
          startActivity( shareIntent );
        break;
      }
      case 6: // track info
      {
        if( currentPlaylist != null )
        {
          AudioItem selectedItem =
                  currentPlaylist.getItem(
                          position );
          if( selectedItem != null )
          {
            selectedItem.type.isLiveStream();
            // pendingItem is set before showDialog, because showDialog runs onPrepareDialog, which
            // starts the load for that item.
            pendingItem = selectedItem;
            showDialog( DIALOG_GETTING_TRACK_INFO );
          }
        }
        break;
      }
      case 11: // cache file and play
      {
        if( currentPlaylist != null )
        {
          AudioItem selectedItem =
                  currentPlaylist.getItem(
                          position );
          // Caching needs a downloadable item that is not a live stream; other items get no
          // response.
          if( selectedItem != null &&
                  selectedItem.isDownloadable() &&
                  !selectedItem.type.isLiveStream() )
          {
            // Each PendingIntent gets its own request code from IdGenerator, since PendingIntents
            // whose intents differ only in extras would otherwise resolve to one token and keep
            // the first extras.
            int intentId = IdGenerator.next();

            Playlist playlist = currentPlaylist;
            String trackTitle = selectedItem.title;

            // The play intent names the track, player type, playlist id, the manager's action
            // prefix and the title, so all that playback needs travels inside the intent.
            Intent playIntent = new Intent(
                    "com.melsano.blackpink.audio.action.PLAY",
                    null, this,
                    AudioService.class );
            playIntent.putExtra(
                    "com.melsano.blackpink.extra.TRACK_INDEX", position );
            playIntent.putExtra( "com.melsano.blackpink.extra.PLAYER_TYPE",
                    0 );
            if( playlist != null )
            {
              playIntent.putExtra(
                      "com.melsano.blackpink.extra.PLAYLIST_ID",
                      playlist.id );
            }
            playIntent.putExtra(
                    "com.melsano.blackpink.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio391119_PlaylistManager.getActionPrefix() );
            if( trackTitle != null && !trackTitle.isEmpty() )
            {
              playIntent.putExtra(
                      "com.melsano.blackpink.extra.TITLE", trackTitle );
            }

            // The load intent below reads the saved file, which a playlist that needs no expanding
            // gets only here.
            requestPlaylistSave();
            // A load intent for the saved playlist file is wrapped as a PendingIntent and placed
            // inside the play intent.
            Intent serviceIntent =
                    Audio391119_PlaylistManager.newLoadIntent(
                            this, "Audio391119_playlist.json" );
            playIntent.putExtra(
                    "com.melsano.blackpink.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(
                            this, IdGenerator.next(), serviceIntent, 0 ) );

            PendingIntent callback = PendingIntent.getService(
                    this, intentId, playIntent, 0 );
            if( callback != null )
            {
              // A bound cache service is called directly; otherwise the same request goes as a
              // DOWNLOAD intent with AUTOPLAY true and the callback.
              if( cacheService != null )
              {
                cacheService.download(
                        selectedItem.uri, false, true, callback );
              }
              else
              {
                Intent cacheIntent = new Intent(
                        "com.melsano.blackpink.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(),
                        AudioCacheService.class );
                cacheIntent.putExtra(
                        "com.melsano.blackpink.extra.FROM_URI",
                        selectedItem.uri );
                cacheIntent.putExtra(
                        "com.melsano.blackpink.extra.AUTOPLAY", true );
                cacheIntent.putExtra(
                        "com.melsano.blackpink.extra.AUTOPLAY_INTENT",
                        callback );

                // callback starts playing the file
                // when successfully cached
                //
                startService( cacheIntent );
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText( this,
                      R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG ).show();
            }
          }
        }
        break;
      }
      case 12: // Download Media
      {
        if( currentPlaylist != null )
        {
          AudioItem selectedItem =
                  currentPlaylist.getItem(
                          position );
          if( selectedItem != null &&
                  selectedItem.isDownloadable() &&
                  !selectedItem.type.isLiveStream() )
          {
            // Download without playback: the bound service is called directly, or a DOWNLOAD
            // intent with AUTOPLAY false is started.
            if( cacheService != null )
            {
              cacheService.downloadFile( selectedItem.uri );
            }
            else
            {
              Intent cacheIntent = new Intent(
                      "com.melsano.blackpink.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(),
                      AudioCacheService.class );
              cacheIntent.putExtra(
                      "com.melsano.blackpink.extra.FROM_URI",
                      selectedItem.uri );
              cacheIntent.putExtra(
                      "com.melsano.blackpink.extra.AUTOPLAY", false );
              startService( cacheIntent );
            }
          }
        }
        break;
      }
      case 13: // Cancel Download
      {
        // Cancelling needs the bound cache service; there is no intent route for this action.
        if( currentPlaylist != null &&
                cacheService != null )
        {
          AudioItem selectedItem =
                  currentPlaylist.getItem(
                          position );
          if( selectedItem != null )
          {
            cacheService.cancelDownload( selectedItem.uri );
          }
        }
        break;
      }
      case 14: // Start
      {
        // Start and Play Now both go through playTrack, which sets the service's start position to
        // 0.
        playTrack( position );
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case 15: // Play Now
      {
        playTrack( position );
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case 16: // Pause
      {
        if( audioService != null &&
                currentPlaylist != null )
        {
          // Pause acts only on the track the service is playing in this same playlist; for any
          // other row the item does nothing.
          boolean isCurrentTrack =
                  currentPlaylist.matches(
                          audioService.getPlaylist() ) &&
                          currentPlaylist.isCurrentIndex( position );
          if( isCurrentTrack )
          {
            audioService.startPosition = 0;
            audioService.setPlaylistChanged( false );
            Intent service = new Intent(
                    audioService.getPauseAction(),
                    null, this,
                    audioService.getClass() );
            startService( service );
          }
        }
        break;
      }
      case 17: // Stop
      {
        if( audioService != null &&
                currentPlaylist != null )
        {
          // As for pause: stop is sent only for the service's current track in this playlist.
          boolean isCurrentTrack =
                  currentPlaylist.matches(
                          audioService.getPlaylist() ) &&
                          currentPlaylist.isCurrentIndex( position );
          if( isCurrentTrack )
          {
            audioService.startPosition = 0;
            audioService.setPlaylistChanged( false );
            Intent service = new Intent(
                    audioService.getStopAction(),
                    null, this,
                    audioService.getClass() );
            startService( service );
          }
        }
        break;
      }
      case 18: // Change Start
      {
        if( audioService != null &&
                currentPlaylist != null )
        {
          // The stored start value for the track is set to 0 in the cache service; if the track is
          // the current one, playback also seeks to 0. The list redraws only when something
          // changed.
          boolean changed = false;
          boolean isCurrentTrack =
                  currentPlaylist.matches(
                          audioService.getPlaylist() ) &&
                          currentPlaylist.isCurrentIndex( position );
          if( isCurrentTrack )
          {
            audioService.startPosition = 0;
            audioService.setPlaylistChanged( false );
            audioService.seekTo( 0 );
            if( cacheService != null )
              cacheService.setFileValue( currentPlaylist.getTrackKey( position ), 0 );
            changed = true;
          }
          else if( cacheService != null )
          {
            cacheService.setFileValue( currentPlaylist.getTrackKey( position ), 0 );
            changed = true;
          }

          if( changed )
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if( adapter != null )
              adapter.notifyDataSetChanged();
          }
        }
        break;
      }
      case 19: // Delete File
      {
        if( currentPlaylist != null )
        {
          AudioItem selectedItem =
                  currentPlaylist.getItem(
                          position );
          if( selectedItem != null )
          {
            // Delete goes to the bound cache service, or as a DELETE intent when it is not bound.
            if( cacheService != null )
            {
              cacheService.deleteCachedFile( selectedItem.uri );
            }
            else
            {
              Intent cacheIntent = new Intent(
                      "com.melsano.blackpink.AudioCache.action.DELETE", null,
                      getApplicationContext(),
                      AudioCacheService.class );
              cacheIntent.putExtra(
                      "com.melsano.blackpink.extra.FROM_URI",
                      selectedItem.uri );
              startService( cacheIntent );
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected( item );
    }
    return true;
  }

  /**
   * -1 in both fields means no ringtone request is waiting; the permission callbacks and
   * onActivityResult read them back.
   */
  private int pendingType = -1;
  private int pendingPosition = -1;

  /**
   * type (1–3) is used as the permission request code, and position is the track position. Both
   * stay in the pending fields until a result or a refusal clears them.
   */
  private void requestStoragePermission(
          int type, int position )
  {
    pendingType = type;
    pendingPosition = position;

    // When the permission is already granted the request finishes at once and the pending fields
    // are cleared; otherwise they stay set for onRequestPermissionsResult.
    int permissionCheck = ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE );

    if( permissionCheck != PackageManager.PERMISSION_GRANTED )
    {
      // The rationale dialog appears when the system asks for one, typically after an earlier
      // refusal; OK requests the permission, while Cancel or dismissing clears the pending
      // request.
      if( ActivityCompat.shouldShowRequestPermissionRationale( this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
      {
        showPermissionRationale(
                getString( R.string.file_save_permission_request ),
                new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick( DialogInterface dialog, int which )
                  {
                    switch( which )
                    {
                      case DialogInterface.BUTTON_POSITIVE:
                      {
                        // The request code is the type, so onRequestPermissionsResult can switch
                        // on it. The position is taken from pendingPosition.
                        ActivityCompat.requestPermissions( Audio391119.this,
                                new String[]
                                        {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                pendingType );
                        // Do not reset request type and code
                        break;
                      }
                      case DialogInterface.BUTTON_NEGATIVE:
                      default:
                      {
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                      }
                    }
                  }
                },
                new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel( DialogInterface dialog )
                  {
                    pendingType = -1;
                    pendingPosition = -1;
                  }
                } );
      }
      else
      {
        // Without a rationale, the permission is asked for at once with the type as request code.
        ActivityCompat.requestPermissions( this,
                new String[]
                        {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                type );
      }
    }
    else
    {
      // The types map to RingtoneManager kinds: 1 ringtone, 2 notification, 3 alarm.
      switch( type )
      {
        case 1:
        {
          applyRingtone( position, RingtoneManager.TYPE_RINGTONE );
          break;
        }
        case 2:
        {
          applyRingtone( position, RingtoneManager.TYPE_NOTIFICATION );
          break;
        }
        case 3:
        {
          applyRingtone( position, RingtoneManager.TYPE_ALARM );
          break;
        }
      }
      pendingType = -1;
      pendingPosition = -1;
    }
  }

  private void showPermissionRationale(
          String message,
          DialogInterface.OnClickListener actionListener,
          DialogInterface.OnCancelListener cancelListener )
  {
    // One click listener serves both buttons; it tells them apart by the which argument.
    new AlertDialog.Builder( this )
            .setMessage( message )
            .setPositiveButton( android.R.string.ok, actionListener )
            .setNegativeButton( android.R.string.cancel, actionListener )
            .setOnCancelListener( cancelListener )
            .create()
            .show();
  }

  @Override
  public void onRequestPermissionsResult(
          int type, String permissions[], int[] grantResults )
  {
    // type is the request code, 1 to 3 for the sound kinds; only the first result is checked, and
    // an empty array, as after an interrupted request, applies nothing.
    switch( type )
    {
      case 1:
      {
        if( grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED )
          applyRingtone( pendingPosition, RingtoneManager.TYPE_RINGTONE );
        break;
      }
      case 2:
      {
        if( grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED )
          applyRingtone( pendingPosition, RingtoneManager.TYPE_NOTIFICATION );
        break;
      }
      case 3:
      {
        if( grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED )
          applyRingtone( pendingPosition, RingtoneManager.TYPE_ALARM );
        break;
      }
      default:
      {
        super.onRequestPermissionsResult( type, permissions, grantResults );
        break;
      }
    }
    // The pending request is cleared for every request code, including those passed to the base
    // class.
    pendingType = -1;
    pendingPosition = -1;
  }

  private void requestWriteSettingsPermission(
          int type, int position )
  {
    // The choice is stored before the dialog, because the settings screen returns later through
    // onActivityResult under request code 50.
    pendingType = type;
    pendingPosition = position;
    showPermissionRationale(
            getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick( DialogInterface dialog, int which )
              {
                switch ( which )
                {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                    // The system screen for the write-settings permission is opened for this app's
                    // own package.
                    Intent intent =
                            new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                    intent.setData( Uri.parse( "package:com.melsano.blackpink" ) );
                    startActivityForResult( intent, 50 );
                    // Do not reset request type and code
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                  {
                    pendingType = -1;
                    pendingPosition = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public void onCancel( DialogInterface dialog )
              {
                pendingType = -1;
                pendingPosition = -1;
              }
            } );
  }


  private boolean canWriteSettings()
  {
    // Before API 23 (M) WRITE_SETTINGS is granted at install, so the check always passes there.
    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
    {
      return Settings.System.canWrite( this );
    }
    return true;
  }

  /**
   * trackInfoView is the dialog's content view, made in onCreateDialog; trackInfoDialog lets
   * refreshTrackInfoViews fill it again.
   */
  private View trackInfoView;
  private Dialog trackInfoDialog;

  void loadTrackInfo(
          final AudioItem item,
          final LoadedTrack info )
  {
    // loadTask and pendingItem are cleared at once on the calling thread; the dialog work runs
    // later on the handler's thread.
    loadTask = null;
    pendingItem = null;

    if( handler != null )
    {
      handler.post(
              new Runnable()
              {
                @Override
                public void run()
                {
                  // The progress dialog is removed, not just dismissed, so the next showDialog for
                  // it builds and prepares a new one.
                  removeDialog( DIALOG_GETTING_TRACK_INFO );

                  setTrackInfo( item, info );
                  trackInfoScrollY = 0;

                  // showingTrackInfo must be true before showDialog, because onPrepareDialog fills
                  // the views only when it is set.
                  showingTrackInfo = true;
                  showDialog( DIALOG_TRACK_INFO );

                  isNewBadHtml( item.uri );
                }
              } );
    }
  }

  private void setTrackInfo( AudioItem item, LoadedTrack info )
  {
    // LoadedTrack.none() is compared by reference, so only that exact object counts as no
    // metadata.
    if( info != null &&
            info != LoadedTrack.none() )
    {
      String newline = System.getProperty(
              "line.separator" );

      // Use metadata
      if( info.getSongTitle().length() > 0 )
      {
        // Example: item title "Radio One" and song title "Tune" give "Radio One", a blank line,
        // then "Tune".
        trackInfoTitle = item.title +
                newline + newline + info.getSongTitle();
      }
      else
      {
        trackInfoTitle = item.title;
      }

      // The stream block lists online or offline status, current and unique listeners, peak,
      // maximum and bitrate, one per line.
      trackInfoShoutcast =
              getString( info.status != 0 ?
                      R.string.metadata_status_online :
                      R.string.metadata_status_offline ) +
                      newline +
                      getString( R.string.metadata_current_listeners,
                              info.currentListeners,
                              info.uniqueListeners ) +
                      newline +
                      getString( R.string.metadata_peak_listeners,
                              info.peakListeners ) +
                      newline +
                      getString( R.string.metadata_max_listeners,
                              info.maxListeners ) +
                      newline +
                      getString( R.string.metadata_bitrate,
                              info.bitrate );
    }
    else
    {
      trackInfoTitle =
              item.title;
      trackInfoShoutcast = "";
    }

    // Artist, album and year are always emptied, so the dialog hides those rows; only title,
    // stream block and description can show.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";

    trackInfoDescription = item.description;
  }

  /**
   * Compared with stream uris in isNewBadHtml and kept across recreation under the key
   * LastBad7Html; volatile makes a write from another thread visible on the main thread.
   */
  volatile String lastBadHtml;

  private boolean isNewBadHtml( String html )
  {
    // True for any non-null value unequal to lastBadHtml; while lastBadHtml is null, every
    // non-null uri counts as new.
    return ( html != null &&
            !html.equals( lastBadHtml ) );
  }

  /**
   * The load has finished: the task and the pending item are cleared.
   */
  static void prepareTrackInfo( Audio391119 audio )
  {
    audio.loadTask = null;
    audio.pendingItem = null;
  }

  /**
   * The track info dialog opens scrolled to the top.
   */
  static void finishTrackInfo( Audio391119 audio )
  {
    audio.trackInfoScrollY = 0;
  }

  /**
   * Copies the track info fields into the views of the track info dialog, once it has been
   * created.
   */
  static void refreshTrackInfoViews( Audio391119 audio )
  {
    // onPrepareDialog itself returns early unless showingTrackInfo is true.
    if( audio.trackInfoDialog != null )
      audio.onPrepareDialog( DIALOG_TRACK_INFO, audio.trackInfoDialog );
  }


  /* Dialogs */

  static final int DIALOG_TRACK_INFO = 2;
  /**
   * Ids for the managed dialog calls showDialog, removeDialog, onCreateDialog and onPrepareDialog.
   */
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  @Override
  protected Dialog onCreateDialog( int id )
  {
    Dialog dialog = null;

    // Managed dialogs are created once per id and reused until removeDialog; content belongs in
    // onPrepareDialog, which runs before every show.
    switch( id )
    {
      case DIALOG_TRACK_INFO:
      {
        LayoutInflater inflater = LayoutInflater.from( this );
        // The info view is inflated without a parent and kept, so onPrepareDialog and
        // onSaveInstanceState can reach its children.
        trackInfoView = inflater.inflate( R.layout.audio_track_info, null );

        dialog = new AlertDialog.Builder( this )
                .setCancelable( true )
                .setView( trackInfoView )
                .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick( DialogInterface dialog, int which )
                  {
                    // Closing by OK or by cancel clears showingTrackInfo, so a later save does not
                    // ask to reopen the dialog.
                    showingTrackInfo = false;
                  }
                } )
                .setOnCancelListener( new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel( DialogInterface dialog )
                  {
                    showingTrackInfo = false;
                  }
                } )
                .create();
        trackInfoDialog = dialog;
        break;
      }

      case DIALOG_GETTING_TRACK_INFO:
      {
        // An indeterminate progress dialog; cancelling it stops the running load and removes the
        // dialog, so the next request builds a fresh one.
        ProgressDialog progressDialog = new ProgressDialog( this );
        dialog = progressDialog;
        progressDialog.setMessage(
                getString( R.string.getting_track_info ) );
        progressDialog.setIndeterminate(
                true );
        progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                  @Override
                  public void onCancel(
                          DialogInterface dialog )
                  {
                    // If no task is running, cancelling only dismisses the dialog; it is not
                    // removed.
                    if( loadTask != null )
                    {
                      loadTask.cancel( true );
                      loadTask = null;
                      pendingItem = null;
                      removeDialog( DIALOG_GETTING_TRACK_INFO );
                    }
                  }
                } );
        break;
      }

      default:
      {
        dialog = super.onCreateDialog( id );
        break;
      }
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog( int id, Dialog dialog )
  {
    // Called before each show, including during the restore of managed dialogs, so all content is
    // set here rather than in onCreateDialog.
    super.onPrepareDialog( id, dialog );

    if( id == DIALOG_TRACK_INFO )
    {
      // Without the flag or the view nothing is filled; the dialog keeps what it showed last.
      if( !showingTrackInfo ||
              trackInfoView == null )
        return;

      TextView textView = null;
      View view = null;

      String title = trackInfoTitle;
      textView = (TextView)
              trackInfoView.findViewById( R.id.title_text );
      if( textView != null )
      {
        // An empty or null title is shown as the track_has_no_title string.
        if( title != null && title.length() > 0 )
        {
          textView.setText( title );
        }
        else
        {
          title = getString(
                  R.string.track_has_no_title );
          textView.setText( title );
        }
      }

      // Artist, album, year, stream and description follow one pattern: heading, divider line and
      // text become visible for a non-empty value and GONE otherwise.
      String value = trackInfoArtist;
      view = trackInfoView.findViewById(
              R.id.artist_heading );
      View artistLine = trackInfoView.findViewById(
              R.id.artist_line );
      TextView text = (TextView)
              trackInfoView.findViewById( R.id.artist_text );
      if( value != null && value.length() > 0 )
      {
        if( view != null )
          view.setVisibility( View.VISIBLE );
        if( artistLine != null )
          artistLine.setVisibility( View.VISIBLE );
        if( text != null )
        {
          text.setText( value );
          text.setVisibility( View.VISIBLE );
        }
      }
      else
      {
        if( view != null )
          view.setVisibility( View.GONE );
        if( artistLine != null )
          artistLine.setVisibility( View.GONE );
        if( text != null )
          text.setVisibility( View.GONE );
      }

      value = trackInfoAlbum;
      view = trackInfoView.findViewById(
              R.id.album_heading );
      View albumLine = trackInfoView.findViewById(
              R.id.album_line );
      text = (TextView)
              trackInfoView.findViewById( R.id.album_text );
      if( value != null && value.length() > 0 )
      {
        if( view != null )
          view.setVisibility( View.VISIBLE );
        if( albumLine != null )
          albumLine.setVisibility( View.VISIBLE );
        if( text != null )
        {
          text.setText( value );
          text.setVisibility( View.VISIBLE );
        }
      }
      else
      {
        if( view != null )
          view.setVisibility( View.GONE );
        if( albumLine != null )
          albumLine.setVisibility( View.GONE );
        if( text != null )
          text.setVisibility( View.GONE );
      }

      value = trackInfoYear;
      view = trackInfoView.findViewById(
              R.id.year_heading );
      View yearLine = trackInfoView.findViewById(
              R.id.year_line );
      text = (TextView)
              trackInfoView.findViewById( R.id.year_text );
      if( value != null && value.length() > 0 )
      {
        if( view != null )
          view.setVisibility( View.VISIBLE );
        if( yearLine != null )
          yearLine.setVisibility( View.VISIBLE );
        if( text != null )
        {
          text.setText( value );
          text.setVisibility( View.VISIBLE );
        }
      }
      else
      {
        if( view != null )
          view.setVisibility( View.GONE );
        if( yearLine != null )
          yearLine.setVisibility( View.GONE );
        if( text != null )
          text.setVisibility( View.GONE );
      }

      value = trackInfoShoutcast;
      view = trackInfoView.findViewById(
              R.id.shoutcast_heading );
      View shoutcastLine = trackInfoView.findViewById(
              R.id.shoutcast_line );
      text = (TextView)
              trackInfoView.findViewById( R.id.shoutcast_text );
      if( value != null && value.length() > 0 )
      {
        if( view != null )
          view.setVisibility( View.VISIBLE );
        if( shoutcastLine != null )
          shoutcastLine.setVisibility( View.VISIBLE );
        if( text != null )
        {
          text.setText( value );
          text.setVisibility( View.VISIBLE );
        }
      }
      else
      {
        if( view != null )
          view.setVisibility( View.GONE );
        if( shoutcastLine != null )
          shoutcastLine.setVisibility( View.GONE );
        if( text != null )
          text.setVisibility( View.GONE );
      }

      value = trackInfoDescription;
      view = trackInfoView.findViewById(
              R.id.description_heading );
      View descriptionLine = trackInfoView.findViewById(
              R.id.description_line );
      text = (TextView)
              trackInfoView.findViewById( R.id.description_text );
      if( value != null && value.length() > 0 )
      {
        if( view != null )
          view.setVisibility( View.VISIBLE );
        if( descriptionLine != null )
          descriptionLine.setVisibility( View.VISIBLE );
        if( text != null )
        {
          text.setText( value );
          text.setVisibility( View.VISIBLE );

          // The saved scroll offset is applied in a posted runnable, so it runs after the new text
          // has been laid out.
          final ScrollView scrollView = (ScrollView)
                  trackInfoView.findViewById( R.id.scrollview );
          if( scrollView != null )
          {
            scrollView.post( new Runnable()
            {
              @Override
              public void run()
              {
                scrollView.scrollTo( 0, trackInfoScrollY );
              }
            } );
          }
        }
      }
      else
      {
        if( view != null )
          view.setVisibility( View.GONE );
        if( descriptionLine != null )
          descriptionLine.setVisibility( View.GONE );
        if( text != null )
          text.setVisibility( View.GONE );
      }
    }
    else if( id == DIALOG_GETTING_TRACK_INFO )
    {
      // The load path depends on the item: live streams fetch stream metadata, assets are read
      // from the app's assets, and other items are fetched remotely.
      final AudioItem item = pendingItem;
      if( item != null )
      {
        if( item.type.isLiveStream() )
        {
          // A stream uri equal to lastBadHtml skips the metadata fetch and shows the dialog with
          // no metadata at once.
          if( isNewBadHtml(
                  item.uri ) )
          {
            // pendingItem is set again so a recreation during the fetch restores it; loadTask
            // holds the task so the dialog's cancel and onDestroy can stop it.
            pendingItem = item;
            final MetadataLoadTask.ResultCallback listener = new Audio391119_TrackLoadListener( this, item );
            MetadataLoadTask metadataTask = new MetadataLoadTask( listener );
            loadTask = metadataTask;
            metadataTask.execute( new String[]{ item.uri } );
          }
          else
            loadTrackInfo( item, LoadedTrack.none() );
        }
        else
        {
          pendingItem = item;
          // Create the listener object
          final TrackDetailsCallback listener = new Audio391119_TrackDetailsLoader( this, item );
          if( item.isAsset() )
          {
            AssetLoadTask assetTask = new AssetLoadTask( listener );
            loadTask = assetTask;
            try
            {
              // The asset path joins the playlist folder and the item uri. Example: folder "music"
              // and uri "a.mp3" give "music/a.mp3"; an empty or null folder leaves "a.mp3".
              String folder = currentPlaylist.folder;
              String fileName = item.uri;
              if( folder != null && !"".equals( folder ) )
                fileName = folder + "/" + fileName;
              AssetFileDescriptor fd =
                      getAssets().openFd( fileName );
              assetTask.execute( new AssetFileDescriptor[]{ fd } );
            }
            catch( IOException ex )
            {
              // On an IOException the load state is cleared and a fallback runnable for the item
              // is posted to the handler.
              ex.printStackTrace();
              loadTask = null;
              pendingItem = null;
              if( handler != null )
              {
                handler.post( new Audio391119_TrackInfoFallback( this, item ) );
              }
            }
          }
          else
          {
            RemoteLoadTask remoteTask = new RemoteLoadTask( listener );
            loadTask = remoteTask;
            remoteTask.execute( new String[]{ item.uri } );
          }
        }
      }
      else
      {
        // With no pending item, an error toast runnable is posted instead of starting a load.
        if( handler != null )
        {
          handler.post( new Audio391119_TrackInfoErrorToast( this ) );
        }
      }
    }
  }

  /* Result Callback */

  @Override
  protected void onActivityResult(
          int requestCode, int resultCode, Intent data )
  {
    if( requestCode == 50 )
    {
      // canWriteSettings is checked again here rather than reading resultCode.
      if( canWriteSettings() )
      {
        // Retry the pending request
        if( pendingType != -1 && pendingPosition != -1 )
          requestStoragePermission( pendingType, pendingPosition );
      }
      else
      {
        // Permission refused so do not request again
        pendingType = -1;
        pendingPosition = -1;
      }
    }

    super.onActivityResult( requestCode, resultCode, data );
  }


  private boolean isPhone()
  {
    TelephonyManager manager = (TelephonyManager)
            getSystemService( Context.TELEPHONY_SERVICE );
    // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on a device without
    // telephony, counts as not a phone.
    return ( manager == null ||
            manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );
  }


  /* Ringtone */


  private void applyRingtone( int position, int type )
  {
    // External storage must be mounted; otherwise a toast names the sound kind and nothing is
    // started.
    String externalState = Environment.getExternalStorageState();
    boolean availableExternally = Environment.MEDIA_MOUNTED.equals(
            externalState );

    if( !availableExternally )
    {
      Toast.makeText( Audio391119.this,
              getString( R.string.unable_to_set_no_external_storage,
                      getRingtoneTypeName( type ) ),
              Toast.LENGTH_LONG ).show();
      return;
    }

    AudioItem selectedItem = null;
    if( currentPlaylist != null )
    {
      if( currentPlaylist.isValidIndex( position ) )
        selectedItem =
                currentPlaylist.getItem( position );
      if( selectedItem != null )
      {
        // Live streams are refused, and a ringtone is refused on non-phone devices; notification
        // and alarm sounds need no phone.
        if( selectedItem.type.isLiveStream() )
        {
          Toast.makeText( Audio391119.this,
                  getString( R.string.unable_to_set_live_stream,
                          getRingtoneTypeName( type ) ),
                  Toast.LENGTH_LONG ).show();
          return;
        }
        if( !isPhone() &&
                type == RingtoneManager.TYPE_RINGTONE )
        {
          Toast.makeText( Audio391119.this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG ).show();
          return;
        }

        // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type; its
        // outcome comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
        Intent intent = new Intent( this,
                SetRingtoneService.class );
        intent.putExtra( "com.melsano.blackpink.SetRingtoneService.AUDIO_ITEM",
                selectedItem );
        intent.putExtra(
                "com.melsano.blackpink.SetRingtoneService.AUDIO_FOLDER",
                currentPlaylist.folder );
        intent.putExtra( "com.melsano.blackpink.SetRingtoneService.RINGTONE_TYPE",
                type );
        startService( intent );
      }
      else
      {
        Toast.makeText( this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG ).show();
      }
    }
    else
    {
      Toast.makeText( this, R.string.error_no_playlist,
              Toast.LENGTH_LONG ).show();
    }
  }

  private String getRingtoneTypeName( int type )
  {
    String name = null;
    switch( type )
    {
      case RingtoneManager.TYPE_RINGTONE:
      {
        name = getString( R.string.ringtone );
        break;
      }
      case RingtoneManager.TYPE_ALARM:
      {
        name = getString( R.string.alarm_sound );
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION:
      {
        name = getString( R.string.notification_sound );
        break;
      }
      default:
        // Any type other than the three RingtoneManager constants throws; applyRingtone is only
        // ever called with those three.
        throw new IllegalArgumentException(
                "Invalid type: " + type );
    }
    return name;
  }

  private String getListeningText( AudioItem item )
  {
    // Builds the share line. Example: title "Song", artist "Band", album "Live" gives "Song (Band,
    // Live)"; title "Song" with only album "Live" gives "Song (Live)". A share URL adds a space
    // and the uri; with no title, the uri alone is used.
    String metadata = "";

    if( item != null )
    {
      String trackTitle = item.title;
      if( trackTitle != null && trackTitle.length() > 0 )
      {
        String trackArtist = item.artist;
        String trackAlbum = item.album;
        String trackYear = item.year;

        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
        boolean hasYear = trackYear != null && trackYear.length() > 0;

        metadata = trackTitle;
        if( hasArtist || hasAlbum || hasYear )
        {
          metadata += " (";
          if( hasArtist )
          {
            metadata += trackArtist;
            if( hasAlbum )
              metadata += ", " + trackAlbum;
            if( hasYear )
              metadata += ", " + trackYear;
          }
          else if( hasAlbum )
          {
            metadata += trackAlbum;
            if( hasYear )
              metadata += ", " + trackYear;
          }
          else if( hasYear )
            metadata += trackYear;

          metadata += ")";
        }

        if( item.hasShareUrl() )
        {
          if( metadata.length() > 0 )
            metadata += " ";
          metadata += item.uri;
        }
      }
      else
      {
        String trackFileUri = item.uri;
        if( trackFileUri != null && trackFileUri.length() > 0 )
        {
          metadata = item.uri;
        }
      }
    }

    // The result always goes through the listening_to string, even when metadata is empty, as for
    // a null item.
    return getString( R.string.listening_to, metadata );
  }


  /* Events */

  @Override
  public void onClick( View view )
  {
    // Controls are matched by view id; ids the chain does not list are ignored.
    if( view == null )
      return;

    int id = view.getId();
    if( id == R.id.play )
    {
      if( audioService != null )
      {
        // Play hands the activity's playlist to the service first, then asks it to play the
        // playlist's selected index; without a playlist the index is 0.
        audioService.setPlaylist( currentPlaylist );
        audioService.startPosition = 0;

        Intent service = new Intent(
                audioService.getPlayAction(),
                null, this,
                audioService.getClass() );

        int position = currentPlaylist != null ?
                currentPlaylist.getCurrentIndex() : 0;
        service.putExtra(
                "com.melsano.blackpink.extra.TRACK_INDEX",
                position );
        service.putExtra(
                "com.melsano.blackpink.extra.PLAYER_TYPE",
                0 );

        startService( service );
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if( id == R.id.pause )
    {
      if( audioService != null )
      {
        Intent service = new Intent(
                audioService.getPauseAction(),
                null, this,
                audioService.getClass() );
        startService( service );
      }
    }
    else if( id == R.id.stop )
    {
      if( audioService != null )
      {
        Intent service = new Intent(
                audioService.getStopAction(),
                null, this,
                audioService.getClass() );
        startService( service );
      }
    }
    else if( id == R.id.prev )
    {
      // When the service plays this playlist, previous and next go to it; otherwise only the
      // activity's selection moves and the list redraws, without starting playback.
      if( isPlayingPlaylist() )
      {
        Intent service = new Intent(
                audioService.getPreviousAction(),
                null, this,
                audioService.getClass() );
        startService( service );
      }
      else if( currentPlaylist != null )
      {
        currentPlaylist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if( adapter != null )
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText( this, R.string.error_no_playlist,
                Toast.LENGTH_LONG ).show();
      }
    }
    else if( id == R.id.next )
    {
      if( isPlayingPlaylist() )
      {
        Intent service = new Intent(
                audioService.getNextAction(),
                null, this,
                audioService.getClass() );
        startService( service );
      }
      else if( currentPlaylist != null )
      {
        currentPlaylist.next( Playlist.AdvanceType.MANUAL );
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if( adapter != null )
          adapter.notifyDataSetChanged();
      }
      else
      {
        Toast.makeText( this, R.string.error_no_playlist,
                Toast.LENGTH_LONG ).show();
      }
    }
    else if( id == R.id.indicator_shuffle )
    {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
      // and back to OFF, each with a toast.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL )
        setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                getString( R.string.audio_shuffle_is_on ) );
      else
        setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                getString( R.string.audio_shuffle_is_off ) );
    }
    else if( id == R.id.indicator_repeat )
    {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch( repeatMode )
      {
        case OFF:
          setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                  getString( R.string.repeating_current_song ) );
          break;
        case ONE_TRACK:
          setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                  getString( R.string.repeating_all_songs ) );
          break;
        case ALL_TRACKS:
          setRepeatMode( Playlist.RepeatMode.OFF,
                  getString( R.string.repeat_is_off ) );
          break;
        default:
          break;
      }
    }
  }


  /* Action Bar */

  private void showRefreshIcon()
  {
    // With the menu built, the refresh item's action view is expanded and the deferred flag
    // cleared; before that, progressPending records the request for onCreateOptionsMenu.
    if( refreshItem != null )
    {
      MenuItemCompat.expandActionView( refreshItem );
      progressPending = false;
      return;
    }
    // Show once the menu item is available
    progressPending = true;
  }

  private void hideRefreshIcon()
  {
    // progressPending is cleared in both cases, so a request made before the menu existed is
    // dropped as well.
    if( refreshItem != null )
      MenuItemCompat.collapseActionView( refreshItem );
    progressPending = false;
  }


  /* Player State */

  private void updatePlayerState()
  {
    // The seek bar is looked up again on each call, because onStop sets the field to null.
    seekBar = (SeekBar) findViewById( R.id.seekbar );
    if( seekBar == null )
      return;

    // The full display applies only when the service plays this playlist; every other case falls
    // through to the reset below.
    if( audioService != null && isPlayingPlaylist() )
    {
      seekBar.setEnabled( true );
      if( audioService.hasTrack() )
      {
        seekBar.setMax( audioService.getDuration() );
        // The title is replaced only when the view has not been looked up yet or no real title is
        // shown, so text set by a receiver stays.
        if( titleView == null || statusText == null ||
                statusText.equals( getString( R.string.no_track ) ) )
          setTrackTitle( audioService.getNowPlayingText() );

        int position = audioService.getCurrentPosition();
        // -1 from the service means no position; the bar and time then show 0 and "0:00".
        if( position != -1 )
        {
          seekBar.setProgress( position );
          setCurrentTime( TimeFormat.format( position ) );
        }
        else
        {
          seekBar.setProgress( 0 );
          setCurrentTime( "0:00" );
        }

        int duration = audioService.getDuration();
        if( duration != -1 )
          setTotalTime( TimeFormat.format( duration ) );
        else
          setTotalTime( "0:00" );

        // While playing, progressUpdater is posted to run one second later and reschedules itself
        // from then on.
        if( audioService.isPlaying() )
          seekBar.postDelayed( progressUpdater, 1000L );
      }
      else
        seekBar.setProgress( 0 );

      // A new listener replaces the previous one on each call. Only user drags act: the service
      // seeks only while it still plays this playlist, and the time text follows the drag either
      // way.
      seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
        {
          if( fromUser && audioService != null )
          {
            if( isPlayingPlaylist() )
              audioService.seekTo( progress );
            setCurrentTime( TimeFormat.format( progress ) );
          }
        }

        @Override
        public void onStartTrackingTouch( SeekBar bar ) {}

        @Override
        public void onStopTrackingTouch( SeekBar bar ) {}
      } );
      updatePlayButtons( audioService.isPlaying() );
      return;
    }

    // Reset state: disabled bar, play button shown, zero times and the no_track title, with the
    // blinker stopped and rows redrawn.
    seekBar.setEnabled( false );
    seekBar.setProgress( 0 );
    updatePlayButtons( false );
    setCurrentTime( "0:00" );
    setTotalTime( "0:00" );
    setTrackTitle( getString( R.string.no_track ) );
    resetBlinker();
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    if( adapter != null )
      adapter.notifyDataSetChanged();
  }

  private void requestPlaylistLoad( long maxAge )
  {
    // maxAge is in milliseconds; the manager's answer arrives at PlaylistManagerReceiver, where
    // PLAYLIST_NOT_LOADED starts an expand.
    Intent intent = new Intent(
            "com.melsano.blackpink.Audio391119.PlaylistManager.action.LOAD",
            null, this, Audio391119_PlaylistManager.class );
    intent.putExtra(
            "com.melsano.blackpink.PlaylistManager.extra.FILENAME",
            "Audio391119_playlist.json" );
    intent.putExtra(
            "com.melsano.blackpink.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge );
    startService( intent );
  }

  private void requestPlaylistSave()
  {
    Intent intent = new Intent(
            "com.melsano.blackpink.Audio391119.PlaylistManager.action.SAVE",
            null, this, Audio391119_PlaylistManager.class );
    intent.putExtra(
            "com.melsano.blackpink.PlaylistManager.extra.FILENAME",
            "Audio391119_playlist.json" );
    // The playlist is handed over through the static setPlaylist just before the service starts,
    // so the manager saves whatever is set when it handles the intent.
    Audio391119_PlaylistManager.setPlaylist( currentPlaylist );
    startService( intent );
  }

  private void updatePlayButtons( boolean playing )
  {
    // Pause shows, and play hides, only while playing and while the service plays this playlist;
    // otherwise the play button shows.
    boolean showPause = playing && isPlayingPlaylist();

    if( playButton == null )
      playButton = (ImageButton) findViewById( R.id.play );
    if( playButton != null )
    {
      if( showPause )
        playButton.setVisibility( View.GONE );
      else
        playButton.setVisibility( View.VISIBLE );
    }

    if( pauseButton == null )
      pauseButton = (ImageButton) findViewById( R.id.pause );
    if( pauseButton != null )
    {
      if( showPause )
        pauseButton.setVisibility( View.VISIBLE );
      else
        pauseButton.setVisibility( View.GONE );
    }
  }

  private void updateShuffleIndicator( Playlist.ShuffleMode shuffleMode )
  {
    // The shuffle button is looked up on each call; a layout without it ends the method.
    ImageButton button = (ImageButton) findViewById( R.id.indicator_shuffle );
    if( button == null )
      return;

    switch( shuffleMode )
    {
      // SHUFFLE only recolours the current icon with primaryColor; SEQUENTIAL or any other value
      // restores the plain shuffle icon in secondaryColor.
      case SHUFFLE:
        button.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        break;
      case SEQUENTIAL:
      default:
        button.setImageDrawable( getResources()
                .getDrawable( R.drawable.ic_shuffle_black_24dp ) );
        button.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
        break;
    }
  }

  private void updateRepeatIndicator( Playlist.RepeatMode repeatMode )
  {
    ImageView view = (ImageView) findViewById( R.id.indicator_repeat );
    if( view == null )
      return;

    // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the repeat icon, both ending in
    // primaryColor; OFF shows the repeat icon in secondaryColor.
    switch( repeatMode )
    {
      case ONE_TRACK:
        view.setImageDrawable( getResources()
                .getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
        view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        break;
      case ALL_TRACKS:
        view.setImageDrawable( getResources()
                .getDrawable( R.drawable.ic_repeat_black_24dp ) );
        view.setColorFilter( ThemeUtils.getColor( this, R.attr.colorPrimary ) );
        view.setColorFilter( primaryColor, PorterDuff.Mode.SRC_IN );
        break;
      case OFF:
      default:
        view.setImageDrawable( getResources()
                .getDrawable( R.drawable.ic_repeat_black_24dp ) );
        view.setColorFilter( secondaryColor, PorterDuff.Mode.SRC_IN );
        break;
    }
  }

  private void showToast( String message )
  {
    if( message == null || message.length() == 0 )
      return;

    // One Toast is kept and its text replaced, so a new message replaces the one showing instead
    // of queueing behind it.
    if( toast == null )
      toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
    if( toast != null )
    {
      toast.setText( message );
      toast.show();
    }
  }

  private void setTotalTime( String text )
  {
    // Time views are found lazily and kept; unlike titleView they are not cleared in onStop.
    if( timeTotalView == null )
      timeTotalView = (TextView) findViewById( R.id.time_total );
    if( timeTotalView != null )
      timeTotalView.setText( text );
  }

  private void setCurrentTime( String text )
  {
    if( timeCurrentView == null )
      timeCurrentView = (TextView) findViewById( R.id.time_current );
    if( timeCurrentView != null )
      timeCurrentView.setText( text );
  }

  private void setTrackTitle( String text )
  {
    // statusText is stored even when the view is missing; receivers and updatePlayerState compare
    // it with the no_track string.
    statusText = text;
    if( titleView == null )
      titleView = (TextView) findViewById( R.id.track_title );
    if( titleView != null )
      titleView.setText( text );
  }

  private void resetBlinker()
  {
    // Stopping the blinker forces the time visible, whatever phase the blink was in.
    if( blinker != null && timeCurrentView != null )
    {
      blinker.stop();
      timeCurrentView.setVisibility( View.VISIBLE );
    }
  }

  private void startBlinker()
  {
    if( blinker != null )
      blinker.start();
  }

  private void resetSeekBar()
  {
    if( seekBar == null )
      seekBar = (SeekBar) findViewById( R.id.seekbar );
    // Sets progress and time to zero without touching the bar's max or enabled state.
    if( seekBar != null )
      seekBar.setProgress( 0 );
    setCurrentTime( "0:00" );
  }

  private void updateTrackViews()
  {
    // Both indicators follow the stored modes, not the playlist's own fields.
    updateShuffleIndicator( getShuffleMode() );
    updateRepeatIndicator( getRepeatMode() );
  }

  private boolean isCachedFileExisting( String fileName )
  {
    // True only when the cache service is bound and the file it names exists on disk; null or
    // empty names give false.
    return cacheService != null && fileName != null &&
            fileName.length() > 0 &&
            new File( cacheService.getFilePath( fileName ) ).exists();
  }

  // Hands the given playlist to the service, keeping the playing track selected
  private void syncServicePlaylist( Playlist playlist )
  {
    if( audioService == null || playlist == null )
      return;

    // When the service holds another playlist instance that matches this one, its playing track is
    // found in the new playlist. Example: the service's index 3 holds item X and X sits at index 5
    // in the new list, so the new playlist's index becomes 5.
    Playlist servicePlaylist = audioService.getPlaylist();
    if( servicePlaylist != null )
    {
      Playlist.verifyState();
      if( !servicePlaylist.sameAs( currentPlaylist ) )
      {
        if( !servicePlaylist.matches( playlist ) )
          return;

        // The service's own index is used only if its item is the one playing; otherwise the
        // current item is searched for by equality and then by uri.
        int matchingPosition = servicePlaylist.getCurrentIndex();
        if( matchingPosition == -1 ||
                !AudioItem.areSame(
                        servicePlaylist.getItem( matchingPosition ),
                        audioService.getCurrentItem() ) )
        {
          AudioItem currentItem = audioService.getCurrentItem();
          if( currentItem != null )
          {
            matchingPosition = playlist.indexOf( currentItem );
            if( matchingPosition == -1 )
              matchingPosition = playlist.indexOfUri( currentItem.uri );
          }
          else
            matchingPosition = -1;
        }
        // An index the new playlist rejects, including -1, leaves its selection as it was.
        if( playlist.isValidIndex( matchingPosition ) )
          playlist.setCurrentIndex( matchingPosition );
      }
      // The player state is copied whenever the service has a playlist, also when it is the same
      // object.
      playlist.playerState = audioService.getState();
    }

    // The service then takes the given playlist, with the start position reset to 0.
    audioService.setPlaylist( playlist );
    audioService.startPosition = 0;
  }


  /* State Display */

  boolean showingTrackInfo;

  /**
   * The item whose info is being fetched; non-null while the progress dialog is meant to show.
   */
  AudioItem pendingItem;

  /**
   * The running info load; cancelled by the progress dialog's cancel and by onDestroy.
   */
  BackgroundTask loadTask;

  /**
   * Scroll offset of the info dialog, saved only while it shows and reset to 0 for each new load.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Created with the activity on the main thread, so every runnable posted here runs on that
   * thread.
   */
  private final Handler handler = new Handler();

  private boolean retainingInstance;

  private int displayRotation = -1;


  /* User Interface */

  private int toolbarColor;

  private ImageButton playButton;
  private ImageButton pauseButton;


  /* Preferences */

  int themeColorIndex = -1;


  /* Broadcast Handling */

  private LocalBroadcastManager
          broadcastManager;


  /* Service Status and Control */

  private AudioService audioService;
  /**
   * serviceBound is true from onServiceConnected until onServiceDisconnected or onStop;
   * serviceBinding is true from a bind request until onStop.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;


  /* Content */

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;


  /* Current Playlist */

  private boolean autoPlayPending;

  /**
   * -1 means no track to autoplay.
   */
  private int autoPlayTrack = -1;


  /* Action Bar */

  private MenuItem refreshItem;

  /**
   * True when the refresh progress should show but the menu item does not exist yet.
   */
  private boolean progressPending;

  /**
   * Whether the options menu keeps the refresh item; set for expandable playlists.
   */
  private boolean refreshPending;


  /* Context Menu Options */

  private boolean ringtoneMenuAllowed = true;

  /**
   * Like ringtoneMenuAllowed above, these flags decide which items onCreateTrackContextMenu adds
   * and whether onContextItemSelected acts on them.
   */
  private boolean notificationMenuAllowed = true;

  private boolean alarmMenuAllowed = true;

  private boolean shareMenuAllowed = true;

  /**
   * Keeps the share action in the toolbar; false removes it from the options menu.
   */
  private boolean showShareAction = true;


  /* Music Controls */

  private boolean blinkVisible = false;
  /**
   * Each tick flips the current time between visible and invisible; the blinker runs while paused,
   * and resetBlinker ends it with the time visible.
   */
  private BlinkTimer blinker = new BlinkTimer(
          new Runnable()
          {
            @Override
            public void run()
            {
              if( timeCurrentView != null )
              {
                if( blinkVisible )
                  timeCurrentView.setVisibility(
                          View.VISIBLE );
                else
                  timeCurrentView.setVisibility(
                          View.INVISIBLE );
                blinkVisible = !blinkVisible;
              }
            }
          }
  );

  private TextView timeCurrentView;
  private TextView timeTotalView;
  private TextView titleView;
  private String statusText;
  private SeekBar seekBar;
  /**
   * Runs every 1000 ms while the service plays and stops rescheduling once it pauses or stops, or
   * when onStop has cleared seekBar. A position of -1 is passed to setProgress, which clamps it to
   * 0.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if( audioService != null )
      {
        if( seekBar != null )
        {
          int position = audioService.getCurrentPosition();
          if( position != -1 )
          {
            seekBar.setProgress( position );
            setCurrentTime( TimeFormat.format( position ) );
          }
          else
          {
            seekBar.setProgress( position );
            setCurrentTime( "0:00" );
          }
          if( audioService.isPlaying() )
            seekBar.postDelayed( progressUpdater, 1000L );
        }
      }
    }
  };


  /* Playlist Management */

  private Playlist currentPlaylist;

  /**
   * True when the track arrays describe a playlist the manager must expand; the playlist is then
   * loaded, refreshed and saved through the manager.
   */
  private boolean playlistExpandable;


  /* Cache Service */

  private AudioCacheService cacheService;
  private boolean cacheBound;
  private CacheSyncTask cacheSyncTask;
  private AudioCacheHost cacheHost;


  /* Live Playback */

  private PlaybackMode playbackMode = PlaybackMode.STREAM;


  /* Notifications */

  private Toast toast = null;


  /* Settings */

  private int primaryColor = -536870913;
  /**
   * secondaryColor is always overwritten by applyColors in onCreate; primaryColor keeps its
   * initial value only when no toolbar theme is found.
   */
  private int secondaryColor = -536870913;

  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(
            ComponentName name, IBinder binder )
    {
      // The binder must be a ServiceBinder; the get call on its service reference gives the
      // AudioService instance.
      audioService = (AudioService) ( (ServiceBinder) binder ).service.get();
      serviceBound = true;

      // Synchronize UI with service state
      updatePlayerState();

      // A paused service on this playlist starts the blinking time at once.
      if( audioService != null && isPlayingPlaylist() &&
              audioService.getState() == AudioService.State.Paused )
        startBlinker();

      if( currentPlaylist != null && audioService != null )
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A missing or empty service playlist takes the activity's; a matching one replaces the
        // activity's instance, so both share one object and the adapter switches to it. A
        // different playlist on the service is left alone.
        if( servicePlaylist == null ||
                servicePlaylist.size() == 0 )
        {
          audioService.setPlaylist( currentPlaylist );
          audioService.startPosition = 0;
          audioService.setPlaylistChanged( false );
        }
        else if( currentPlaylist.matches( servicePlaylist ) )
        {
          // Update to the newest instance
          currentPlaylist = servicePlaylist;

          audioService.startPosition = 0;
          audioService.setPlaylistChanged( false );
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if( adapter != null )
            adapter.setPlaylist( servicePlaylist );
        }
        // The sync runs on whichever playlist is current after the step above.
        startCacheSync();
        // Autoplay left from onCreate or a notification runs only after the bind. playTrack needs
        // audioService. As in refreshAdapter, it starts only when the service is stopped, or is
        // paused on another playlist.
        boolean canAutoPlay = audioService.isStopped() ||
                ( audioService.isPaused() && !currentPlaylist.matches( audioService.getPlaylist() ) );
        if( autoPlayTrack >= 0 )
        {
          // From notification
          //
          if( canAutoPlay )
            playTrack( autoPlayTrack );
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if( autoPlayPending )
        {
          if( canAutoPlay )
            playTrack( 0 );
          autoPlayPending = false;
        }
      }
      // The indicators are redrawn from the stored modes after connecting.
      updateTrackViews();
    }

    @Override
    public void onServiceDisconnected( ComponentName name )
    {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };


  /* Receivers */

  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;

  /* Cache Handling */

  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(
            ComponentName name, IBinder binder )
    {
      // After the bind, the cache service switches to the shared cache file and
      // startMergeAndDelete is called with this activity's own cache file name; the cache state is
      // then synced with the playlist.
      cacheService = (AudioCacheService) ( (ServiceBinder) binder ).service.get();
      cacheBound = true;

      cacheService.switchFile( "audio_cache.dat" );
      cacheService.startMergeAndDelete( "Audio391119_cache.dat" );
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected( ComponentName name )
    {
      cacheBound = false;
      // cacheService itself is kept; only the flag and cacheHost are cleared.
      cacheHost = null;
    }
  };

  /**
   * Starts a CacheSyncTask over the playlist, in place of one that is still running.
   */
  private void startCacheSync()
  {
    // Cancelling with interruption lets the old task's loop stop at its next isCancelled check,
    // and its onPostExecute is then skipped.
    if( cacheSyncTask != null )
      cacheSyncTask.cancel( true );
    cacheSyncTask = new CacheSyncTask();
    // activity must be set before execute, as doInBackground reads it on the worker thread.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}

    @Override
    public void onReceive( Context context, Intent intent )
    {
      String receivedAction = intent.getAction();

      // Every broadcast is ignored unless the service plays this activity's playlist, so playback
      // of another playlist does not change these controls.
      if( !isPlayingPlaylist() )
      {
        // Ensure activity is playing the playlist first
        return;
      }

      if( "com.melsano.blackpink.broadcast.STATE_CHANGED".equals( receivedAction ) )
      {
        // The state extra must name an AudioService.State constant; valueOf throws for anything
        // else, null included.
        String serviceState = intent.getStringExtra(
                "com.melsano.blackpink.extra.STATE" );
        intent.getIntExtra(
                "com.melsano.blackpink.extra.PLAYER_TYPE",
                0 );
        AudioService.State state =
                AudioService.State.valueOf( serviceState );
        switch( state )
        {
          // Preparing shows the title and the pause button and zeroes the time; Stopped resets the
          // bar and empties a shown title; Paused shows play and starts blinking; Playing redraws
          // all controls.
          case Preparing:
          {
            // Show title if service is playing a track
            if( audioService != null )
              setTrackTitle( audioService.getNowPlayingText() );

            updatePlayButtons( true );
            resetBlinker();
            if( seekBar != null )
              seekBar.setProgress( 0 );
            setCurrentTime( "0:00" );
            break;
          }
          case Stopped:
          {
            resetSeekBar();
            updatePlayButtons( false );
            resetBlinker();
            if( statusText != null &&
                    !statusText.equals( getString( R.string.no_track ) ) )
              setTrackTitle( "" );
            break;
          }
          case Paused:
          {
            updatePlayButtons( false );
            startBlinker();
            break;
          }
          case Playing:
          {
            // Maybe recreated or reloaded
            updatePlayerState();

            updatePlayButtons( true );
            resetBlinker();
            break;
          }
          default:
            break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if( adapter != null )
          adapter.notifyDataSetChanged();
      }

      else if( "com.melsano.blackpink.broadcast.POSITION_CHANGED".equals( receivedAction ) )
      {
        if( seekBar != null )
        {
          // The extra holds a position in the same unit as getCurrentPosition; 0 if missing.
          int position = intent.getIntExtra(
                  "com.melsano.blackpink.extra.SEEK_POSITION", 0 );
          seekBar.setProgress( position );
          setCurrentTime( TimeFormat.format( position ) );
        }
      }

      else if( "com.melsano.blackpink.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( receivedAction ) )
      {
        String newText = intent.getStringExtra(
                "com.melsano.blackpink.extra.NOW_PLAYING_TEXT" );
        // Empty text becomes the no_track string; new text while the service is stopped and a
        // title shows is replaced with empty text.
        if( newText == null || newText.length() == 0 )
        {
          newText = getString( R.string.no_track );
        }
        else
        {
          if( audioService != null &&
                  audioService.getState() == AudioService.State.Stopped &&
                  statusText != null &&
                  !statusText.equals( getString( R.string.no_track ) ) )
            newText = "";
        }
        setTrackTitle( newText );
      }

      else if( "com.melsano.blackpink.broadcast.ERROR".equals( receivedAction ) )
      {
        String error = intent.getStringExtra(
                "com.melsano.blackpink.extra.ERROR_MESSAGE" );
        // An error message replaces the title; a missing message changes nothing.
        if( error != null )
          setTrackTitle( error );
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}

    @Override
    public void onReceive( Context context, Intent intent )
    {
      startCacheSync();
      // The rows show the new cache state at once; the sync refreshes them again when it changes
      // anything.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if( adapter != null )
        adapter.notifyDataSetChanged();
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}

    @Override
    public void onReceive( Context context, Intent intent )
    {
      String action = intent.getAction();
      if( "com.melsano.blackpink.SetRingtoneService.RINGTONE_SET".equals( action ) )
      {
      }
      else if( "com.melsano.blackpink.SetRingtoneService.ERROR".equals( action ) )
      {
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}

    @Override
    public void onReceive( Context context, Intent intent )
    {
      String action = intent.getAction();
      if( "com.melsano.blackpink.Audio391119.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) )
      {
        // updateService is decided against the old currentPlaylist, before it is replaced: the
        // service is updated when it has no playlist or a matching one.
        boolean updateService = false;
        if( audioService != null &&
                ( audioService.getPlaylist() == null ||
                  audioService.getPlaylist().matches( currentPlaylist ) ) )
          updateService = true;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio391119_PlaylistManager.getPlaylist();
        if( playlist != null )
        {
          currentPlaylist = playlist;

          // The stored repeat and shuffle choices override those in the loaded file.
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.playMode = shuffleMode;

          // The steps run in order: the service's playing track is carried over, the adapter shows
          // the new list, the indicators redraw, and the loaded playlist is saved back.
          syncServicePlaylist( currentPlaylist );

          refreshPlaylistAdapter();
          updateTrackViews();
          requestPlaylistSave();

          if( updateService )
          {
            // Update to the newest instance
            audioService.setPlaylist( currentPlaylist );

            audioService.startPosition = 0;
          }

          // Refresh the UI (e.g. for standard playlist to load title)
          //
          updatePlayerState();

          if( audioService != null && isPlayingPlaylist() &&
                  audioService.getState() == AudioService.State.Paused )
            startBlinker();
          startCacheSync();
        }
      }
      else if( "com.melsano.blackpink.Audio391119.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) )
      {
        // A not-loaded answer starts an expand from the resource arrays.
        expandPlaylist();
      }
      else if( "com.melsano.blackpink.Audio391119.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) )
      {
        // Same as PLAYLIST_LOADED but without a save here, since expandPlaylist asked the manager
        // to save after expanding; the refresh progress ends even when no playlist came back.
        boolean updateService = false;
        if( audioService != null &&
                ( audioService.getPlaylist() == null ||
                  audioService.getPlaylist().matches( currentPlaylist ) ) )
          updateService = true;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio391119_PlaylistManager.getPlaylist();
        if( playlist != null )
        {
          currentPlaylist = playlist;

          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.playMode = shuffleMode;

          syncServicePlaylist( currentPlaylist );

          refreshPlaylistAdapter();
          updateTrackViews();

          if( updateService )
          {
            // Update to the newest instance
            audioService.setPlaylist( currentPlaylist );

            audioService.startPosition = 0;
          }
          startCacheSync();
        }
        hideRefreshIcon();
      }
      else if( !"com.melsano.blackpink.Audio391119.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) &&
              "com.melsano.blackpink.Audio391119.PlaylistManager.broadcast.ERROR".equals( action ) )
      {
        // The condition reduces to the ERROR action. Its status extra names a PlaylistStatus; only
        // ERROR_EXPANDING hides the refresh progress.
        String statusName = intent.getStringExtra(
                "com.melsano.blackpink.PlaylistManager.extra.STATUS" );
        if( statusName != null )
        {
          PlaylistStatus status =
                  PlaylistStatus.valueOf(
                          statusName );
          switch( status )
          {
            case ERROR_LOADING:
            {
              break;
            }
            case ERROR_SAVING:
            {
              break;
            }
            case ERROR_EXPANDING:
            {
              hideRefreshIcon();
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }


  /* Cache */

  final class CacheSyncTask
          extends AsyncTask
  {
    /**
     * Set by startCacheSync before execute; the task reads the activity's fields directly from its
     * worker thread.
     */
    Audio391119 activity;

    @Override
    protected final void onPostExecute( Object result )
    {
      // doInBackground always returns a Boolean, so the cast and unboxing hold; a cancelled task
      // never redraws.
      Boolean changed = (Boolean) result;
      if( !isCancelled() && changed && activity.recyclerView != null )
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if( adapter != null )
          adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final Object doInBackground(
            Object[] parameters )
    {
      // Reconciles each tracked cache entry with its file on disk and with what the service is
      // playing; changed reports whether any entry was updated.
      Playlist playlist = activity.currentPlaylist;
      boolean changed = false;

      if( playlist != null && activity.cacheService != null )
      {
        boolean fileCachingEnabled = CachePrefs.isFileCachingEnabled();
        boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

        if( activity.audioService != null )
        {
          // Without a matching playlist the current item is AudioItem.empty(), and matchingItem is
          // only used together with matchingPlaylist.
          boolean matchingPlaylist = activity.currentPlaylist.matches(
                  activity.audioService.getPlaylist() );
          AudioItem currentItem = matchingPlaylist ?
                  activity.audioService.getCurrentItem() :
                  AudioItem.empty();
          int itemCount = activity.currentPlaylist.size();
          for( int i = 0; i < itemCount && !isCancelled(); i++ )
          {
            AudioItem item =
                    activity.currentPlaylist.getItem( i );
            if( item == null )
              continue;
            String uri = item.uri;

            boolean matchingItem = item.isSameTrack( currentItem );

            if( activity.cacheService.isTracked( uri ) )
            {
              CacheItem cacheItem =
                      activity.cacheService.getCacheItem( uri );
              // A flagged file that is missing, or any flagged file while file caching is off,
              // loses its flag.
              if( cacheItem.hasFile )
              {
                // Check file still exists
                if( !( fileCachingEnabled &&
                        activity.isCachedFileExisting( cacheItem.fileName ) ) )
                {
                  activity.cacheService.setFileFlag( uri, false );
                  changed = true;
                }
              }
              else if( cacheItem.status == CacheItem.Status.DOWNLOADED )
              {
                // A DOWNLOADED entry without the flag gets it when the file exists and caching is
                // on; otherwise its status falls back to NONE.
                if( fileCachingEnabled &&
                        activity.isCachedFileExisting( cacheItem.fileName ) )
                  activity.cacheService.setFileFlag( uri, true );
                else
                  activity.cacheService.setFileStatus(
                          uri, CacheItem.Status.NONE );
                changed = true;
              }

              // status comes from the same cacheItem object fetched above.
              CacheItem.Status status = cacheItem.status;
              // Queued entries are downloaded when auto download is on; an entry still marked
              // playing or streaming that is not the current track becomes STOPPED. Example: track
              // 1 marked PLAYING while the service now plays track 2 gives track 1 STOPPED.
              if( autoDownload &&
                      status == CacheItem.Status.QUEUED )
              {
                if( item.isDownloadable() && !item.type.isLiveStream() )
                {
                  // Start/queue download
                  activity.cacheService.downloadFile( item.uri );
                }
              }
              else if( ( status == CacheItem.Status.PLAYING ||
                      status == CacheItem.Status.STREAMING ) &&
                      ( !matchingPlaylist || !matchingItem ) )
              {
                // Reset no longer current file
                activity.cacheService.setFileStatus( uri, CacheItem.Status.STOPPED );
                changed = true;
              }
            }

            // Refresh status for currently selected audio item
            //
            if( matchingPlaylist && matchingItem )
            {
              // The current track's status follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; in any other service state it is skipped and changed
              // is not set for it.
              if( activity.audioService.isPlaying() )
              {
                if( activity.audioService.isStreaming() )
                  activity.cacheService.setFileStatus(
                          uri, CacheItem.Status.STREAMING );
                else
                  activity.cacheService.setFileStatus(
                          uri, CacheItem.Status.PLAYING );
              }
              else
              {
                if( !activity.audioService.isPaused() )
                  continue;
                activity.cacheService.setFileStatus(
                        uri, CacheItem.Status.PAUSED );
              }
              changed = true;
            }
          }
        }
        else // audioService == null
        {
          // Without the service only the file checks run; playback states are not touched.
          int itemCount = activity.currentPlaylist.size();
          for( int i = 0; i < itemCount && !isCancelled(); i++ )
          {
            AudioItem item =
                    activity.currentPlaylist.getItem( i );
            if( item == null )
              continue;
            String uri = item.uri;
            if( activity.cacheService.isTracked( uri ) )
            {
              CacheItem cacheItem = activity.cacheService.getCacheItem( uri );
              if( cacheItem.hasFile )
              {
                // Check file still exists
                if( fileCachingEnabled &&
                        activity.isCachedFileExisting( cacheItem.fileName ) )
                  continue;
                activity.cacheService.setFileFlag( uri, false );
              }
              else
              {
                if( cacheItem.status != CacheItem.Status.DOWNLOADED )
                  continue;
                if( fileCachingEnabled &&
                        activity.isCachedFileExisting( cacheItem.fileName ) )
                  activity.cacheService.setFileFlag( uri, true );
                else
                  activity.cacheService.setFileStatus(
                          uri, CacheItem.Status.NONE );
              }
              changed = true;
            }
          }
        }
      }
      else if( activity.currentPlaylist != null )
      {
      }
      // Returned boxed as a Boolean for onPostExecute.
      return changed;
    }

    /**
     * Empty override; a cancelled task ends without a redraw.
     */
    @Override
    protected final void onCancelled()
    {
    }
  }
}
