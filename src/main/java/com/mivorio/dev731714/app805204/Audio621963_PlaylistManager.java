/*
 * Runs playlist jobs (load from a file, expand from string-array resources, save to a file) one
 * intent at a time on the IntentService worker thread, and reports each outcome through local
 * broadcasts. Every step goes through setStatus, which also writes the status to shared
 * preferences so the static is... helpers can read it from other components without binding. Load
 * and expand write the static currentPlaylist, which later expand and save actions read, so an
 * expand needs a prior successful load or setCurrentPlaylist call. A cancel intent is caught in
 * onStartCommand on the main thread, so it can flag the worker's loader and expander mid-job; the
 * shared fields are volatile for that reason.
 */
package com.mivorio.dev731714.app805204;

import static com.mivorio.dev731714.app805204.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621963_PlaylistManager extends IntentService {

	/**
	 * Only returned by getActionPrefix; the action constants below spell the same prefix out in
	 * full.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app805204.Audio621963.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.Audio621963.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio621963.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621963.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio621963.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621963.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio621963.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.Audio621963.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio621963.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio621963.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio621963.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so receivers must use these
	 * exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day (24 * 60 * 60 * 1000 ms), used only when a load intent carries no max-age extra.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000L;

	/**
	 * Static so the playlist outlives one service instance and can be read by getCurrentPlaylist
	 * without a running service.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Reused for both loading and saving; onDestroy and onStartCommand cancel through this
	 * reference from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Mirrors the last value written to preferences; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = UNKNOWN;


	public Audio621963_PlaylistManager() {
		super("Audio621963_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio621963_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null on every outcome but success and records why in the status: STALE, NOT_FOUND or
	 * ERROR_LOADING; a cancelled or failed load leaves the status LOADING for onHandleIntent to
	 * handle.
	 */
	private Playlist loadPlaylist(final String filename, final long maxPlaylistAgeMillisecs) {

		Playlist playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// The time is taken before load, so a slow load does not add to the measured
					// age.
					long playlistAgeMillisecs = now - playlistLoader.timestamp;
					// A negative age means the stored timestamp is ahead of now, which is treated
					// as stale too; e.g. max 86,400,000 and age 90,000,000 gives STALE and a null
					// result.
					if (maxPlaylistAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxPlaylistAgeMillisecs)) {
						// Playlist found but it is too old.
						setStatus(STALE);
						return playlist;
					}
					// AudioService is told before onHandleIntent makes the playlist current and
					// broadcasts it.
					playlist = playlistLoader.getPlaylist(this);
					setStatus(FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					// Loading was cancelled or stopped.
					// Handled by onHandleIntent()
				}
			} catch (FileNotFoundException e) {
				// Playlist file not found
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Error loading playlist file
				setStatus(ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStoredStatus(final ContextWrapper contextWrapper) {

		PlaylistStatus localStatus = UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			localStatus = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, UNKNOWN.name()));
		}

		return localStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets callers make a playlist current without loading it, so expand and save can work on it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast naming the given file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(SAVING);

		// Replacing playlistLoader means a cancel during the save flags this saving loader, while
		// onDestroy leaves it alone because the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Field first, then a synchronous commit; every broadcast that reads status must come after
	 * this call.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStoredStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(final String savedFileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, savedFileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStoredStatus(final String key, final PlaylistStatus status) {

		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Receivers tell the kind of failure from EXTRA_STATUS, so setStatus must run before this;
	 * filename and id are added only when not null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the stored status, not the field, so it reflects the last job even from a different
	 * component or after this service stopped.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStoredStatus(contextWrapper) == EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return storedStatus == LOADING || storedStatus == EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return storedStatus == SAVING || storedStatus == EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Broadcasts go only to receivers inside this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running or pending load is cancelled by setting its state directly, but not while saving,
	 * so a save in progress is left to finish; a running or pending expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {

		// Cancel the current load, if any.
		if (status != SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		// Cancel the current playlist expansion, if it is running.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Each action sets its starting status first, so isLoadingOrExpanding and isSavingOrExpanding
	 * see the job as soon as it starts.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(LOADING);

				// Load a new playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent carry 0, so the one-day default applies only to
				// load intents built without that extra.
				final long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

				// Load the playlist.
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxPlaylistAgeMillis);
				} else {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// If cancelled, report it and return.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					// Checked after loading because a cancel from onStartCommand can arrive while
					// load is running; a previous cancel in this instance also lands here.
					setStatus(CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Null means stale, not found or failed to read; EXTRA_STATUS tells the receiver
				// which.
				if (playlist == null) {
					Intent intentOut = new Intent();
					intentOut.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intentOut.addCategory(Intent.CATEGORY_DEFAULT);
					intentOut.putExtra(EXTRA_STATUS, status.name());
					intentOut.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intentOut);
					return;
				}

				if (playlist != null) {
					Intent intentOut = new Intent();
					intentOut.setAction(BROADCAST_PLAYLIST_LOADED);
					intentOut.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending so a receiver calling getCurrentPlaylist gets this
					// playlist.
					setCurrentPlaylist(playlist);
					intentOut.putExtra(EXTRA_FILENAME, filename);
					intentOut.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intentOut);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(EXPANDING);

				// Expansion builds on the current playlist, so without a prior load or
				// setCurrentPlaylist the action ends with ERROR_EXPANDING.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;

				// All four ids must name string-array resources; the default 0 is not a valid id,
				// and getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; with the flag set, savePlaylist then rejects
				// it with ERROR_SAVING after the expansion succeeds.
				boolean saveAfterExpanding = (!"".equals(saveFileName)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Playlist newPlaylist = null;
				if (cancelled) {
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources == null) {
						newPlaylist = null;
					} else {
						// The constructor takes only id and title, so the other fields are copied
						// onto the expander before expand runs.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander == null) {
							newPlaylist = null;
						} else {
							String[] filesArray = resources.getStringArray(filesResId);
							String[] titlesArray = resources.getStringArray(titlesResId);
							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
							playlistExpander.author = playlist.author;
							playlistExpander.description = playlist.description;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.link = playlist.link;
							newPlaylist = playlistExpander.expand(
								filesArray,
								titlesArray,
								descriptionsArray,
								trackTypesArray)
								.build();
						}
					}
				} else {
					newPlaylist = null;
				}

				// A cancel arriving during expand ends here even if a new playlist was built, and
				// that playlist is discarded.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// Notify stopped
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (newPlaylist != null) {
					setStatus(EXPANDED);
					// AudioService receives the pre-expansion playlist; currentPlaylist is swapped
					// to the expanded one just after.
					AudioService.onPlaylistExpanded(playlist);
					if (newPlaylist != null) {
						Intent intentOut = new Intent();
						intentOut.setAction(BROADCAST_PLAYLIST_EXPANDED);
						intentOut.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						intentOut.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(intentOut);
					}
				} else {
					setStatus(ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				// Runs after the EXPANDED broadcast, so receivers see the expansion before the
				// saved or error broadcast.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, saveFileName);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or replaces it with ERROR_SAVING for bad input.
				setStatus(SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a job the worker
	 * thread is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {

				// Flag the cancellation.
				cancelled = true;

				// Stop loading, if still loading or saving.
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				// Stop expanding, if still expanding.
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// Stops the service, which triggers onDestroy and its own cancellation of any
				// running or pending loader and expander.
				stopSelf();
			}
		}

		// A cancel intent is still queued here and later reaches the empty ACTION_CANCEL branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
