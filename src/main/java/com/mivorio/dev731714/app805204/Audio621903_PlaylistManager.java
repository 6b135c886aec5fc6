/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the result in a process-wide static playlist and reports each outcome as a local
 * broadcast. Every step records a PlaylistStatus both in a field and in shared preferences, so the
 * static readStatus helpers can see progress from outside the service. A load reads a file through
 * a PlaylistLoader and rejects it when it is older than a maximum age. An expand builds a new
 * playlist from four string-array resources and may then save it, and ACTION_CANCEL is acted on in
 * onStartCommand on the main thread while the worker may still be busy.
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

/**
 * Loads, expands and saves the single in-memory current playlist on the service's worker thread
 * and reports the results through local broadcasts.
 */
public class Audio621903_PlaylistManager extends IntentService {

  /**
   * Static, so it is shared by every instance and by the static getters, and it outlives a
   * destroyed service while the process lives. It is replaced only after a load or expand
   * succeeds, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy read and flag these on the main thread while the
   * worker thread replaces them; savePlaylist also puts its loader here.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Mirrors the value setStatus writes to preferences; broadcastError and the not-loaded broadcast
   * report it in EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;
  /**
   * Set by ACTION_CANCEL in onStartCommand on the main thread and read by the worker thread, hence
   * volatile.
   */
  private volatile boolean cancelled;

  public Audio621903_PlaylistManager() {
    super("Audio621903_PlaylistManager");
  }
  
