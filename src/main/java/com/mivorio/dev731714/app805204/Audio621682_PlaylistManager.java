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
public class Audio621682_PlaylistManager extends IntentService {
	
	public static final String PACKAGE_NAME = "com.mivorio.dev731714.app805204.";
	public static final String PREFS_NAME = "com.mivorio.dev731714.app805204.Audio621682.PlaylistManager";
	
	/**
	 * Intent action to load a playlist from a file.
	 */
	public static final String ACTION_LOAD =
			"com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.action.LOAD";
	/**
	 * Intent action to expand the current playlist.
	 */
	public static final String ACTION_EXPAND =
			"com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.action.EXPAND";
	/**
	 * Intent action to save the current playlist.
	 */
	public static final String ACTION_SAVE =
			"com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.action.SAVE";
	/**
	 * Intent action to cancel loading or expanding a playlist.
	 */
	public static final String ACTION_CANCEL =
			"com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.action.CANCEL";
	/**
	 * Intent action to notify when a playlist is successfully loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Intent action to notify when a playlist is not loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Intent action to notify when a playlist is expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Intent action to notify when a playlist is saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Intent action to notify when an error occurs
	 */
	public static final String BROADCAST_ERROR =
			"com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Intent extra holding the PlaylistStatus name at the time of an error or not-loaded
	 * broadcast.
	 */
	public static final String EXTRA_STATUS =
			"com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
	/**
	 * Intent extra containing the filename of the playlist to load or save.
	 */
	public static final String EXTRA_FILENAME =
			"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
	/**
	 * Intent extra containing the max age of a saved playlist that may still
	 * be loaded. Older playlists are reported as stale.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Intent extra containing the ID of the playlist concerned.
	 */
	public static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Intent extra containing the resource ID of the string array with playlist
	 * file names.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Intent extra containing the resource ID of the string array with track titles.
	 */
	public static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Intent extra containing the resource ID of the string array with track descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Intent extra containing the resource ID of the string array with track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Intent extra if true then the playlist should be saved after it is expanded.
	 * False if the playlist should not be saved after expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The application's current playlist. It is replaced when a playlist is
	 * loaded or expanded by this service, and can be set with
	 * {@link #setCurrentPlaylist(Playlist)}.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set once by ACTION_CANCEL and never reset, so every later load or expand in this service
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio621682_PlaylistManager() {
		super("Audio621682_PlaylistManager");
	}

	/**
	 * Helper method to create an intent for loading a playlist.
	 * @see Audio621682_PlaylistManager#ACTION_LOAD
	 * @param context context used to create intent 
	 * @param filename filename of playlist to load
	 * @return intent for handling in {@link IntentService#onHandleIntent(Intent)}
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio621682_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	/**
	 * Returns null unless the file opens and is fresh enough; the outcome is recorded through
	 * setStatus (FRESH, STALE, NOT_FOUND or ERROR_LOADING), not thrown.
	 */
	private Playlist loadPlaylist(String loadFilename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null) {
			try {
				long startTime = System.currentTimeMillis();
				playlistLoader.load(this, loadFilename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Age is measured from before open(), so time spent opening does not count
					// against maxAgeMillis.
					long elapsedSinceCreated = startTime - playlistLoader.timestamp;
					
					// a negative age counts as stale too
					if (maxAgeMillis <= 0 || (elapsedSinceCreated >= 0 && elapsedSinceCreated <= maxAgeMillis)) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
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
	 * Reads the status persisted by setStatus, so other components can query progress without
	 * binding to the service. Returns UNKNOWN when nothing was stored yet.
	 */
	static PlaylistStatus loadStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// PlaylistStatus constant.
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	public static String getPrefix() {
		return PACKAGE_NAME + "Audio621682.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio621682_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching any
	 * file.
	 */
	private void savePlaylist(Playlist plist, String filename) {
		if (plist == null 
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(plist);
			
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Updates the field and persists it, so loadStatus, isLoading and isBusy see the same state.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (loadStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus state = loadStatus(context);
		return (state == PlaylistStatus.LOADING
				|| state == PlaylistStatus.EXPANDING);
	}
	
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus state = loadStatus(context);
		return (state == PlaylistStatus.SAVING
				|| state == PlaylistStatus.EXPANDING);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously so a status read right after setStatus sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * 
	 * @return the playlist that is currently loaded. This may be null 
	 * until a playlist is loaded with this service.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is not cancelled, so a write in progress is allowed to finish.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isRunning()
						|| playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null
				&& (playlistExpander.isRunning()
						|| playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles {@link #ACTION_LOAD} (requires {@link #EXTRA_FILENAME}),
	 * {@link #ACTION_EXPAND} (requires the resource ID extras; with
	 * {@link #EXTRA_FILENAME} and {@link #EXTRA_SAVE_AFTER_EXPANDING} the
	 * expanded playlist is saved), {@link #ACTION_SAVE} (requires
	 * {@link #EXTRA_FILENAME}) and {@link #ACTION_CANCEL}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				
				if (loadFilename == null
						|| "".equals(loadFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(loadFilename, null);
				} else {
					Playlist result = loadPlaylist(loadFilename, maxAgeMillis);
					// Cancellation is checked after loading, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read, and currentPlaylist is left
					// unchanged.
					if (cancelled 
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(loadFilename, null);
					} else {
						if (result == null) {
							Intent notLoaded = new Intent();
							notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							notLoaded.putExtra(EXTRA_STATUS, status.name());
							notLoaded.putExtra(EXTRA_FILENAME, loadFilename);
							broadcastManager.sendBroadcast(notLoaded);
						} else {
							if (result != null) {
								Intent loaded = new Intent();
								loaded.setAction(BROADCAST_PLAYLIST_LOADED);
								loaded.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = result;
								loaded.putExtra(EXTRA_FILENAME, loadFilename);
								loaded.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(loaded);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = current.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean savePlaylist = !"".equals(loadFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist result = null;
					
					// The expander from an earlier request may still be set, so cancellation of
					// this request is judged by the flag first.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						if (current != null) {
							Resources resources = getResources();
							if (resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
								if (playlistExpander != null) {
									// Missing resource ID extras default to 0, which
									// getStringArray rejects with Resources.NotFoundException.
									String[] expansions = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] types = resources.getStringArray(trackTypesResId);
									playlistExpander.author = current.author;
									playlistExpander.imageUrl = current.imageUrl;
									playlistExpander.description = current.description;
									playlistExpander.link = current.link;
									result = playlistExpander.expand(expansions, titles, descriptions, types).build();
								}
							}
						}
					}
					
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Notified with the playlist as it was before expansion;
							// currentPlaylist is replaced only below.
							AudioService.onPlaylistExpanded(current);
							
							if (result != null) {
								Intent expanded = new Intent();
								expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expanded.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = result;
								expanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(expanded);
							}
							if (savePlaylist) {
								savePlaylist(result, loadFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(Audio621682_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel must act here on the main thread, since onHandleIntent would only see it
			// after the running request finishes.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Non-cancel intents are passed on so IntentService queues them for onHandleIntent; the
		// cancel intent is queued too.
		return super.onStartCommand(intent, flags, startId);
	}

}
