/*
 * Loads, expands and saves a shared playlist on the IntentService worker thread, one request at a
 * time, and reports each outcome through local broadcasts. The result of a load or expand is kept
 * in the static sharedPlaylist, which later EXPAND and SAVE requests read, so a playlist must be
 * loaded before it can be expanded or saved. Every state change goes through setStatus, which
 * writes to a field and to a shared preferences file, so other components can poll it with
 * readStatus. Cancel requests are handled in onStartCommand on the main thread, where they set
 * flags and cancel the loader and expander that the busy worker thread checks.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio621934_PlaylistManager extends IntentService {
	/**
	 * Replaced by broadcastPlaylistLoaded and broadcastPlaylistExpanded and read by the EXPAND and
	 * SAVE handlers. Because it is static, any component in the same process can reach it without
	 * binding to the service.
	 */
	private static Playlist sharedPlaylist;
	private static final String PACKAGE = "com.mivorio.dev731714.app805204";
	/**
	 * The preferences file that holds the persisted status under the STATUS key.
	 */
	private static final String PREFS_NAME = PACKAGE + ".Audio621934.PlaylistManager";
	private static final String PREFIX = PREFS_NAME + ".";
	private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra.";
	// Broadcast actions
	private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
	// Input actions
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	// Intent extras
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/** Saved status */
	private static final String STATUS = "STATUS";
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the same value as the persisted status. Its name is sent in the error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request in onStartCommand, and checked by the LOAD and EXPAND handlers.
	 */
	private volatile boolean cancelled;

	/** Returns an {@link Intent} for loading a new playlist */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio621934_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
		// maxAgeMillis > 0. Without this extra, the handler would use its one-day default.
		intent.putExtra(Audio621934_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Returns the shared playlist.
	 * 
	 * @return The shared Playlist
	 */
	static Playlist getSharedPlaylist() {
		return Audio621934_PlaylistManager.sharedPlaylist;
	}

	static void setSharedPlaylist(Playlist newPlaylist) {
		Audio621934_PlaylistManager.sharedPlaylist = newPlaylist;
	}

	/** Returns {@code true} if a playlist is being expanded; {@code false} otherwise */
	static boolean isExpanding(final ContextWrapper context) {
		// Reads the persisted value, so the result reflects the last status any instance wrote,
		// even after the service has stopped.
		return Audio621934_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** Returns {@code true} if a playlist is being loaded or expanded; {@code false} otherwise */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = Audio621934_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/** Returns {@code true} if a playlist is being saved or expanded; {@code false} otherwise */
	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = Audio621934_PlaylistManager.readStatus(context);
		// EXPANDING also counts as saving, because an expand request can end by saving the
		// expanded playlist.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/** Reads the status from shared preferences */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Audio621934_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key yields UNKNOWN. A stored string that is not an enum constant name makes
		// valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains(Audio621934_PlaylistManager.STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(Audio621934_PlaylistManager.STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/** Creates an Audio621934_PlaylistManager instance */
	public Audio621934_PlaylistManager() {
		super("Audio621934_PlaylistManager");
	}

	/** Called on the main thread. Sets up broadcasting. */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Tells the loader and expander to stop loading the playlist.
	 */
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, because savePlaylist reuses the loader field for
		// the save and cancelling it would abort the write.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread. Each branch sets a status first, then ends by broadcasting a
	 * result or an error.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(Audio621934_PlaylistManager.EXTRA_FILENAME);
			final long maxAgeMillis = intent.getLongExtra(Audio621934_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
					24L * 60L * 60L * 1000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// loadPlaylist sets the final status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
			// before returning.
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation takes precedence over any result. Since && binds tighter than ||, each
			// non-null check guards only its own isCancelled call. An expander left over from an
			// earlier EXPAND request also counts here.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				// The broadcast carries the current status, so receivers can tell a STALE file
				// from NOT_FOUND or ERROR_LOADING.
				broadcastPlaylistNotLoaded(filename);
			}
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist aPlaylist = Audio621934_PlaylistManager.sharedPlaylist;
			if (aPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// The id is captured before expansion so that the error broadcasts below can name the
			// playlist.
			final String playlistId = aPlaylist.id;
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes the empty-string check, so saveAfter can be true. In that
			// case savePlaylist rejects the null and broadcasts ERROR_SAVING.
			final boolean saveAfter = !"".equals(filename) &&
					intent.getBooleanExtra(Audio621934_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, aPlaylist.id);
				return;
			} else if (aPlaylist != null) {
				Resources rs = getResources();
				if (rs != null) {
					// Stored in the field rather than in a local, so that a cancel arriving on the
					// main thread can reach it while expand runs.
					expander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.title);
					if (expander != null) {
						String[] files = rs.getStringArray(filesResId);
						String[] titles = rs.getStringArray(titlesResId);
						String[] descriptions = rs.getStringArray(descriptionsResId);
						String[] trackTypes = rs.getStringArray(trackTypesResId);
						// Copies the playlist-level properties so the built playlist keeps them
						// alongside the new tracks.
						expander.author = aPlaylist.author;
						expander.description = aPlaylist.description;
						expander.imageUrl = aPlaylist.imageUrl;
						expander.link = aPlaylist.link;
						expander.repeatMode = aPlaylist.repeatMode;
						expander.shuffleMode = aPlaylist.shuffleMode;
						expanded = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel can arrive while expand is running, so this is checked before the result is
			// used.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the original playlist. The broadcast that follows then
				// replaces sharedPlaylist with the expanded one.
				AudioService.onPlaylistExpanded(aPlaylist);
				broadcastPlaylistExpanded(expanded);
				if (saveAfter) {
					// savePlaylist moves the status from EXPANDED to SAVING, then to SAVED or
					// ERROR_SAVING.
					savePlaylist(expanded, filename);
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever sharedPlaylist holds at this moment. If it is null, savePlaylist
			// reports ERROR_SAVING.
			savePlaylist(Audio621934_PlaylistManager.sharedPlaylist, filename);
			return;
		}
		if (ACTION_CANCEL.equals(action)) {
			// Cancelling was already done in onStartCommand. The queued intent only has to be
			// consumed here.
			return;
		}
	}

	/** Sets {@code cancelled} and calls {@link Playlist.PlaylistExpander#cancel()}.  */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect even
		// while the worker thread is busy with an earlier request. The super call still queues the
		// intent, and onHandleIntent later returns on it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service also leads to onDestroy, which cancels the loader and expander
			// again unless a save is running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/** Loads the playlist */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist aPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is taken before loading, so age is measured from the start of
				// the request.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancel without a failure leaves the status at LOADING. The caller's
				// cancellation check then changes it to CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return aPlaylist;
				}
				final long age = now - loader.timestamp;
				// Example: with maxAgeMillis = 86,400,000, a timestamp 3,600,000 ms old is fresh,
				// while one 90,000,000 ms old is stale. A timestamp later than now gives a
				// negative age and is also treated as stale.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return aPlaylist;
				}
				aPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(aPlaylist);
				return aPlaylist;
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}  catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return aPlaylist;
	}

	/** Saves the playlist to the file given */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader left from a load request. onDestroy relies on status being SAVING to
		// leave this one running.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** Writes a status value under the given key to shared preferences */
	private void writeStatus(final String status, final PlaylistStatus enumValue) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(status, enumValue.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// returns sees the new value.
				edit.commit();
			}
		}
	}

	/** Sets the current playlist status. Also saves it in a shared preferences file. */
	private void setStatus(PlaylistStatus theStatus) {
		// The field and the preferences file are updated together: the field feeds the broadcasts
		// and the file feeds readStatus.
		this.status = theStatus;
		writeStatus(Audio621934_PlaylistManager.STATUS, theStatus);
	}

	/** Broadcasts that the playlist has been loaded */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The shared playlist is set before sending, so receivers that call getSharedPlaylist
			// get the new playlist.
			Audio621934_PlaylistManager.sharedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/** Broadcasts that the playlist could not be loaded */
	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can turn this name back into a PlaylistStatus with valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/** Broadcasts that the playlist has been expanded */
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio621934_PlaylistManager.sharedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/** Broadcasts that the playlist was saved */
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio621934_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/** Broadcasts that there was an error */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Extras are added only when their values are non-null, so receivers must handle a missing
		// filename or playlist id.
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
