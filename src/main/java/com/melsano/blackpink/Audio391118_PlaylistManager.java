/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a file, rejects it if it is too old,
 * and keeps the result in the static lastPlaylist. An expand rebuilds lastPlaylist from four
 * string-array resources and can then save it; a save writes lastPlaylist to a path. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so other components can poll
 * it through the static is... checks. A cancel intent is caught on the main thread in
 * onStartCommand, which flags the running task and stops the service.
 */
package com.melsano.blackpink;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio391118_PlaylistManager
   extends IntentService
{
   /**
    * The name given to super names the worker thread that runs onHandleIntent.
    */
   public Audio391118_PlaylistManager() {
      super("Audio391118_PlaylistManager");
   }

   /**
    * @param lp the lastPlaylist to set
    */
   static void setLastPlaylist(Playlist lp) {
      lastPlaylist = lp;
   }

   /**
    * @return the lastPlaylist
    */
   static Playlist getLastPlaylist() {
      return lastPlaylist;
   }
  
   /**
    * True from onCreate to onDestroy. A busy status stored by a process that has since ended is not
    * current, so the checks below need a running manager.
    */
   private static boolean running;

   @Override
   public void onCreate() {
      super.onCreate();
      running = true;

      // A local broadcast manager delivers only to receivers registered in this process.
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While saving, loadTask holds the writer created in savePlaylist, so it is left untouched.
      // Otherwise a pending or running load is marked CANCELLED through its state field.
      if (status != PlaylistStatus.SAVING && loadTask != null) {
         if (loadTask.isPending() || loadTask.isRunning()) {
            loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
      }
      if (expandTask != null) {
         if (expandTask.isPending() || expandTask.isRunning()) {
            expandTask.cancel();
         }
      }
      // Cleared before super.onDestroy, so the static status checks stop reporting busy as soon as
      // the instance goes away.
      running = false;
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         final String action = intent.getAction();
         // onStartCommand runs on the main thread while onHandleIntent may still be busy on the
         // worker thread. A cancel therefore has to act here, because queued behind a long load it
         // would come too late. The volatile fields carry these flags across the two threads.
         if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loadTask != null) {
               loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expandTask != null) {
               expandTask.cancel();
            }
            stopSelf();
         }
      }
      // The cancel intent is still queued to the worker, where its branch in onHandleIntent does
      // nothing.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            Playlist p = null;

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 24 hours; zero or a negative value turns the age
            // check off in loadPlaylist.
            long maxPlaylistAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
               DEFAULT_MAX_AGE_MILLISECS);
            // An empty name is reported as ERROR_LOADING through the error broadcast, not as
            // not-loaded.
            if (filename == null || "".equals(filename)) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               sendError(filename, null);
               return;
            }
            // Load an existing playlist from filesystem.
            p = loadPlaylist(filename, maxPlaylistAgeMilliSecs);
            // Checked after the load returns, because a cancel from onStartCommand can arrive
            // mid-load; a cancelled load goes out as an error broadcast.
            if (cancelled || 
                (loadTask != null && loadTask.isCancelled()) ||
                (expandTask != null && expandTask.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               sendError(filename, null);
               return;
            }
            if (p != null) {
               if (p != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                  loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                  // lastPlaylist is set before the broadcast, so a receiver can fetch the playlist
                  // with getLastPlaylist.
                  setLastPlaylist(p);
                  loadedIntent.putExtra(EXTRA_FILENAME, filename);
                  loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                  broadcastManager.sendBroadcast(loadedIntent);
               }
            } else {
               Intent loadedIntent = new Intent();
               loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
               loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
               // The status tells receivers why nothing loaded, such as STALE or NOT_FOUND from
               // loadPlaylist.
               loadedIntent.putExtra(EXTRA_STATUS, status.name());
               loadedIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(loadedIntent);
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist p = null;

            // Expanding works only on a playlist left by an earlier load or expand in this
            // process.
            Playlist lastPlayList = getLastPlaylist();
            if (lastPlayList == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendError(null, null);
               return;
            }
            String playlistId = lastPlayList.id;
            // Each id falls back to 0 when its extra is absent, so callers must pass all four.
            int filesResource = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResource = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResource = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResource = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String savePath = intent.getStringExtra(EXTRA_FILENAME);
            // A null path passes this test; savePlaylist then rejects it and reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(savePath) &&
               intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            // Pre-pack the playlist with the hardcoded resources.
            Resources res = null;
            if (cancelled) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               sendError(null, lastPlayList.id);
               return;
            } else if (lastPlayList != null) {
               res = getResources();
            }
            if (res == null) {
               p = null;
            } else {
               // The expander keeps the id and folder of the last playlist, so the result replaces
               // it under the same id.
               expandTask =  new Playlist.PlaylistExpander(lastPlayList.id, lastPlayList.folder);
               if (expandTask == null) {
                  p = null;
               } else {
                  String[] files = res.getStringArray(filesResource);
                  String[] titles = res.getStringArray(titlesResource);
                  String[] descriptions = res.getStringArray(descriptionsResource);
                  String[] trackTypes = res.getStringArray(trackTypesResource);
                  expandTask.updateMode = lastPlayList.updateMode;
                  expandTask.playMode = lastPlayList.playMode;
                  expandTask.repeatMode = lastPlayList.repeatMode;
                  expandTask.ownerClassName = lastPlayList.ownerClassName;
                  // The new playlist keeps the id, folder, update, play and repeat modes and owner
                  // class name of the last playlist.
                  p = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
               }
            }
            // A cancel that reached expandTask during addTracks or build stops the result from
            // being published.
            if (expandTask != null && expandTask.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               sendError(null, lastPlayList.id);
               return;
            }
            if (p != null) {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService is told first, then lastPlaylist is replaced and receivers get the
               // id.
               AudioService.onPlaylistExpanded(p);
               if (p != null) {
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                  expandedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                  setLastPlaylist(p);
                  expandedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                  broadcastManager.sendBroadcast(expandedIntent);
               }
               if (saveAfterExpanding) {
                  // Runs after the expanded broadcast, so a failed save only changes the status to
                  // ERROR_SAVING and sends an error broadcast.
                  savePlaylist(p, savePath);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendError(null, playlistId);
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String savePath = intent.getStringExtra(EXTRA_FILENAME);
            // With no earlier load or expand, lastPlaylist is null and savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(getLastPlaylist(), savePath);
         } else if (ACTION_CANCEL.equals(action)) {
         }
      }
   }

   /**
    * Load a playlist from the filesystem, checking its age.
    */
   private Playlist loadPlaylist(String filename,
      long maxPlaylistAgeMilliSecs)
   {
      Playlist playlist = null;
      loadTask = new Playlist.PlaylistLoader();
      if (loadTask != null) {
         try {
            // Taken before the load, so the time the load takes does not count toward the
            // playlist's age.
            long loadStartMillis = System.currentTimeMillis();
            loadTask.load(this, filename);
            if (loadTask.isCancelled() || loadTask.hasFailed()) {
               if (loadTask.hasFailed()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
            } else {
               // Example: a load that starts at 10,000 ms for a file last modified at 4,000 ms
               // gives an age of 6,000. With a 5,000 ms limit that file is STALE.
               long ageMillis = loadStartMillis - loadTask.lastModifiedMillis;
               // A negative age, meaning a modification time after the load began, is also treated
               // as STALE. The result is left null so the caller broadcasts not-loaded.
               if (maxPlaylistAgeMilliSecs > 0 &&
                  (ageMillis < 0 || ageMillis > maxPlaylistAgeMilliSecs)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = loadTask.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Save a playlist off to filesystem
    */
   private void savePlaylist(Playlist modifiedPlaylist, String savePath)
   {
      if (modifiedPlaylist == null || savePath == null || "".equals(savePath)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         sendError(savePath, null);
         return;
      }
      setStatus(PlaylistStatus.SAVING);
      // The loadTask field is reused to hold the writer, which is why onDestroy skips cancelling
      // it while saving.
      loadTask = new Playlist.PlaylistLoader(modifiedPlaylist);
      if (loadTask == null) {
         return;
      }
      try {
         loadTask.save(this, savePath);
         setStatus(PlaylistStatus.SAVED);
         Intent savedIntent = new Intent();
         savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
         savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
         savedIntent.putExtra(EXTRA_FILENAME, savePath);
         broadcastManager.sendBroadcast(savedIntent);
      } catch (IOException e) {
         e.printStackTrace();
         setStatus(PlaylistStatus.ERROR_SAVING);
         sendError(savePath, null);
         return;
      }
   }

   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;

      SharedPreferences prefs =
         getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (prefs != null) {
         android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null) {
            prefsEditor.putString(PREF_STATUS, newStatus.name());
            // commit writes synchronously, so a getStatus call that follows sees the new value.
            prefsEditor.commit();
         }
      }
   }

   /**
    * Returns UNKNOWN when no status was ever written. valueOf throws if the stored string is not a
    * constant name.
    */
   static PlaylistStatus getStatus(ContextWrapper cw) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs =
         cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
      if (prefs != null && prefs.contains(PREF_STATUS)) {
         status = PlaylistStatus.valueOf(
            prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   static boolean isExpanding(ContextWrapper cw) {
      PlaylistStatus status = getStatus(cw);
      // The stored status can outlive the service, so it counts only while an instance is running.
      return (running && status == PlaylistStatus.EXPANDING);
   }

   static boolean isLoadingOrExpanding(ContextWrapper cw) {
      PlaylistStatus status = getStatus(cw);
      return (running && (status == PlaylistStatus.LOADING ||
         status == PlaylistStatus.EXPANDING));
   }

   static boolean isSavingOrExpanding(ContextWrapper cw) {
      PlaylistStatus status = getStatus(cw);
      return (running && (status == PlaylistStatus.SAVING ||
         status == PlaylistStatus.EXPANDING));
   }

   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(
         Audio391118_PlaylistManager.ACTION_LOAD, null, context, Audio391118_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns off the staleness check for loads started with this intent.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * The error broadcast always carries the current status; the filename and id are added only
    * when they are non-null.
    */
   private void sendError(String filename, String playlistId) {
      Intent failedIntent = new Intent();
      failedIntent.setAction(ACTION_BROADCAST_ERROR);
      failedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      failedIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         failedIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         failedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(failedIntent);
   }

   /**
    * Matches the start of the action and broadcast strings below; the extra keys use a shorter
    * prefix.
    */
   public static String getActionPrefix() {
      return "com.melsano.blackpink.Audio391118.PlaylistManager.";
   }

   /**
    * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day.
    */
   private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
   private static final String PREFS_NAME = "com.melsano.blackpink.Audio391118.PlaylistManager";
   private static final String PREF_STATUS = "STATUS";
   private static final String ACTION_LOAD = "com.melsano.blackpink.Audio391118.PlaylistManager.action.LOAD";
   private static final String ACTION_EXPAND = "com.melsano.blackpink.Audio391118.PlaylistManager.action.EXPAND";
   private static final String ACTION_CANCEL = "com.melsano.blackpink.Audio391118.PlaylistManager.action.CANCEL";
   private static final String ACTION_SAVE = "com.melsano.blackpink.Audio391118.PlaylistManager.action.SAVE";
   private static final String EXTRA_FILENAME = "com.melsano.blackpink.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_PLAYLIST_ID = "com.melsano.blackpink.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_STATUS = "com.melsano.blackpink.PlaylistManager.extra.STATUS";
   private static final String EXTRA_FILES_RES_ID = "com.melsano.blackpink.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.melsano.blackpink.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.melsano.blackpink.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.melsano.blackpink.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.melsano.blackpink.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.melsano.blackpink.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
      "com.melsano.blackpink.Audio391118.PlaylistManager.broadcast.PLAYLIST_LOADED";
   private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
      "com.melsano.blackpink.Audio391118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
      "com.melsano.blackpink.Audio391118.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
      "com.melsano.blackpink.Audio391118.PlaylistManager.broadcast.PLAYLIST_SAVED";
   private static final String ACTION_BROADCAST_ERROR =
      "com.melsano.blackpink.Audio391118.PlaylistManager.broadcast.ERROR";

   /**
    * Static, so a playlist loaded under one service instance is still there for a later expand or
    * save intent.
    */
   private static Playlist lastPlaylist;
   private android.support.v4.content.LocalBroadcastManager broadcastManager;
   /**
    * Volatile because it is written on the worker thread and read by onDestroy on the main thread.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistLoader loadTask;
   private volatile Playlist.PlaylistExpander expandTask;
   private volatile boolean cancelled;
}