  /**
   * Matches the start of the action and broadcast names; the EXTRA_ keys use a prefix without the
   * Audio621903 segment.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev731714.app805204.Audio621903.PlaylistManager.";
  }

	// Actions
  public static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio621903.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621903.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio621903.PlaylistManager.action.SAVE";
  public static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621903.PlaylistManager.action.CANCEL";

	// Broadcasts
  public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio621903.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio621903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio621903.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio621903.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.Audio621903.PlaylistManager.broadcast.ERROR";

	// Extras
  public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";

  // Shared Preference keys
	public static final String PREF_NAME = "com.mivorio.dev731714.app805204.Audio621903.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

	/**
	 * Returns UNKNOWN when nothing is stored, otherwise parses the name written by putStatus;
	 * valueOf throws IllegalArgumentException for a string that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusStr = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusStr);
		}
		return result;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as saving as well as loading, since an expand with
	 * EXTRA_SAVE_AFTER_EXPANDING ends in savePlaylist.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted; without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio621903_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
  public void onCreate() {
    super.onCreate();

    // Every broadcast uses this, and it is set here before the first onHandleIntent call runs.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
	  // A loader used for a save is left alone, so a save running when the service is destroyed is
	  // not marked cancelled; the expander is cancelled whatever the status.
	  if (status != PlaylistStatus.SAVING) {
		  if (loader != null) {
			  if (loader.isPending() || loader.isRunning()) {
				  loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			  }
		  }
	  }

	  if (expander != null) {
		  if (expander.isRunning() || expander.isPending()) {
			  expander.cancel();
		  }
	  }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename, playlistId;
    long maxAgeMillis;
    Playlist loadedPlaylist;

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
      	// LOADING is stored first so readStatus callers see the request as in progress while the
      	// file is read.
      	setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent the limit is one day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
        maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

        // A null or empty name fails at once with ERROR_LOADING; broadcastError leaves out a null
        // filename extra.
        if (filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_LOADING);
        	broadcastError(filename, null);
        } else {
          loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

          // Cancellation wins over any result: CANCELLED_LOADING replaces whatever loadPlaylist
          // stored, even when a playlist came back.
          if (cancelled || (loader != null && loader.isCancelled())
					  || (expander != null && expander.isCancelled())) {

          	setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loadedPlaylist == null) {
						// Not loaded; the status was set in loadPlaylist.

            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
	          resultIntent.putExtra(EXTRA_STATUS, status.name());
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(resultIntent);
          } else {
            Intent resultIntent = new Intent();
            resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Stored before the broadcast so that receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = loadedPlaylist;

            resultIntent.putExtra(EXTRA_FILENAME, filename);
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcaster.sendBroadcast(resultIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
      	setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local, so a later setCurrentPlaylist call does not change the playlist
        // this run expands.
        final Playlist existingPlaylist = currentPlaylist;
        Playlist expandedPlaylist = null;
        Resources resources;

		    if (existingPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
		    }

        playlistId = existingPlaylist.id;

		    // Each id defaults to 0 when missing, and getStringArray throws
		    // Resources.NotFoundException for 0, which is not a valid resource id; that exception
		    // is not caught here, so callers must send all four ids.
		    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	      final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	      final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	      final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

		    String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    // A null name passes this test and savePlaylist then rejects it. For example, with the
		    // flag true and no EXTRA_FILENAME, alsoSave is true and an ERROR_SAVING broadcast
		    // follows the expanded one.
		    boolean alsoSave = !"".equals(fileName)
				    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // Only the service-wide flag is checked before the expander exists; a cancel that arrives
        // during expansion is seen through expander.isCancelled() below.
        if (cancelled) {
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, existingPlaylist.id);
          return;
        } else if (existingPlaylist != null && (resources = getResources()) != null) {
          // Stored in the field before expanding so that onStartCommand and onDestroy can cancel
          // it mid-run.
          expander = new Playlist.PlaylistExpander(existingPlaylist.id,
		          existingPlaylist.title);

          if (expander != null) {
            String[] sourceFiles = resources.getStringArray(filesId);
            String[] titles = resources.getStringArray(titlesId);
            String[] descriptions = resources.getStringArray(descriptionsId);
            String[] trackTypes = resources.getStringArray(trackTypesId);

	          // The list's author, description, image and link carry over to the expanded playlist.
	          expander.author = existingPlaylist.author;
	          expander.description = existingPlaylist.description;
	          expander.imageUrl = existingPlaylist.imageUrl;
	          expander.link = existingPlaylist.link;

            expandedPlaylist = expander.expand(sourceFiles, titles, descriptions, trackTypes).build();
          }
        }

        // Cancellation is checked before the null result, so a cancelled expand reports
        // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
        if (expander != null && expander.isCancelled()) {
        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (expandedPlaylist == null) {
        	setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        } else {
        	setStatus(PlaylistStatus.EXPANDED);

          // AudioService is given the playlist this run started from, before currentPlaylist is
          // replaced.
          AudioService.onPlaylistExpanded(existingPlaylist);

	        if (expandedPlaylist != null) {
		        Intent resultIntent = new Intent();
		        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

		        currentPlaylist = expandedPlaylist;

		        resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        broadcaster.sendBroadcast(resultIntent);
	        }

	        // The status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, after
	        // the expanded broadcast has gone out.
	        if (alsoSave) {
		        savePlaylist(expandedPlaylist, fileName);
	        }
        }
      } else if (ACTION_SAVE.equals(action)) {
	      // Saves whatever currentPlaylist holds when this request reaches the worker; a null
	      // playlist ends as ERROR_SAVING.
	      setStatus(PlaylistStatus.SAVING);
        filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand()
      }
    }
  }

	/**
	 * Wraps the playlist in a PlaylistLoader held in the loader field, so onStartCommand can flag
	 * it while onDestroy sees SAVING and leaves it. A null playlist, a null or empty name, or an
	 * IOException all end in ERROR_SAVING plus an error broadcast with the file name; other
	 * exceptions from save propagate.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saved = false;

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			} else {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					broadcastSaved(fileName);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}

		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

	      if (loader != null) {
		      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null) {
	        expander.cancel();
        }

        // Stopping the service leads to onDestroy, which flags the loader and expander as well.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns the playlist only when the file loads without being cancelled or failing and is within
   * maxAgeMillis. Every other path returns null with the reason in status, except a cancelled
   * load, which leaves LOADING for onHandleIntent to replace.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    long now, lastModified, appliedMaxAge;
    boolean tooOld;
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // The time is taken before load, so the time spent reading the file is not counted in its
        // age.
        now = System.currentTimeMillis();
        loader.load(this, fileName);

        if (!loader.isCancelled() && !loader.hasFailed()) {
          lastModified = loader.timestamp;
          appliedMaxAge = now - lastModified;
          // A negative age, meaning a timestamp later than now, also counts as too old. Example:
          // now 10,000, timestamp 4,000 and limit 5,000 give an age of 6,000, so the result is
          // STALE and null.
          tooOld = (appliedMaxAge < 0 || appliedMaxAge > maxAgeMillis);

          // With maxAgeMillis of 0 or less the age is ignored, and a file of any age is returned
          // as FRESH.
          if (maxAgeMillis > 0 && tooOld) {
	          setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.getPlaylist(this);
	          setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (!loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException ex) {
      	// FileNotFoundException is a subclass of IOException, so it must be caught first or
      	// NOT_FOUND would never be set.
      	setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ex) {
	      ex.printStackTrace();
	      setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * Updates the field used by this instance's broadcasts and writes the same value to preferences
   * for readStatus; commit blocks until written, and every caller here runs on the worker thread.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
	  putStatus(PREF_STATUS, newStatus);
  }

  private void broadcastSaved(String filename) {
    Intent resultIntent = new Intent();
    resultIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(resultIntent);
  }

	private void putStatus(String key, PlaylistStatus newStatus) {
		android.content.SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		android.content.SharedPreferences.Editor editorPrefs = (prefs == null) ? null : prefs.edit();

		if (prefs != null && editorPrefs != null) {
			editorPrefs.putString(key, newStatus.name());
			editorPrefs.commit();
		}
	}

  /**
   * Reports the current status field, so callers set the failure status before calling; a null
   * filename or playlist id is left out of the extras.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent resultIntent = new Intent();
    resultIntent.setAction(BROADCAST_ERROR);
    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    resultIntent.putExtra(EXTRA_STATUS, status.name());

	  if (filename != null) {
		  resultIntent.putExtra(EXTRA_FILENAME, filename);
	  }

	  if (playlistId != null) {
		  resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	  }

    broadcaster.sendBroadcast(resultIntent);
  }
}
