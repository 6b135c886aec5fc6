/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in shared preferences, so the static helpers can read progress from any context
 * without holding the service. The loaded or expanded playlist is kept in a static field, and the
 * expand and save actions read it, so they end in an error status when nothing has been loaded or
 * set. Cancel intents are handled in onStartCommand on the main thread, which flags the running
 * loader or expander that the worker code checks afterwards.
 */
package com.mivorio.dev731714.app805204;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621969_PlaylistManager extends IntentService {
	public static final String SHARED_PREFS_FILENAME = "com.mivorio.dev731714.app805204.Audio621969.PlaylistManager";
	public static final String STATUS = "STATUS";

	/**
	 * Static, so it is shared by every instance of the service and outlives the service between
	 * requests while the process lives.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by a CANCEL intent on the main thread and read by the LOAD and EXPAND handlers after
	 * their work, where it turns the result into a cancelled status.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio621969_PlaylistManager() {
		super("Audio621969_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app805204.Audio621969.PlaylistManager.";
	}

	/**
	 * The max age of 0 makes loadPlaylist accept a saved playlist of any age; without this extra,
	 * onHandleIntent would fall back to 86400000 ms, one day.
	 */
	static Intent createLoadIntent(Context context, final String filename) {

		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio621969_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Reads the persisted status, so the answer reflects the last status written by any run of the
	 * service, even one that has already stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void sendErrorBroadcast(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			intent.putExtra(
					"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			intent.putExtra(
					"com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void sendSavedBroadcast(final String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(
				"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value; a null prefs or editor skips the write.
	 */
	private void putStatus(final String key, final PlaylistStatus status) {
		android.content.SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME,
				MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The field feeds the STATUS extra of broadcasts, and the persisted copy feeds the static
	 * status helpers, so both are updated together.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS, status);
	}

	/**
	 * Returns UNKNOWN when the key has never been written; valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		android.content.SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, status.name()));
		}
		return status;
	}

	/**
	 * Returns the playlist only when it loaded and is fresh, and null otherwise. Example: with
	 * maxAge 86400000 and a timestamp 90000000 ms old, the delta exceeds maxAge, so the status
	 * becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, final long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Time is taken before the load starts, so the age is measured from the start of
				// the load, not its end.
				long current = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long deltaMilliSecs;

					// A non-positive max age accepts the saved playlist regardless of its age
					deltaMilliSecs = current - loader.timestamp;
					// A negative delta, meaning a timestamp later than now, counts as stale unless
					// maxAge is zero or less.
					if (maxAge <= 0 || (deltaMilliSecs >= 0 && deltaMilliSecs <= maxAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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
	 * A null or empty filename, or a null playlist, gives ERROR_SAVING with an error broadcast; a
	 * successful save gives SAVED followed by a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendErrorBroadcast(filename, null);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the loader is left untouched, so destroying the service does
		// not mark a save in progress as cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null  && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		if (intent != null) {
			action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent
						.getStringExtra(
								"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
				// Falls back to one day when the extra is absent; intents from createLoadIntent
				// always carry 0.
				final long maxAge = intent
						.getLongExtra(
								"com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				// Cancellation is checked after the load and takes precedence, so a playlist
				// loaded just before a cancel is neither stored nor announced.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before the broadcast goes out, so receivers
						// calling getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						broadcastIntent
								.putExtra(
										"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
										filename);
						broadcastIntent
								.putExtra(
										"com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// The STATUS extra carries STALE, NOT_FOUND, ERROR_LOADING or whatever
					// loadPlaylist left, so receivers can tell why nothing was loaded.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS",
							status.name());
					broadcastIntent.putExtra(
							"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((getActionPrefix() + ("action.EXPAND")).equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = playlist != null ? playlist
						.id : null;
				// Each array id defaults to 0 when the extra is missing; getStringArray throws
				// Resources.NotFoundException for an id that does not exist.
				final int filesListId = intent
						.getIntExtra(
								"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID",
								0);
				final int titlesListId = intent
						.getIntExtra(
								"com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID",
								0);
				final int descriptionsListId = intent
						.getIntExtra(
								"com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				final int trackTypesListId = intent
						.getIntExtra(
								"com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				final String expandedPlaylistFilename = intent
						.getStringExtra(
								"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
				// doSave is false when the filename is empty or the flag is missing; a null
				// filename passes this test and savePlaylist then reports ERROR_SAVING.
				final boolean doSave = !"".equals(expandedPlaylistFilename)
						&& intent
								.getBooleanExtra(
										"com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.title);
						if (expander != null) {
							String[] files = resources
									.getStringArray(filesListId);
							String[] titles = resources
									.getStringArray(titlesListId);
							String[] descriptions = resources
									.getStringArray(descriptionsListId);
							String[] trackTypes = resources
									.getStringArray(trackTypesListId);
							// The expanded playlist takes its author, link, description and image
							// from the current one, while expand supplies the tracks from the four
							// arrays.
							expander.author = playlist.author;
							expander.link = playlist.link;
							expander.description = playlist
									.description;
							expander.imageUrl = playlist.imageUrl;
							expandedPlaylist = expander.expand(files, titles,
									descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced with the expanded one before the broadcast,
						// so later SAVE and EXPAND requests work on the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent
								.putExtra(
										"com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
					// first and then PLAYLIST_SAVED or an error.
					if (doSave) {
						savePlaylist(expandedPlaylist,
								expandedPlaylistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Saves whatever the static current playlist holds; when it is null, savePlaylist
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				filename = intent
						.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Do nothing - handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL here reaches the job
	 * already running on the worker thread instead of waiting behind it; the intent is still
	 * passed on and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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
}
