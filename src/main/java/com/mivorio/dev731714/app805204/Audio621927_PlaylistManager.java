/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the action: load reads a file
 * through Playlist.PlaylistLoader and checks its age, expand builds a new playlist from four
 * string-array resources with Playlist.PlaylistExpander, and save writes the current playlist back
 * to a file. The playlist lives in a static field shared across service instances, and every
 * status change is also committed to SharedPreferences so the static helpers can read it without
 * the service. Cancel intents are caught in onStartCommand, which flags the active loader or
 * expander so the running work sees it at its next check.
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
 * IntentService runs one intent at a time on a single worker thread, so load, expand and save
 * never overlap within an instance; the volatile fields are also read by onStartCommand and
 * onDestroy, which run on the main thread.
 */
public class Audio621927_PlaylistManager extends IntentService {

	/**
	 * The LOAD, SAVE and EXPAND actions are handled in onHandleIntent, while the public CANCEL
	 * action is acted on in onStartCommand.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio621927.PlaylistManager.action.LOAD";

	static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio621927.PlaylistManager.action.SAVE";

	static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621927.PlaylistManager.action.EXPAND";

	public static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621927.PlaylistManager.action.CANCEL";

	private static final String BROADCAST = "com.mivorio.dev731714.app805204.Audio621927.PlaylistManager.broadcast.";

	public static final String BROADCAST_ERROR = BROADCAST + "ERROR";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";

	private static final String EXTRA = "com.mivorio.dev731714.app805204.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA + "FILENAME";

	public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";

	/**
	 * Carries status.name(), so a receiver can turn it back into a PlaylistStatus with valueOf.
	 */
	private static final String EXTRA_STATUS = EXTRA + "STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";

	/**
	 * Load intents without this extra fall back to DEFAULT_MAX_AGE_MILLISECS; a value of zero or
	 * less skips the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";

	/**
	 * Also serves as the action prefix returned by getActionPrefix.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.Audio621927.PlaylistManager";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int, so the product does not overflow
	 * before widening to long.
	 */
	private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

	static final long DEFAULT_MAX_AGE_MILLISECS = ONE_DAY_MILLISECS;

	/**
	 * Static so the playlist outlives a single instance; IntentService stops itself once its queue
	 * is empty, and later intents may run in a new instance.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Replaced by every load and every save, so it always refers to the most recent file
	 * operation.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the last value written to preferences by setStatus; a new instance starts at UNKNOWN
	 * while the stored value keeps whatever was written last.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only ever set to true, by a cancel intent, and never reset within this instance.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * The explicit component means the intent reaches only this service.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio621927_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio621927_PlaylistManager() {
		super(Audio621927_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop a running loader unless it is saving
		final boolean loading = status != PlaylistStatus.SAVING && null != this.loader
				&& (this.loader.isPending() || this.loader.isRunning());
		if (loading) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != this.expander && (expander.isPending() || expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent is ignored.
		if (null != intent) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Loading...
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Loading cancelled?
					if (cancelled || (null != loader && loader.isCancelled())
							|| (null != expander && expander.isCancelled())) {
						// Yes
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					}

					// A null result covers NOT_FOUND, STALE and ERROR_LOADING, and also a loader
					// that failed without throwing, in which case status is still LOADING.
					if (null != playlist) {
						// Playlist loaded
						// Tell everybody about the playlist
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sending so any receiver calling getCurrentPlaylist gets the
						// new playlist.
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(loadedIntent);
					}
					else {
						// Playlist not loaded
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why, for example STALE when the file is older
						// than the max age.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
				else {
					// No file to load from
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = getCurrentPlaylist();
				// Needs an earlier load or expand to have set the current playlist; without one
				// this branch broadcasts ERROR_EXPANDING with neither filename nor id.
				if (null != oldPlaylist) {
					final String playlistId = oldPlaylist.id;
					// Each resource id defaults to 0 when the extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist newPlaylist;
					// Catches a cancel received before expansion starts.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						newPlaylist = null;
						return;
					}
					else {
						if (null != oldPlaylist) {
							final Resources resources = getResources();
							if (null != resources) {
								// Expand playlist
								expander = new Playlist.PlaylistExpander(
										oldPlaylist.id, oldPlaylist.title);
								if (null != expander) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Fields the constructor does not take are copied one by one
									// so the expanded playlist keeps them.
									expander.description = oldPlaylist.description;
									expander.author = oldPlaylist.author;
									expander.imageUrl = oldPlaylist.imageUrl;
									expander.link = oldPlaylist.link;
									newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
								else {
									newPlaylist = null;
								}
							}
							else {
								newPlaylist = null;
							}
						}
						else {
							newPlaylist = null;
						}
					}

					// Expansion cancelled?
					if (null != expander && expander.isCancelled()) {
						// Yes
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistId);
						return;
					}

					// Was there an error?
					if (null != newPlaylist) {
						// No error
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the old playlist, before the current playlist is replaced.
						AudioService.onPlaylistExpanded(oldPlaylist);
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(newPlaylist);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(expandedIntent);
						// Save expanded playlist
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						// Error occurred
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Error occurred
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Uses the static current playlist, so a save before any load broadcasts
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Cancel immediately instead of queueing behind the running task
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (null != this.loader) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != this.expander) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or failure and the stored
	 * timestamp is fresh. Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms
	 * before nowMillis, the age exceeds the limit, status becomes STALE and null is returned. A
	 * timestamp later than nowMillis gives a negative age, which is also STALE unless maxAgeMillis
	 * is zero or less.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// Taken before load, so the time spent reading the file does not count toward the
				// age.
				final long nowMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long ageMillis = nowMillis - loader.timestamp;
					if (maxAgeMillis <= 0 || (0 <= ageMillis && ageMillis <= maxAgeMillis)) {
						// AudioService is told only of fresh playlists.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException fileNotFoundException) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * On success it returns early after the SAVED broadcast; every rejected argument or
	 * IOException falls through to the shared ERROR_SAVING path at the end.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Kept in the field while status is SAVING, which makes onDestroy leave it running.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (null == loader) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the static readers see the new status as soon as this
	 * returns.
	 */
	private void setStatus(final PlaylistStatus value) {
		this.status = value;
		saveStatus("STATUS", value);
	}

	/**
	 * These helpers read the persisted status, so any ContextWrapper can query it without the
	 * service; they report the last value written.
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Falls back to UNKNOWN when the key is absent; valueOf throws IllegalArgumentException for a
	 * stored name that is not a constant of the enum.
	 */
	private static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (null != settings && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (null != settings) {
			final SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * The status is read at send time, so callers set it first; the filename is attached for load
	 * and save errors, the playlist id for expand errors.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist value) {
		currentPlaylist = value;
	}
}
