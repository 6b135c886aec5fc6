/*
 * Loads a playlist file, builds an expanded playlist from string-array resources, or saves a
 * playlist, all on the IntentService worker thread, and reports each outcome as a local broadcast.
 * The static currentPlaylist is set by a successful load or expand, and expand and save both work
 * on it, so one of those (or setCurrentPlaylist) must run first. Every status change is written to
 * SharedPreferences, which lets the static getStatus, isLoading, isExpanding and isSaving read it
 * from any context. Cancel intents are acted on in onStartCommand on the main thread, which marks
 * the loader and expander cancelled while the worker is still busy; the worker checks those flags
 * once its current call returns.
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
 * Service that loads, expands and saves playlists in its worker thread.
 */
public class Audio621910_PlaylistManager extends IntentService {
	/**
	 * IntentService enum-equivalent action values for onHandleIntent.
	 * 
	 * See end of source file for string extra values and other constants.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio621910.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621910.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio621910.PlaylistManager.action.SAVE";
	/**
	 * Unlike the other actions, this one is acted on at once in onStartCommand instead of waiting
	 * in the worker queue.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621910.PlaylistManager.action.CANCEL";
	
	/**
	 * Static, so it stays shared across service instances; it is written by the loaded and
	 * expanded broadcasts and by setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Set on the main thread and read on the worker thread, so it is volatile for visibility.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Mirrored into SharedPreferences by setStatus; the static readers only see the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The same field holds the loader for both loading and saving, which is why onDestroy checks
	 * for SAVING before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader; // load/save
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an IntentService. Invoked by the framework when the service is
	 * first created.
	 */
	public Audio621910_PlaylistManager() {
		super("Audio621910_PlaylistManager");
	}
	
	/**
	 * The extras carry the current status name, so receivers can tell which kind of failure or
	 * cancellation happened; filename and id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * currentPlaylist is set before the broadcast goes out, so receivers that call
	 * getCurrentPlaylist get the new list; a null playlist sends nothing.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (null != playlist) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The status extra explains the miss, for example NOT_FOUND, STALE or ERROR_LOADING, as set by
	 * loadPlaylist.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Makes the expanded list current, so a later SAVE intent writes the expanded version.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (null != playlist) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * commit writes synchronously, so the stored status is in place before the broadcast that
	 * follows; blocking is acceptable on the worker thread.
	 */
	private void saveStatus(String stat, PlaylistStatus statusValue) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor edit = prefs.edit();
			if (null != edit) {
				edit.putString(stat, statusValue.name());
				edit.commit();
			}
		}
	}
	
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		// Save status so that callers of static 
		// Audio621910_PlaylistManager.getStatus can find the latest status.
		saveStatus(STATUS_PREF_KEY, status);
	}
	
	/**
	 * Gives UNKNOWN when nothing has been stored yet; a stored name that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus managerStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREF_KEY)) {
				managerStatus = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return managerStatus;
	}
	
	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (PlaylistStatus.LOADING == currentStatus || PlaylistStatus.EXPANDING == currentStatus);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (PlaylistStatus.EXPANDING == currentStatus);
	}

	/**
	 * EXPANDING also counts as saving, because an expand can end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return (PlaylistStatus.SAVING == currentStatus || PlaylistStatus.EXPANDING == currentStatus);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// IntentService runs intents one at a time, so a cancel handled in onHandleIntent
			// would only run after the work it is meant to stop; handling it here affects the
			// running loader or expander right away.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Cancels a load or expand operation that is still in progress.
	 */
	@Override
	public void onDestroy() {
		// A running save is left alone; only a pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * In the service worker thread, loads, expands or saves the playlist as
	 * the intent's action asks, and broadcasts the result.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra missing, the default is 86,400,000 ms (24 hours);
				// createLoadIntent passes 0, which turns off the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (null != filename && !"".equals(filename)) {
					final Playlist loaded = loadPlaylist(filename, maxAge);
					// Cancellation can come from the onStartCommand flag or from the loader or
					// expander state, so all three are checked.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
						return;
					} else {
						if (null != loaded) {
							broadcastPlaylistLoaded(filename, loaded);
						} else {
							broadcastPlaylistNotLoaded(filename);						
						}
					}
				} else {
					// A null or empty filename is reported as a load error with no attempt to
					// load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy is taken so the rest of the expand works on one list even if the
				// static field changes.
				final Playlist input = currentPlaylist;
				if (null != input) {
					final String inputId = input.id;
					Playlist output = null;
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save after expanding; savePlaylist also
					// rejects a null name and reports ERROR_SAVING.
					final boolean saveIfLoaded = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, input.id);
						return;
					} else {
						Resources resources = getResources();
						if (null != resources) {
							expander = new Playlist.PlaylistExpander(input.id, input.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);
								// The list's author, description, image and link carry over to the expanded playlist.
								expander.author = input.author;
								expander.description = input.description;
								expander.imageUrl = input.imageUrl;
								expander.link = input.link;
								expander.repeatMode = input.repeatMode;
								expander.shuffleMode = input.shuffleMode;
								output = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander may have been cancelled from onStartCommand while expand was
					// running.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputId);
						return;
					} else {
						if (null != output) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is notified before the broadcast, and it receives the
							// input playlist.
							AudioService.onPlaylistExpanded(input);
							broadcastPlaylistExpanded(output);
							if (saveIfLoaded) {
								// The status becomes SAVING and then SAVED or ERROR_SAVING,
								// replacing EXPANDED.
								savePlaylist(output, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, inputId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; if that is null, savePlaylist reports ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Loads the playlist in the specified file using the PlaylistLoader,
	 * unless the file is older than maxAge.
	 * 
	 * @param filename Name of the playlist file.
	 * @return the loaded playlist, or null if it is missing, stale or could not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// A new loader replaces any earlier one, so a cancel targets this load.
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// The time is read before the load, so the age does not include how long the load
				// took.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null and records the matching status.
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms old, age
					// exceeds maxAge, so the status is STALE and the result is null. A timestamp
					// in the future gives a negative age, which is also STALE. A maxAge of 0 or
					// less skips the check.
					long age = currentTime - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else  {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException must be caught before its superclass IOException, so a
				// missing file gets NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return result;
	}

	/**
	 * Saves the playlist to the specified file using the PlaylistLoader.
	 * @param playlist Playlist to save; nothing is saved if null.
	 * @param filename Name of the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Any failed check falls through to the ERROR_SAVING tail below.
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error tail, which only runs for bad input or an
				// IOException.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * IntentService functions that start the background tasks.
	 */
	
	static Intent createLoadIntent(final Context context, final String loadFileName) {
		// A max age of 0 means the file is used however old it is.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio621910_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, loadFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the prefix of the action values used by this service.
	 */
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio621910_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * The ACTION_ strings and broadcast actions begin with this prefix.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev731714.app805204.Audio621910.PlaylistManager.";

	private static final String PREFERENCES_NAME = "com.mivorio.dev731714.app805204.Audio621910.PlaylistManager";

	private static final String STATUS_PREF_KEY = "STATUS";

	private static final String PLAYLIST_LOADED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_ACTION = PACKAGE_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Read as a long; values of 0 or less turn off the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
