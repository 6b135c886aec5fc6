/*
 * Runs playlist work on the IntentService's single background queue: LOAD reads a playlist file
 * and checks its age, EXPAND builds a new playlist from the current one plus string-array
 * resources, and SAVE writes the current playlist to a file. The static currentPlaylist links
 * these steps, since LOAD sets it and EXPAND and SAVE read it, so EXPAND and SAVE need a prior
 * LOAD or setCurrentPlaylist. Each status change is also written to SharedPreferences, so other
 * components can query progress through the static readers without binding. Outcomes go out as
 * local broadcasts whose actions start with getActionPrefix(), while CANCEL is handled early in
 * onStartCommand.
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

public class Audio622081_PlaylistManager extends IntentService {
	// region Variables
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio622081.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio622081.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio622081.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio622081.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFERENCES_NAME = "com.mivorio.dev731714.app805204.Audio622081.PlaylistManager";

	// One day
	private static final long DEFAULT_MAX_PLAYLIST_AGE = 86400000L;

	/**
	 * Static, so it outlives this service instance and is shared with any code in the process that
	 * calls the accessors.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onHandleIntent sets it on the worker thread, while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by a CANCEL intent on the main thread and polled by the worker thread between steps.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	// endregion

	public Audio622081_PlaylistManager() {
		super("Audio622081_PlaylistManager");
	}

	// region Methods (static)
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622081_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Reads the status last saved by setStatus and returns UNKNOWN when no status has been stored
	 * yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(preferences!=null) {
			if(preferences.contains("STATUS"))
				result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	// endregion

	// region Methods (protected, private)
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the load is cancelled, fails, is stale or the file is missing; the
        // status set here tells these cases apart.
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
		if(playlistFile == null) return null;

        try {
            long startTime = System.currentTimeMillis();
            playlistFile.load(this, filename);
			// A cancelled load leaves the status as LOADING, and onHandleIntent then changes it to
			// CANCELLED_LOADING.
			if(!playlistFile.isCancelled() && playlistFile.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if(playlistFile.isCancelled() || playlistFile.hasFailed()) return null;

			long playlistAgeMillis = startTime - playlistFile.timestamp;

			// Example: start 1,000,000, file timestamp 900,000, so the age is 100,000 ≤ 86,400,000
			// and the playlist is fresh. A timestamp later than the start gives a negative age,
			// which counts as stale unless maxAgeMillis ≤ 0.
			if(maxAgeMillis <= 0 || (playlistAgeMillis >=0 && playlistAgeMillis <= maxAgeMillis)) {
				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The status is set before the broadcast because broadcastError copies the current status
        // into the intent.
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
		if(playlistFile == null) return;
        try {
            playlistFile.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
        } catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	/**
	 * Keeps the in-memory and persisted status in step, so the same value is seen in broadcasts
	 * and by the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Records the status current at send time, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(preferences == null) return;

		SharedPreferences.Editor editor = preferences.edit();
		if(editor == null) return;

		editor.putString(key, value.name());
		// commit writes synchronously, so the status is stored before the next step runs or a
		// reader asks for it.
		editor.commit();
	}
	// endregion

	// region Accessors
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio622081_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Each of these readers goes through SharedPreferences and works without a running service.
	 * EXPANDING counts as both loading and saving.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	// endregion

	// region Events
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a save in progress can finish.
		if(status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Persisted first so isLoading reports true for the whole request, including when
			// validation fails.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default applies only if the extra is absent; createLoadIntent always sets 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);

			// Validate parameters
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// Cancellation is checked before the result, so a cancel overrides a successful load.
			if(cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);

			} else {
				// Covers stale, missing and failed loads; receivers read the status extra to tell
				// which.
				if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(broadcast);
				} else {
					if(playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so a receiver calling
						// getCurrentPlaylist gets the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist SourcePlaylist = currentPlaylist;
			if(SourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Captured early so the id of the source playlist is still available for error
			// broadcasts after currentPlaylist changes.
			String destinationPlaylistId = SourcePlaylist.id;

			// The intent must carry all four string-array resource ids for the expansion to work.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean persist = false;
			// A null filename still reads the flag, and savePlaylist then reports ERROR_SAVING
			// because it rejects a null name.
			if(!"".equals(filename)) {
				persist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			Playlist destinationPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, SourcePlaylist.id);
				return;
			} else {
				if(SourcePlaylist != null) {
					Resources resources = getResources();
					if(resources != null) {
						expander = new Playlist.PlaylistExpander(SourcePlaylist.id, SourcePlaylist.title);
						if(expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copy metadata from source playlist to expanded audio playlist
							expander.description = SourcePlaylist.description;
							expander.author = SourcePlaylist.author;
							expander.link = SourcePlaylist.link;
							expander.imageUrl = SourcePlaylist.imageUrl;

							destinationPlaylist =
								expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
			}
			// The expander may have been cancelled from the main thread while expand ran, and this
			// check discards any result it built.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, destinationPlaylistId);
			} else {
				if (destinationPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Called with the source playlist before currentPlaylist is replaced by the
					// expanded one.
					AudioService.onPlaylistExpanded(SourcePlaylist);

					if(destinationPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = destinationPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, destinationPlaylist.id);

						broadcastManager.sendBroadcast(broadcast);
					}

					// Saving runs after the EXPANDED broadcast, so receivers first see the
					// playlist and later get PLAYLIST_SAVED or an error.
					if (persist) {
						savePlaylist(destinationPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, destinationPlaylistId);
				}
			}

		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again; when playlist or filename is missing it goes to
			// ERROR_SAVING instead.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action;

		if(intent != null) {
			action = intent.getAction();

			// onStartCommand runs on the main thread before the intent is queued, so the cancel
			// reaches work that is already running on the worker thread. The CANCEL intent is
			// still passed to super, and onHandleIntent ignores it because it matches no action.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Broadcast actions are this prefix plus "broadcast.NAME", and the ACTION constants share the
	 * same prefix plus "action.NAME".
	 */
	public static String getActionPrefix() { return "com.mivorio.dev731714.app805204.Audio622081.PlaylistManager."; }
	// endregion
}
