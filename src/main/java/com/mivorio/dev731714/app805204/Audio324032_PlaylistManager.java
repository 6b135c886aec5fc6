package com.mivorio.dev731714.app805204;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager
 * 
 * A service for loading, expanding and saving a playlist in a thread separate
 * from the UI thread.
 * 
 * Callers should construct load intents using
 * {@link #createLoadIntent(Context, String)}.
 * 
 * Broadcast actions:
 * - Outgoing (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED, ERROR): sent through the local broadcast manager.
 */
public class Audio324032_PlaylistManager extends IntentService {

	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Playlist shared with other components through the static accessors of
	 * this class.
	 */
	private static Playlist sharedPlaylist;

	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Sends the outgoing broadcasts to receivers local to the application.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio324032_PlaylistManager() {
		super("Audio324032_PlaylistManager");
	}

	/**
	 * Returns the prefix shared by this class's action and broadcast strings.
	 * @return
	 */
	public static String getActionPrefix() { return "com.mivorio.dev731714.app805204.Audio324032.PlaylistManager."; }
	
	/**
	 * Action strings must match those used when building intents for this service; receivers
	 * compare them as exact strings.
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio324032.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio324032.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio324032.PlaylistManager.action.SAVE";

	public static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio324032.PlaylistManager.action.EXPAND";

	private static final String BROADCAST_COMPLETED_SUFFIX = ".broadcast.";
	/**
	 * Every broadcast action starts with this prefix, for example
	 * "...PlaylistManager.broadcast.ERROR".
	 */
	public static final String BROADCAST_PREFIX = "com.mivorio.dev731714.app805204.Audio324032.PlaylistManager" + BROADCAST_COMPLETED_SUFFIX;
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio324032_PlaylistManager.class);
		i.putExtra(Audio324032_PlaylistManager.EXTRA_FILENAME, filename);
		// Use a value of 0 as operational short hand for indicating that the
		// playlist may be loaded regardless of when it was saved.
		i.putExtra(Audio324032_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}
	
	/**
	 * Read playlist status from storage.
	 * @param contextWrapper
	 * @return
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev731714.app805204.Audio324032.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant, so renaming a constant breaks status values already stored.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (Audio324032_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here, on the main thread, because onHandleIntent runs intents one at a
		// time on the worker. Handling it there would only happen after the current load or expand
		// had finished. The volatile fields make the flag visible to the worker.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			stopSelf();
		}

		// The cancel intent is still passed on and queued. When it reaches onHandleIntent it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		/*
		 * Shut down any pending or running loader (unless saving) and
		 * expander.
		 */
		if ((this.status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& ((playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING)
						|| (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING))) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if ((playlistExpander != null)
				&& ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)
						|| (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns,
	 * IntentService stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default (86,400,000 ms) applies only when the extra is missing.
				// createLoadIntent always passes 0, which means any age.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// A null or empty filename ends the load with ERROR_LOADING before any file is
				// opened.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlistInstance = null;

				playlistInstance = loadPlaylist(filename, maxAgeMillisecs);

				/*
				 * Check if loading was cancelled and determine what
				 * broadcast(s) to send.
				 */
				if ((cancelled)
						|| ((playlistLoader != null) && (playlistLoader.isCancelled()))
						|| ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlistInstance == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Provide enough information so the caller can determine
					// what to do with the Intent.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					/*
					 * Notify the activity that the playlist is ready to be
					 * displayed.
					 */
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// The shared playlist is replaced only on a successful load. It is set before
					// the broadcast is sent, so receivers can read it straight away.
					sharedPlaylist = playlistInstance;

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistInstance.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlistInstance = sharedPlaylist;
				if (playlistInstance == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlistInstance.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String saveAsFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expanding needs the boolean extra and a filename other than "". A
				// null filename still passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(saveAsFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;

				/*
				 * We need to see if the worker has been cancelled before
				 * expanding.
				 */
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					expandedPlaylist = expandPlaylist(playlistInstance, filesResId, titlesResId,
							descriptionsResId, trackTypesResId);
				}

				if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The audio service is given the playlist as it was before expanding; the
					// shared field then takes the expanded one.
					AudioService.onPlaylistExpanded(playlistInstance);
					
					Intent broadcastIntent = new Intent();
					// Notify the activity that the playlist is expanded and now
					// ready to be displayed.
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					sharedPlaylist = expandedPlaylist;

					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);

					// Saving happens only after the EXPANDED broadcast has been sent, so the
					// save's status follows EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, saveAsFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently shared. A null playlist or a missing
				// filename gives ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				/*
				 * Cancelling is handled in onStartCommand().
				 */
			}
		}
	}

	/**
	 * Read playlist from a file and load into internal state.
	 * 
	 * @param filename
	 * @param maxAgeMillisecs
	 *            Maximum age of the saved playlist, or 0 for any age.
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		long now = 0;

		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				/*
				 * Do not proceed if loading was cancelled or failed.
				 */
				if ((playlistLoader.isCancelled())
						|| (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.FAILED)) {
					return result;
				}

				/*
				 * Reject the playlist if it is older than the maximum age.
				 */
				long age = now - playlistLoader.timestamp;

				// A maximum age of 0 or less accepts any age. A negative age, meaning saved after
				// now, counts as stale.
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// A stale playlist is never built, so the method returns null with status
					// STALE.
					result = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					/*
					 * Hand the loaded playlist to the audio service.
					 */
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is reported as NOT_FOUND, separately from other I/O errors, which
				// become ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlistInstance, String filename) {
		if ((playlistInstance == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistInstance);

			/*
			 * Make sure that this instance did not return null or fail.
			 * Otherwise, save...
			 */
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);

					// Only reached if the save finished without an IOException.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					// Notify the activity that the playlist is persisted.
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private Playlist expandPlaylist(Playlist playlistInstance, int filesResId, int titlesResId, int descriptionsResId,
			int trackTypesResId) {
		Playlist result = null;
		Resources resources = this.getResources();
		// Make sure that there is a playlist and resources to expand it from.
		if ((playlistInstance != null) && (resources != null)) {
			playlistExpander = new Playlist.PlaylistExpander(playlistInstance.id, playlistInstance.title);

			if (playlistExpander != null) {
				// An id left at its default of 0 makes getStringArray throw
				// Resources.NotFoundException, so callers must pass all four array ids.
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				playlistExpander.author = playlistInstance.author;
				playlistExpander.description = playlistInstance.description;
				playlistExpander.imageUrl = playlistInstance.imageUrl;
				playlistExpander.link = playlistInstance.link;
				// The four arrays are passed as given; any matching of their entries by index is
				// left to the expander.
				result = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
			}
		}

		return result;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		/*
		 * Persist the status so that it can be read with readStatus().
		 */
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev731714.app805204.Audio324032.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus called from other components right
				// afterwards sees the new status.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the one last set, so setStatus must be called before broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		// The shared playlist is static, so it outlives the service between intents. Load and
		// expand replace it only on success.
		return sharedPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
}
