/*
 * Runs playlist loading, expansion and saving as an IntentService, so each request arrives as an
 * action intent and runs in turn on one worker thread. Results and errors go out as local
 * broadcasts. Each status change is also written to private shared preferences, so the static
 * isLoading, isExpanding and isSaving helpers can answer for other components. The playlist from a
 * successful load or expansion is kept in a static field, and EXPAND and SAVE work on that field,
 * so a LOAD or a setCurrentPlaylist call must come first. CANCEL is handled on the main thread in
 * onStartCommand by setting flags that the worker checks after it loads or expands.
 */
package com.mivorio.dev731714.app805204;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621957_PlaylistManager extends IntentService {
  /**
   * Actions that onHandleIntent dispatches on; of these, only LOAD has a factory method here.
   */
  private static final String ACTION_CANCEL =
      "com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
  private static final String ACTION_LOAD =
      "com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.action.LOAD"; //$NON-NLS-1$
  private static final String ACTION_EXPAND =
      "com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
  private static final String ACTION_SAVE =
      "com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.action.SAVE"; //$NON-NLS-1$

  /**
   * Sent through LocalBroadcastManager, so only receivers registered in this app process get them;
   * ERROR always carries EXTRA_STATUS and may carry the filename or the playlist ID.
   */
  private static final String BROADCAST_ERROR =
      "com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
  static final String BROADCAST_PLAYLIST_LOADED =
      "com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
  static final String BROADCAST_PLAYLIST_NOT_LOADED =
      "com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
  static final String BROADCAST_PLAYLIST_EXPANDED =
      "com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
  static final String BROADCAST_PLAYLIST_SAVED =
      "com.mivorio.dev731714.app805204.Audio621957.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$

  private static final String EXTRA_FILENAME =
      "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
  static final String EXTRA_PLAYLIST_ID =
      "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
  static final String EXTRA_FILES_RES_ID =
      "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
  static final String EXTRA_TITLES_RES_ID =
      "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
  static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
  static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
  static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
  static final String EXTRA_STATUS =
      "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

  /**
   * Name of the private preferences file; the status enum's name is stored under PREFS_KEY_STATUS.
   */
  private static final String PREFS_NAME =
      "com.mivorio.dev731714.app805204.Audio621957.PlaylistManager"; //$NON-NLS-1$
  private static final String PREFS_KEY_STATUS = "STATUS"; //$NON-NLS-1$

  /**
   * Static, so the playlist outlives this service instance, which stops itself once its queue is
   * empty, and stays available to later starts while the process lives.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread writes these fields and the main thread reads them in
   * onStartCommand and onDestroy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Only ever set to true, so any LOAD or EXPAND still handled by this instance after a CANCEL
   * ends as cancelled.
   */
  private volatile boolean cancelled;

  public Audio621957_PlaylistManager() {
    super("Audio621957_PlaylistManager"); //$NON-NLS-1$
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // During a save the loader is the one writing the file, so it is left alone; a running or
    // pending expander is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // This is handled here because onHandleIntent runs one intent at a time, so a queued CANCEL
      // would only be seen after the running work finished; marking the loader and expander lets
      // that work end early.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    // The intent, including a CANCEL, is still queued for onHandleIntent, which ignores CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no extra, the maximum age is 86400000 ms, which is 24 hours; createLoadIntent
        // passes 0, which turns the age check off.
        final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) { //$NON-NLS-1$
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        // The cancel flags are checked only after the load returns, because a cancel can arrive
        // while it runs; a cancelled load is reported as CANCELLED_LOADING even if a playlist came
        // back.
        final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
        // if we have been cancelled or the loader has been abandoned, just get out
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // On success the playlist becomes the shared current playlist that later EXPAND and SAVE
        // intents use.
        if (playlist != null) {
          // tell everyone we have succeeded and provide the playlist ID
          if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        // we've got a problem
        else {
          // The status sent here is the one loadPlaylist left, such as STALE, NOT_FOUND or
          // ERROR_LOADING, so receivers can tell why the load failed.
          final Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // The static field is read once, so the rest of this branch works on one instance even if
        // setCurrentPlaylist replaces it.
        final Playlist pl = currentPlaylist;
        if (pl == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String plId = pl.id;
        // find out what to expand
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String toFileName = intent.getStringExtra(EXTRA_FILENAME);
        // A save needs both the flag and a name other than the empty string; a null name gets past
        // this check, but savePlaylist then rejects it with ERROR_SAVING.
        final boolean saveAfterExpanding = !"".equals(toFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, pl.id);
          playlist = null;
          return;
        }
        else if (pl != null) {
          final Resources res = getResources();
          if (res != null) {
            // The expander is built from the current playlist's id and title, takes its author,
            // description, image URL and link, and is then given the four resource arrays.
            expander = new Playlist.PlaylistExpander(pl.id, pl.title);
            if (expander != null) {
              final String[] files = res.getStringArray(filesResId);
              final String[] titles = res.getStringArray(titlesResId);
              final String[] descriptions = res.getStringArray(descriptionsResId);
              final String[] trackTypes = res.getStringArray(trackTypesResId);
              expander.author = pl.author;
              expander.description = pl.description;
              expander.imageUrl = pl.imageUrl;
              expander.link = pl.link;
              playlist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // if the expander has been cancelled, just get out
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, plId);
          return;
        }
        if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives pl, the playlist as it was before expansion, while the built
          // result replaces currentPlaylist just below.
          AudioService.onPlaylistExpanded(pl);
          // tell everyone we have succeeded and provide the playlist ID
          if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          // The save runs on this same worker thread before the next queued intent, so the status
          // moves from EXPANDED to SAVED or ERROR_SAVING.
          if (saveAfterExpanding) {
            savePlaylist(playlist, toFileName);
          }
        }
        // we've got a problem
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, plId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // This saves whatever playlist is current; if none has been loaded or expanded, or the
        // name is null or empty, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // we have to handle this in the service stuff in onStartCommand()
      }
    }
  }

  /**
   * The status is persisted on every change so that readStatus, called from other components, sees
   * the latest stage.
   */
  private void setStatus(PlaylistStatus pStatus) {
    status = pStatus;
    saveStatus(PREFS_KEY_STATUS, status);
  }

  private void broadcastPlaylistSaved(String filename) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * The broadcast carries the status field as it is now, so callers set the error status before
   * calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The loader field now wraps this playlist, and onDestroy skips cancelling it while the status
    // is SAVING.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    // A successful save returns at once; an IOException falls through to ERROR_SAVING below.
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
      return;
    }
    catch (IOException e) {
      e.printStackTrace();
      // fall through
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before the load, so the age is measured from the start of this call.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Example: with a maximum age of 86400000 and a timestamp 90000000 ms before now, the
          // age exceeds the limit, so the status becomes STALE and null is returned; a timestamp
          // in the future gives a negative age and is also stale.
          long age = now - loader.timestamp;
          // a maximum age of 0 or less disables the age check
          if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (!loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnf) {
        setStatus(PlaylistStatus.NOT_FOUND);
        // fall through
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        // fall through
      }
    }
    return playlist;
  }

  /**
   * The maximum age is set to 0, so a file loaded through this intent is accepted whatever its
   * timestamp.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent downloadIntent = new Intent(ACTION_LOAD, null, context, Audio621957_PlaylistManager.class);
    downloadIntent.putExtra(EXTRA_FILENAME, filename);
    downloadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return downloadIntent;
  }

  public static String getKeyPrefix() {
    return PREFS_NAME + "."; //$NON-NLS-1$
  }

  private void saveStatus(String key, PlaylistStatus pstatus) {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, pstatus.name());
        // commit writes synchronously on the calling thread, which is the worker thread for every
        // call from onHandleIntent.
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException if
   * the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading here and as saving in isSaving, so both return true while an
    // expansion runs.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
}
