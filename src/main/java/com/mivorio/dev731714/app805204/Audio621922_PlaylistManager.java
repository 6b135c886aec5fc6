/*
 * Loads, expands and saves one process-wide Playlist, handling one request intent at a time on the
 * IntentService worker thread. A load reads a file through Playlist.PlaylistLoader and checks how
 * old it is, an expand builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander, and a save writes the shared playlist to a file. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, so the static status
 * helpers can check progress from outside the service. Results go out through local broadcasts and
 * through the static sharedPlaylist, which load and expand replace on success.
 */
package com.mivorio.dev731714.app805204;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621922_PlaylistManager extends IntentService {

  /**
   * Used by all four actions and all five broadcast actions, and exposed through getPackagePrefix
   * so that outside code can build the same names.
   */
  private static final String PACKAGE_PREFIX = "com.mivorio.dev731714.app805204.Audio621922.PlaylistManager.";

  // Intent extras use a prefix without the "Audio621922." part
  private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app805204.PlaylistManager.";

  private static final String ACTION_LOAD =
    PACKAGE_PREFIX + "action.LOAD";
  private static final String ACTION_SAVE =
    PACKAGE_PREFIX + "action.SAVE";
  private static final String ACTION_EXPAND =
    PACKAGE_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL =
    PACKAGE_PREFIX + "action.CANCEL";

  private static final String BROADCAST_PLAYLIST_LOADED =
    PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_EXPANDED =
    PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_SAVED =
    PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
    PACKAGE_PREFIX + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

  private static final String EXTRA_FILENAME =
    EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID =
    EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS =
    EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
    EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_FILES_RES_ID =
    EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  /**
   * Name of the preferences file that holds the status; saveStatus and readStatus must both use
   * it.
   */
  private static final String PREFERENCES_NAME =
    "com.mivorio.dev731714.app805204.Audio621922.PlaylistManager";

  private static final String PREFERENCE_STATUS = "STATUS";

  /**
   * 24 h × 60 min × 60 s × 1000 ms; the maximum age used for a load intent that has no
   * EXTRA_MAX_AGE_MILLISECS.
   */
  private static final long MILLISECS_IN_DAY = 86400000L;

  /**
   * These fields are volatile because onStartCommand and onDestroy read or change them on the main
   * thread while onHandleIntent writes them on the worker thread.
   */
  private volatile PlaylistStatus status;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  /**
   * Once ACTION_CANCEL sets this, every later load or expand handled by this instance reports
   * cancellation.
   */
  private volatile boolean cancelled;

  /**
   * Static so it outlives each service instance; callers put a playlist here before save or
   * expand, and read it back after the loaded or expanded broadcast.
   */
  private static Playlist sharedPlaylist;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Audio621922_PlaylistManager() {
    super("Audio621922_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  public static String getPackagePrefix() {
    return PACKAGE_PREFIX;
  }

  /**
   * A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp, unlike the
   * one-day default used when the extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
      Audio621922_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }


  /**
   * Returns null unless the file loads without being cancelled or failing and is fresh enough. On
   * success the playlist also goes to AudioService.onPlaylistLoaded. A cancelled or failed load
   * leaves the status unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    Playlist playlist = null;
    //noinspection ConstantConditions
    if ((loader = new Playlist.PlaylistLoader()) != null) {
      try {
        // The time is taken before loading, so the time spent loading does not count toward the
        // age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!(loader.isCancelled() || loader.hasFailed())) {
            long age = now - loader.timestamp;
          // A maxAge of zero or less accepts any age; otherwise the age must be between 0 and
          // maxAge. With the one-day default, a file stamped 2 hours ago (age 7200000) is FRESH,
          // one stamped 25 hours ago (90000000) is STALE, and a timestamp later than now gives a
          // negative age and is STALE too.
          if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
            playlist = loader.getPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            updateStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        // This catch must come before the IOException catch because FileNotFoundException is a
        // subclass; a missing file is reported as NOT_FOUND rather than as an error.
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Writes through a new loader that wraps the playlist; a null playlist or a null or empty
   * filename fails without touching any file. Both outcomes are broadcast: SAVED with the
   * filename, or ERROR with the status.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    updateStatus(PlaylistStatus.SAVING);
    //noinspection ConstantConditions
    if ((playlist == null) || (filename == null) || "".equals(filename)
        || ((loader = new Playlist.PlaylistLoader(playlist)) == null)) {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      try {
        loader.save(this, filename);
        updateStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  private void updateStatus(PlaylistStatus newStatus) {
    // Every change is saved at once, so readStatus in another component sees the same value as
    // this field.
    status = newStatus;
    saveStatus(PREFERENCE_STATUS, status);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers which step failed; the filename and the id are added only
    // when they are known.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  @SuppressWarnings("SameParameterValue")
  private void saveStatus(String keyName, PlaylistStatus newStatus) {
    SharedPreferences settings = getSharedPreferences(
      PREFERENCES_NAME, MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor settingsEditor = settings.edit();
      if (settingsEditor != null) {
        settingsEditor.putString(keyName, newStatus.name());
        // commit writes synchronously before returning, so the stored status is current before the
        // next broadcast is sent.
        settingsEditor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status has ever been stored; saveStatus stores name(), which valueOf
   * turns back into the constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences(
          PREFERENCES_NAME, Context.MODE_PRIVATE);
    if ((settings != null) && settings.contains(PREFERENCE_STATUS)) {
      String statusString = settings.getString(PREFERENCE_STATUS,
        PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusString);
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) ||
      (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) ||
      (status == PlaylistStatus.EXPANDING);
  }

  /**
   * ACTION_SAVE and ACTION_EXPAND read the playlist from here, not from an intent extra, so it
   * must be set before those intents are sent.
   */
  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Obtained here, before any intent is handled, because every broadcast helper uses it.
    broadcastManager =
      android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  /**
   * A save in progress keeps its loader; otherwise a pending or running loader is marked
   * CANCELLED. A pending or running expander is cancelled whatever the status.
   */
  @Override
  public void onDestroy() {
    // Don't cancel a playlist save just because we're destroyed
    if (status != PlaylistStatus.SAVING) {
      // Cancel any reference to a Playlist that has not been made
      // available for garbage collection
      if ((loader != null) && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // Cancel any playlist expansion
    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the main thread as each intent arrives, before IntentService queues it, so a cancel
   * takes effect while an earlier load or expand is still running on the worker thread.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        // Cancel any loader reference to a Playlist that has not been
        // made available for garbage collection
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Cancel any playlist expansion
        if (expander != null) {
          expander.cancel();
        }
        // Stop this service
        stopSelf();
      }
    }

    // The cancel intent is still queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Each branch sets an in-progress status first, so readStatus reports it while the work runs.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_EXPAND.equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = sharedPlaylist;
        if (playlist != null) {
          final String playlistId = playlist.id;
          final int filesResId = intent.getIntExtra(
            EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(
            EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(
            EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(
            EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns off saving even when the flag is set.
          boolean saveAfterExpanding = !"".equals(filename) &&
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expandedPlaylist = null;
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              if ((expander = new Playlist.PlaylistExpander(
                    playlist.id, playlist.title)) != null) {
                // Each of the four extras must name a string-array resource; the default of 0
                // names none.
                final String[] files = resources.getStringArray(
                  filesResId);
                final String[] titles = resources.getStringArray(
                  titlesResId);
                final String[] descriptions = resources.
                  getStringArray(descriptionsResId);
                final String[] types = resources.getStringArray(
                  trackTypesResId);
                // The list's author, description, image and link carry over to the expanded playlist.
                expander.author = playlist.author;
                expander.description = playlist.description;
                expander.imageUrl = playlist.imageUrl;
                expander.link = playlist.link;
                // The repeat and shuffle modes of the source playlist are copied as well.
                expander.repeatMode = playlist.repeatMode;
                expander.shuffleMode = playlist.shuffleMode;
                // expand fills the tracks from the four parallel arrays and build produces the new
                // Playlist; expandedPlaylist stays null if the resources or the expander were
                // unavailable.
                expandedPlaylist = expander.expand(files, titles,
                  descriptions, types).build();
              }
            }
          }
          // A cancelled expander is reported as CANCELLED_EXPANDING even if it produced a
          // playlist.
          if ((expander == null) || !expander.isCancelled()) {
            if (expandedPlaylist != null) {
              updateStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(playlist);
              // Broadcast Audio621922.PLAYLIST_EXPANDED
              if (expandedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the shared one before the broadcast, so a
                // receiver that calls getSharedPlaylist gets it.
                sharedPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                  expandedPlaylist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              if (saveAfterExpanding) {
                // The save runs on this thread after the EXPANDED broadcast and sends its own
                // SAVED or ERROR broadcast.
                savePlaylist(expandedPlaylist, filename);
              }
            } else {
              updateStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          } else {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // There is no shared playlist to expand, so the error carries neither a filename nor an
          // id.
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_LOAD.equals(action)) {
        updateStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
        Playlist playlist = null;
        // noinspection ConstantConditions
        if ((filename != null) && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAge);
          // Any of the three cancellation signals turns the result into CANCELLED_LOADING, even
          // when a playlist was read; a cancelled expander left from an earlier expand also
          // counts.
          if (!cancelled &&
              ((loader == null) || !loader.isCancelled()) &&
              ((expander == null) || !expander.isCancelled())) {
            if (playlist != null) {
              // Broadcast Audio621922.PLAYLIST_LOADED
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // As with expand, the playlist is published before the broadcast is sent.
                sharedPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                  playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
            } else {
              // Broadcast that the saved Playlist could not be loaded
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
              // ERROR_LOADING, so receivers can tell why no playlist was loaded.
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          // A missing or empty filename fails before any file is read.
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        updateStatus(PlaylistStatus.SAVING);
        // savePlaylist sets SAVING again; the playlist saved is the shared one.
        final Playlist playlist = sharedPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist,filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // NOP. Cancel processed in onStartCommand
      }
    }
  }
}
