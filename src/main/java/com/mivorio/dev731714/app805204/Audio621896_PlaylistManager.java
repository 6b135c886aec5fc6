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
 * IntentService runs onHandleIntent on one worker thread, one intent at a time; ACTION_CANCEL is
 * also acted on in onStartCommand, on the main thread, so it can reach a load or expand already in
 * progress.
 */
public class Audio621896_PlaylistManager extends IntentService {
	// Action to use for intent to request a playlist to be loaded.
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	// Action to use for intent to request a playlist to be expanded.
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	// Action to use for intent to request the current playlist to be saved.
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	// Action to use for intent to request PlaylistManager stop its work and die.
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Prefix for Extras for intents sent to PlaylistManager
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app805204.PlaylistManager.extra.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	//	Default maximum age of a playlist before treated as 'stale'. Currently 1 day.
	private static final long DEFAULT_PLAYLIST_EXPIRATION_MILLISECS = 24 * 60 * 60 * 1000;

	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Extra for intents sent to PlaylistManager to indicate that the playlist should be saved to a file
	// after it is expanded.
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// Broadcast Action prefix for Broadcast sent by PlaylistManager.
	private static final String BROADCAST_ACTION_PREFIX = getActionPrefix() + "broadcast.";
	
	// Name for an error broadcast sent by PlaylistManager on error.
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	// Name for a PLAYLIST LOADED broadcast sent by PlaylistManager when a playlist has been loaded.
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	
	// Name for a PLAYLIST NOT LOADED broadcast sent by PlaylistManager when loading of a playlist has failed.
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	
	// Name for a PLAYLIST EXPANDED broadcast sent by PlaylistManager when a playlist has been expanded.
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	// Name for a PLAYLIST SAVED broadcast sent by PlaylistManager when a playlist has been saved.
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	// Object for local use by PlaylistManager for loading and expanding playlists.
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	
	/** Status of PlaylistManager. Used both for monitoring and for saving state. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Reference to BroadcastManager for this instance. */
	private LocalBroadcastManager broadcastManager;

	// Reference to current playlist, shared by all instances.
	private static Playlist currentPlaylist;
	
	public Audio621896_PlaylistManager() {
		super("Audio621896_PlaylistManager");
	}
	
