/*
 * Loads, expands and saves one playlist on an IntentService worker thread, one queued intent at a
 * time, and keeps the result in a static current playlist shared with other classes through
 * setPlaylist and getPlaylist. Each step writes a PlaylistStatus both to a volatile field and to
 * private SharedPreferences, so the static helpers such as readStatus can answer from any
 * component without holding this instance. Outcomes go out as local broadcasts carrying the status
 * name, filename or playlist id. A cancel intent is handled at once on the main thread by flagging
 * the current loader and expander, and the worker checks those flags after its work returns.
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

public class Audio621916_PlaylistManager extends IntentService
{
  /**
   * Action and broadcast names are built from PREFIX, but extra keys use the different
   * EXTRA_PREFIX, so receivers must read extras under EXTRA_PREFIX; the preferences file is also
   * named after PREFIX.
   */
  private static final String PREFIX = "com.mivorio.dev731714.app805204.Audio621916.PlaylistManager";
  private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app805204.PlaylistManager";
  private static final String SP_NAME = PREFIX;
  private static final String SP_KEY_STATUS = "STATUS";

  private static final String BROADCAST_PLAYLIST_LOADED =
    PREFIX + ".broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    PREFIX + ".broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    PREFIX + ".broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
    PREFIX + ".broadcast.ERROR";

  private static final String ACTION_LOAD =
    PREFIX + ".action.LOAD";
  private static final String ACTION_SAVE =
    PREFIX + ".action.SAVE";
  private static final String ACTION_CANCEL =
    PREFIX + ".action.CANCEL";
  private static final String ACTION_EXPAND =
    PREFIX + ".action.EXPAND";

  private static final String EXTRA_FILENAME =
    EXTRA_PREFIX + ".extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID =
    EXTRA_PREFIX + ".extra.PLAYLIST_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_FILES_RES_ID =
    EXTRA_PREFIX + ".extra.FILES_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    EXTRA_PREFIX + ".extra.TITLES_RES_ID";
  private static final String EXTRA_STATUS =
    EXTRA_PREFIX + ".extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

  /**
   * Used only when a load intent lacks the max-age extra: 24 * 60 * 60 * 1000 = 86,400,000 ms.
   */
  private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hours
  /**
   * loadPlaylist checks staleness only when the max age is above zero, so this value turns the
   * check off.
   */
  private static final long NO_PLAYLIST_AGE_CHECK = 0L;

  /**
   * Static, so it outlives each service instance; it is replaced by setPlaylist and by the loaded
   * and expanded broadcasts.
   */
  private static Playlist currentPlaylist = null;

  private LocalBroadcastManager broadcastManager;

  /**
   * These are volatile because onStartCommand and onDestroy read them on the main thread while
   * onHandleIntent replaces them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;

  public Audio621916_PlaylistManager()
  {
    super("Audio621916_PlaylistManager");
  }

  static void setPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns UNKNOWN when no status has been stored yet; otherwise the stored text is turned back
   * into the enum, and it matches because saveStatus writes value.name().
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = contextWrapper.getSharedPreferences(SP_NAME, MODE_PRIVATE);
    if (sp != null) {
      if (sp.contains(SP_KEY_STATUS)) {
        result = PlaylistStatus.valueOf(sp.getString(SP_KEY_STATUS,
                                                     PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING);
  }

  /**
   * The max age is set to NO_PLAYLIST_AGE_CHECK, so a load started from this intent never ends as
   * STALE.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent i = new Intent(ACTION_LOAD, null, context, Audio621916_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    i.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_PLAYLIST_AGE_CHECK);
    return i;
  }

  private void saveStatus(final String key, final PlaylistStatus value)
  {
    SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString(key, value.name());
        // commit writes synchronously, so a readStatus call that follows setStatus sees the new
        // value at once.
        ed.commit();
      }
    }
  }

  /**
   * Every status change goes through here so that the field used in broadcast extras and the
   * stored copy read by readStatus stay equal.
   */
  private void setStatus(final PlaylistStatus status)
  {
    this.status = status;
    saveStatus(SP_KEY_STATUS, status);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While a save is running the loader holds the playlist being written, so only a load is
    // marked cancelled; the expander is cancelled in either case.
    if (status != PlaylistStatus.SAVING) {
      // stop loading
      if (loader != null
          && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Returns the playlist only when the load neither failed nor was cancelled and the age check
   * passes. It otherwise returns null after setting STALE, NOT_FOUND or ERROR_LOADING; a failure
   * or cancel reported without an exception sets no status here.
   */
  private Playlist loadPlaylist(final String fileName,
                                final long maxAgeMillis)
  {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, fileName);
        if (!loader.isCancelled()
            && !loader.hasFailed()) {
          // The time is taken before loading. With a max age of 86,400,000 and a timestamp 25
          // hours before now, the age is 90,000,000, which is more than the max, so the result is
          // STALE; a timestamp later than now gives a negative age and is also STALE.
          long loadingAgeMillis = now - loader.timestamp;
          if (maxAgeMillis > 0l
              && (loadingAgeMillis < 0l || loadingAgeMillis > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(result);
          }
        }
      }
      catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void savePlaylist(final Playlist playlist,
                            final String fileName)
  {
    boolean ok = true;
    // A null playlist or a null or empty filename skips the save entirely and ends in ERROR_SAVING
    // with an error broadcast.
    if (playlist == null || fileName == null || "".equals(fileName)) {
      ok = false;
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // The loader is replaced by one wrapping the playlist while the status is SAVING, so
      // onDestroy leaves it running.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      else {
        try {
          loader.save(this, fileName);
          setStatus(PlaylistStatus.SAVED);
          // The SAVED broadcast is sent only after the write returns without an IOException.
          broadcastPlaylistSaved(fileName);
        }
        catch (IOException ioe) {
          ioe.printStackTrace();
          ok = false;
        }
      }
    }
    if (!ok) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    boolean ok;
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
        ok = fileName != null && !"".equals(fileName);
        if (!ok) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
        else {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation wins over a successful load: even a loaded playlist is dropped, and
          // CANCELLED_LOADING is broadcast instead.
          if (cancelled
              || (loader != null && loader.isCancelled())
              || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else if (playlist != null) {
            broadcastPlaylistLoaded(playlist, fileName);
          }
          else {
            // status was already set while loading (stale, not found, error)
            broadcastPlaylistNotLoaded(fileName);
          }
        }
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancel is handled in onStartCommand.
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the static current playlist; when it is null the result is
        // ERROR_EXPANDING with no filename or id in the broadcast.
        Playlist playlist = currentPlaylist;
        if (playlist != null) {
          String originalPlaylistId = playlist.id;
          Playlist expandedPlaylist = null;
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                     0);
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                                              0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                                   0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                               0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, so saving can still be requested; savePlaylist then
          // rejects the null name with ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                        false);
          // A cancel that arrives before expansion starts returns here without building anything.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);
            return;
          }
          else {
            Resources resources = getResources();
            if (resources != null) {
              // The expander is given the original id and title, and the copied author,
              // description, image URL and link carry the original metadata into the expanded
              // playlist.
              expander = new Playlist.PlaylistExpander(playlist.id,
                                                       playlist.title);
              if (expander != null) {
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] files = resources.getStringArray(filesResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                String[] titles = resources.getStringArray(titlesResId);
                expander.author = playlist.author;
                expander.description = playlist.description;
                expander.imageUrl = playlist.imageUrl;
                expander.link = playlist.link;
                // The arrays are read in the order descriptions, files, track types, titles, but
                // expand takes them as files, titles, descriptions, track types.
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                    .build();
              }
            }
          }
          // A cancel during expansion wins over a built playlist.
          if (expander != null
              && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylistId);
          }
          else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the original playlist, while the broadcast and the save use
            // the expanded one.
            AudioService.onPlaylistExpanded(playlist);
            broadcastPlaylistExpanded(expandedPlaylist);
            // The save runs after the expanded broadcast, so listeners see EXPANDED before SAVED
            // or the save error.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalPlaylistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again itself, so this early write only makes the status visible
        // slightly sooner.
        setStatus(PlaylistStatus.SAVING);
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      }
    }
  }

  /**
   * The expanded playlist becomes the current one before the broadcast; for null, nothing is sent
   * and the current playlist is kept.
   */
  private void broadcastPlaylistExpanded(Playlist playlist)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (playlist != null) {
      currentPlaylist = playlist;
      intent.putExtra(Audio621916_PlaylistManager.EXTRA_PLAYLIST_ID,
                      playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME,
                    filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The current status name lets receivers tell the CANCELLED_ and ERROR_ cases apart; filename
   * and id are added only when they are not null.
   */
  private void broadcastError(String filename,
                              String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(Audio621916_PlaylistManager.EXTRA_STATUS,
                    status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID,
                      playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
   * LOADING.
   */
  private void broadcastPlaylistNotLoaded(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS,
                    status.name());
    intent.putExtra(EXTRA_FILENAME,
                    filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Like the expanded broadcast, this replaces the current playlist only when the playlist is not
   * null, and only then sends.
   */
  private void broadcastPlaylistLoaded(Playlist playlist,
                                       String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (playlist != null) {
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME,
                      filename);
      intent.putExtra(EXTRA_PLAYLIST_ID,
                      playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  @Override
  public int onStartCommand(final Intent intent,
                            final int flags,
                            final int startId)
  {
    // This runs on the main thread as each intent arrives, so a cancel acts at once instead of
    // waiting behind the running job. The cancel intent is still queued by super and then ignored
    // in onHandleIntent. Unlike onDestroy, this marks the loader cancelled even during a save.
    if (intent != null) {
      if (ACTION_CANCEL.equals(intent.getAction())) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Only action and broadcast names begin with this string; extra keys use EXTRA_PREFIX.
   */
  public static String getPrefix()
  {
    return PREFIX + ".";
  }
}
