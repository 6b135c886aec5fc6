/*
 * Runs playlist loading, expansion and saving as a background service that handles one request
 * intent at a time on its worker thread. Each step records its status both in a field and in
 * private shared preferences, so static helpers such as readStatus and isExpanding can report
 * progress to other components. Results go out as local broadcasts. Load and expand replace the
 * static current playlist, which later expand and save requests work from, so a playlist must be
 * loaded or set before either. A cancel intent is handled at once on the main thread by flagging
 * the worker's loader and expander.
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

// Loads, expands and saves playlists on the IntentService worker thread,
// which processes one intent (load/expand/save) at a time.
//
public class Audio622045_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and change this
	 * loader's state while the worker thread may be using it; each load and save replaces it with
	 * a new instance.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent; the worker checks it after a load and before an expansion
	 * starts.
	 */
	private volatile boolean cancelled;

	// Keeps track of the current playlist.
	private static Playlist currentPlaylist;
	/**
	 * Created in onCreate; every broadcast in this class goes through it.
	 */
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Mirrors the last value given to updateStatus; error and not-loaded broadcasts copy its name,
	 * so the status must be updated before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio622045_PlaylistManager() {
		// Parameter: class name should be used as the name of the worker thread
		super(Audio622045_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the stored playlist however old it is; without this
	 * extra, onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622045_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILENAME, filename);
		intent.putExtra(PLAYLIST_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load neither fails nor is cancelled and the stored
	 * timestamp is within maxAgeMillis. Otherwise it returns null with the status set to STALE,
	 * NOT_FOUND or ERROR_LOADING, or left as the caller set it when the loader reports failure or
	 * cancellation without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading starts, so the age is measured from when this
				// request began.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {		
					// Prevent old playlists being loaded.
					final long age = now - playlistLoader.timestamp;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 1,000 ms before now,
					// the age is 1,000 and the playlist is accepted. A timestamp later than now
					// gives a negative age and counts as STALE.
					if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
						playlist = playlistLoader.getPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						// The audio service hears only about fresh playlists; stale or failed
						// loads never reach it.
						AudioService.onPlaylistLoaded(playlist);				// Notify the service that a new playlist has been loaded
					} else {
						updateStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The same preferences file is written by storeStatus on the worker thread and read by the
	 * static status checks from any caller.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.Audio622045.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * Lets other code choose the playlist that later expand and save requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private static final String PREFIX = "com.mivorio.dev731714.app805204.Audio622045.PlaylistManager.";

	// Broadcast actions and intent extras.
	public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String PLAYLIST_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PLAYLIST_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
	public static final String PLAYLIST_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
	public static final String PLAYLIST_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PLAYLIST_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PLAYLIST_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PLAYLIST_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Intent actions are used to control the service (IntentService)
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	// Returns the current playlist.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * This check and the two below read the persisted status rather than the instance field, so
	 * they work without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// Save a playlist to storage.
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
		// storage; the error broadcast carries whatever filename was given.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		} else {
			updateStatus(PlaylistStatus.SAVING);
			// The saving loader replaces the field, and the SAVING status set just before it stops
			// onDestroy from cancelling it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(filename);
				} catch (IOException e) {
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field and the stored preference are updated together, so in-process broadcasts and later
	 * readStatus calls agree.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(STATUS, status);
	}

	private void sendPlaylistSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void storeStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step runs.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PLAYLIST_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this); 
	}
	
	@Override
	public void onDestroy() {
		// Cancel a running load when the service is destroyed, but not a save.
		if (status != PlaylistStatus.SAVING) {
			// A loader is cancelled by setting its state directly.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Cancel a running expansion.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	// Gets called on the worker thread with the Intent that started the service.
	// When this method returns, IntentService stops the service, as appropriate.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, used only when the
				// intent has no max-age extra.
				final long maxAge = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if (filename == null || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result. A playlist that loaded but was
					// then cancelled is reported as CANCELLED_LOADING and does not become current,
					// although the audio service may already have been notified inside
					// loadPlaylist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent reply = new Intent();
							reply.setAction(ACTION_PLAYLIST_LOADED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist changes only on a successful, uncancelled load.
							currentPlaylist = playlist;
							reply.putExtra(PLAYLIST_FILENAME, filename);
							reply.putExtra(PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(reply);
						}
					} else {
						Intent reply = new Intent();
						reply.setAction(ACTION_PLAYLIST_NOT_LOADED);
						reply.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
						// or still LOADING if the loader failed without throwing.
						reply.putExtra(PLAYLIST_STATUS, status.name());
						reply.putExtra(PLAYLIST_FILENAME, filename);
						broadcaster.sendBroadcast(reply);
					}
				}			
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Takes a snapshot of the shared static, so a playlist set during expansion does
				// not change which one this request expands.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				} else {
					Playlist playlist = null;
					final String originalPlaylistId = originalPlaylist.id;
					// Each resource id defaults to 0. Resources.getStringArray throws
					// Resources.NotFoundException for an id that is not an array resource, so all
					// four extras must be supplied.
					final int filesResId = intent.getIntExtra(PLAYLIST_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
					// Saving is only requested when the flag is set and the filename is not empty.
					// A missing filename with the flag set still reaches savePlaylist, which
					// reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent
							.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this request started skips the expansion
					// entirely.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, originalPlaylist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the original playlist's id and title.
							playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The list's author, description, image and link carry over to the expanded playlist.
								playlistExpander.author = originalPlaylist.author;
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.imageUrl = originalPlaylist.imageUrl;
								playlistExpander.link = originalPlaylist.link;
								playlistExpander.repeatMode = originalPlaylist.repeatMode;
								playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation during expansion takes priority over any playlist it produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, originalPlaylistId);
					} else if (playlist == null) {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, originalPlaylistId);
					} else {
						updateStatus(PlaylistStatus.EXPANDED);
						
						// Notify the service that the playlist has been expanded.
						AudioService.onPlaylistExpanded(originalPlaylist);
						if (playlist != null) {
							Intent reply = new Intent();
							reply.setAction(ACTION_PLAYLIST_EXPANDED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current, so a later save request
							// writes the expanded form.
							currentPlaylist = playlist;
							reply.putExtra(PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(reply);
						}
						// Saving runs within the same request, so the status goes from EXPANDED to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current when this request is handled, not when it was
				// sent.
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
				final Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	// If the action is CANCEL, this method immediately cancels the current load, expansion or save,
	// since onHandleIntent() processes only one Intent at a time.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag stays set for this service instance, so later queued loads report
				// cancellation and expansions stop before starting.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// The intent is still passed to super below, which queues it; onHandleIntent then
				// does nothing for a cancel action.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