	// Creates and returns an Intent to ask PlaylistManager to load a playlist.
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, com.mivorio.dev731714.app805204.Audio621896_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Zero age disables the expiration check.
		return intent;
	}
	
	// Loads a playlist from a file.
	//	maxAgeMilliseconds	If a playlist is found on disk, but older than this value, null is
	//						returned and the status is set to STALE. If zero, expiration is not checked.
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadStartMilliseconds = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Parsing was cancelled or aborted.
					// Return null.
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				} else {
					// Measured from the time before parsing, so the time spent loading does not
					// count toward the file's age.
					long fileAgeMilliseconds = loadStartMilliseconds - loader.timestamp;
					long maxAgeInMilliseconds = maxAgeMilliseconds;
					// A negative age means the file's modification time is later than the load
					// start; with a positive limit this counts as stale, just as an age over the
					// limit does.
					if (maxAgeInMilliseconds > 0 && (fileAgeMilliseconds < 0 || fileAgeMilliseconds > maxAgeInMilliseconds)) {
						// Return null.
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told only about a playlist that loaded and passed the
						// age check; stale, cancelled or failed loads return null without telling
						// it.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads the status from shared preferences rather than from the field, so callers outside the
	 * service see the last persisted state even when no instance is running.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
	    PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    // The file name must match the one used in persistStatus, or the
	    // status read here would always be UNKNOWN.
	    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app805204.Audio621896.PlaylistManager", MODE_PRIVATE);
	    if (sharedPreferences != null) {
	        if (sharedPreferences.contains("STATUS")) {
	            String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	            // valueOf throws IllegalArgumentException if the stored name is not a current
	            // PlaylistStatus constant, for example after a constant is renamed.
	            result = PlaylistStatus.valueOf(statusName);
	        }
	    }
	    return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	    PlaylistStatus status = getStatus(contextWrapper);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

	private void persistStatus(final String propertyName, final PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev731714.app805204.Audio621896.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
        	SharedPreferences.Editor editor = sharedPreferences.edit();
        	if (editor != null) {
        		editor.putString(propertyName, status.name());
	        	// commit writes synchronously, so the status is on disk before the next step runs
	        	// and other processes reading getStatus see it.
	        	editor.commit();
        	}
        }
	}

	// Expands the passed playlist with the track arrays from the given resources.
	private void expandPlaylist(Playlist curPlaylist, int fileResId, int titleResId, int descriptionResId,
    		int trackTypesResId, String filepath, boolean saveAfterExpanding) {
		// curPlaylist is dereferenced here, so the later null check on it never protects this
		// line; the only shown caller passes a non-null playlist.
		String playlistId = curPlaylist.id;
		Playlist result = null;
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			sendErrorBroadcast(null, curPlaylist.id);
			return;
		} else {
			Resources guiResources = getResources();
			if (curPlaylist != null && guiResources != null) {
				expander = new Playlist.PlaylistExpander(curPlaylist.id, curPlaylist.title);
				if (expander != null) {
					String[] files = guiResources.getStringArray(fileResId);
					String[] titles = guiResources.getStringArray(titleResId);
					String[] descriptions = guiResources.getStringArray(descriptionResId);
					String[] trackTypes = guiResources.getStringArray(trackTypesResId);
					expander.description = curPlaylist.description;
					expander.imageUrl = curPlaylist.imageUrl;
					expander.author = curPlaylist.author;
					expander.link = curPlaylist.link;
					result = expander.expand(files, titles, descriptions, trackTypes).build();
				}
			}
		}
		// Expanding was cancelled while in progress.
		if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			sendErrorBroadcast(null, playlistId);
		} else {
			if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(curPlaylist);
				if (result != null) {
					Intent intent = new Intent();
					intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the shared current playlist before the
					// broadcast, so receivers that call getCurrentPlaylist get the expanded
					// version.
					currentPlaylist = result;
					intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(intent);
				}
				// saveAfterExpanding is false when the filename extra is the empty string;
				// savePlaylist still rejects a null path with ERROR_SAVING.
				if (saveAfterExpanding == true) {
					savePlaylist(result, filepath);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}
		}
	}

	/**
	 * Sets current playlist to the passed Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	// Returns the current playlist.
	// Caller should ensure that all expanding/loading work has completed before accessing the playlist.
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void savePlaylist(Playlist curPlaylist, String filepath) {
		if (curPlaylist == null || filepath == null || "".equals(filepath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filepath, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is reused for saving, which is why onDestroy skips cancelling it
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(curPlaylist);
			if (loader == null) {
				// TODO: Extremely unlikely to fail, but if it does, should notify user 
				// that the playlist was not saved.
			} else {
				try {
					loader.save(this, filepath);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filepath);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendErrorBroadcast(filepath, null);
				}
			}
		}
	}

	/**
	 * Every status change goes through here so that the volatile field and the persisted copy stay
	 * the same.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		persistStatus("STATUS", status);
	}

	/**
	 * @return	Prefix used for actions that handled by PlaylistManager. Intents
	 * 			sent to PlaylistManager should start with this prefix.
	 * 			Broadcasts sent by PlaylistManager with the prefix "broadcast."
	 * 			added. To receive a broadcast, clients should register for
	 * 			actions that start with getActionPrefix() + "broadcast.".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app805204.Audio621896.PlaylistManager.";
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts an error with the current status, and the filename and playlist ID when given.
	 **/
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is set before this is called, so EXTRA_STATUS carries the reason for the
		// error, such as ERROR_SAVING or CANCELLED_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Fetch a reference to the broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Stop any threads loading or expanding currently active.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra falls back to one day, 24*60*60*1000 = 86,400,000 ms.
				// createLoadIntent always puts 0, which turns the check off.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_EXPIRATION_MILLISECS);
				Playlist curPlaylist = null;
				if (filename == null || "".equals(filename)) {
				    setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					curPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
					// The cancel flag and the loader's state may be set from the main thread while
					// loadPlaylist runs, so they are checked again after it returns.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (curPlaylist != null) {
							if (curPlaylist != null) {
									Intent broadcast = new Intent();
									broadcast.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
									broadcast.addCategory(Intent.CATEGORY_DEFAULT);
									currentPlaylist = curPlaylist;
									broadcast.putExtra(EXTRA_FILENAME, filename);
									broadcast.putExtra(EXTRA_PLAYLIST_ID, curPlaylist.id);
									broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING is persisted before the work starts so that isExpanding and
				// isLoadingOrExpanding report it to other components while the expansion runs.
				setStatus(PlaylistStatus.EXPANDING);
				// A missing resource ID defaults to 0, which is not a valid resource ID, so
				// getStringArray would throw Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        String filename = intent.getStringExtra(EXTRA_FILENAME);
		        boolean saveAfterExpanding = ("".equals(filename) == false 
		        		? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
		        		: false);
		        Playlist curPlaylist = getCurrentPlaylist();
				if (curPlaylist != null) {
					expandPlaylist(curPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId,
							filename, saveAfterExpanding);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled before the intent is queued, because a queued cancel would run only after
			// the current work has finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
