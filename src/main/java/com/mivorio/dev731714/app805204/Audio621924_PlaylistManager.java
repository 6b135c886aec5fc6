/*
 * Runs playlist work queued as intents: loading from a file, expanding the current playlist from
 * string-array resources, and saving it. onHandleIntent handles one intent at a time, and
 * ACTION_CANCEL also acts at once in onStartCommand. Each step writes its PlaylistStatus to both
 * the status field and shared preferences, so the static read helpers work without a service
 * instance. Results go out as local broadcasts carrying the status name. The static
 * currentPlaylist is set by the loaded and expanded broadcasts and read by expand and save, so
 * expand or save needs an earlier load or a setCurrentPlaylist call.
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

public class Audio621924_PlaylistManager extends IntentService {

	/**
	 * The name given to super names the worker thread that runs onHandleIntent.
	 */
	public Audio621924_PlaylistManager() {
		super("Audio621924_PlaylistManager");
	}
	
	// intent actions
	public static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio621924.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621924.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio621924.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621924.PlaylistManager.action.CANCEL";
	
	// Intent broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio621924.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio621924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio621924.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio621924.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.Audio621924.PlaylistManager.broadcast.ERROR";
	
	// Extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS ="com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
		
	// preferences
	public static final String PREF_NAME = "com.mivorio.dev731714.app805204.Audio621924.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives any single service instance and is shared with the static getter and
	 * setter.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields so a cancel arriving on the main thread can reach the loader or expander
	 * running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Matches the start of every action and broadcast string, but not the extra keys, which lack
	 * the Audio621924 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app805204.Audio621924.PlaylistManager.";
	}
	
	/**
	 * Reads the persisted value, so callers outside the service see the last status written. A
	 * missing key gives UNKNOWN, and a stored string is always a name() written by saveStatus, so
	 * valueOf finds a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (settings != null) {			
			if (settings.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus result = readStatus(contextWrapper);
		return (result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus result = readStatus(contextWrapper);
		return (result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
	 * onHandleIntent defaults to 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio621924_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * commit writes synchronously, so the preference holds the new status before the following
	 * broadcast is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {	
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it waits in the queue, so a cancel
	 * can stop work already in progress. The cancel intent is still passed to super and later
	 * reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel current operation
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		
	@Override
	public void onDestroy() {
		// cancel a load or expand that is still running, unless we are saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			} 
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// loading was cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist
				// partway through the expand.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistID = playlist.id;
					Playlist expandedPlaylist = null;
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							String[] descriptions, files, titles, trackTypes;
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								files = res.getStringArray(filesResID);
								titles = res.getStringArray(titlesResID);
								descriptions = res.getStringArray(descriptionsResID);
								trackTypes = res.getStringArray(trackTypesResID);								
								
								// populate the common fields
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after expand because expander.cancel may have been called from the
					// main thread while expand ran.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) { 
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expanding. The
						// broadcast below then replaces currentPlaylist with the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}					
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If nothing has been loaded, this is null and savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	/**
	 * Replaces the loader field with a new loader so cancels can reach it. Returns null when the
	 * load is cancelled or fails, or when the file is stale or missing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus error = null;
			try {
				long currentTime = System.currentTimeMillis();
				long age;
			
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					age = currentTime - loader.timestamp;
					// age < 0 means last modified in the future
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Runs before broadcastPlaylistLoaded sets currentPlaylist.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException x) {
				error = PlaylistStatus.NOT_FOUND;
			} catch (IOException x) {
				x.printStackTrace();
				error = PlaylistStatus.ERROR_LOADING;
			}
			// A cancelled or failed load sets no status here, so the status stays LOADING.
			if (error != null) setStatus(error);
		}
		
		return result;
	}
	
	// save the given playlist into the given filename
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, goes straight to ERROR_SAVING, and the
		// error broadcast omits a null filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the given playlist for writing. It takes the loader field, which is
			// why onDestroy's SAVING check protects it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException x) {
					x.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// broadcast playlist loaded
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so currentPlaylist is already in place when receivers run.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	// broadcast playlist could not be loaded
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status was set by loadPlaylist before this runs, so receivers learn why no playlist came
		// back.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	// broadcast playlist expanded
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	// broadcast playlist saved
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The status name is always included. The filename and playlist ID are added only when
	 * non-null, so receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if (filename != null) {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }
	    if (playlistID != null) {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
	    }
	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Lets other code install a playlist that a later expand or save will use, without loading one
	 * first.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
