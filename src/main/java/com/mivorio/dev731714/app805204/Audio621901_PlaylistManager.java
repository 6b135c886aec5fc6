/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the branch from action strings built on getActionPrefix. Each step records progress
 * through setStatus, which keeps a volatile copy for this instance and commits the status name to
 * private shared preferences, so the static helpers can read it from any component. Results go out
 * as local broadcasts carrying the filename, playlist id or status name. The static
 * currentPlaylist links the actions: a successful load or expand replaces it, and expand and save
 * read it as their source. A CANCEL intent is caught in onStartCommand on the main thread, where
 * it sets flags that the worker checks between steps.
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

public class Audio621901_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name below is this prefix plus a suffix, so a receiver matches
	 * only names built from the same prefix.
	 */
	public static String getActionPrefix () {
		return "com.mivorio.dev731714.app805204.Audio621901.PlaylistManager.";
	}

	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	private static final String ACTION_SAVE= getActionPrefix() + "action.SAVE";
	
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
	
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.Audio621901.PlaylistManager";
	
	/**
	 * Written only through setStatus; volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent in onStartCommand and never cleared, so later LOAD and EXPAND
	 * requests handled by this instance report cancellation; SAVE does not check it.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so it is shared with other components through getCurrentPlaylist and
	 * setCurrentPlaylist, and it outlives any one instance of this service.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Replaced by each load and save and kept in a field so onStartCommand and onDestroy can mark
	 * it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
    /**
     * An IntentService must always have a constructor that calls the super constructor. The
     * constructor takes the name of the worker thread.
     */
    public Audio621901_PlaylistManager() {
        super("Audio621901_PlaylistManager");
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that names no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus (ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null && settings.contains("STATUS")) {
    		String stringValue = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    		status = PlaylistStatus.valueOf(stringValue);
    	}
    	return status;
    }

	
	/**
	 * Create the intent that starts the background task to load a playlist
	 * @param context ApplicationContext providing the context
	 * @param filename Filename of playlist to Load
	 * @return Intent representing the load command
	 */
	static Intent createLoadIntent (Context context, String filename) {
		// A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age
		// is accepted.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio621901_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void putStatus (String key, PlaylistStatus value) {
    	final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null) {
    		SharedPreferences.Editor prefsEditor = settings.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString(key, value.name());
    			// commit writes to storage before returning; every caller runs on the worker
    			// thread, so the blocking write does not hold up the main thread.
    			prefsEditor.commit();
    		}
    	}
    }
	
	private void setStatus (PlaylistStatus status) {
		this.status = status;
		putStatus ("STATUS", status);
	}
	
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader ();
		Playlist playlist = null;
		if (loader != null) {
			try {
				// get the current time, to check the age of the saved playlist
				long currentMillis = System.currentTimeMillis();
				
				// load the playlist
				loader.load(this, filename); 
				// A cancelled load that has not failed sets no status here and returns null;
				// onHandleIntent then reports it as CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// check if playlist is too old to use
					long loadTimeMillis = loader.timestamp;
					long elapsedTimeMillis = currentMillis - loadTimeMillis;
					// A max age of 0 or less skips the check. Example: max 86,400,000 ms and a
					// playlist saved 7,200,000 ms ago gives an elapsed time of 7,200,000, within
					// range, so FRESH; a timestamp later than now gives a negative elapsed time
					// and STALE.
					if (maxAgeMillis <= 0 ||
							(elapsedTimeMillis >= 0 && elapsedTimeMillis <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this); 
						setStatus(PlaylistStatus.FRESH);
						// register the loaded playlist
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// playlist is too old, or saved later than the current time
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is its subclass; the
				// other order would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void broadcastError (String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Every failure kind shares the one ERROR action, so receivers tell the cause apart by
		// this status name.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastSaved (String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	// extract Playlist currently used by the features of this app
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist (Playlist playlist) {
		Audio621901_PlaylistManager.currentPlaylist = playlist;
	}
	
	static boolean isExpanding (ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding (ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast helper uses this, so it has to be set here before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the current loader is the one created by savePlaylist and it is
		// not marked cancelled; in any other status a pending or running loader is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
 		super.onDestroy();
	}
	
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	// A null intent is ignored and leaves the stored status unchanged.
    	if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	setStatus(PlaylistStatus.LOADING);
        	// get details of playlist to be loaded
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Falls back to one day, 86,400,000 ms, when the extra is absent; createLoadIntent
        	// always sets it to 0.
        	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
        	if (filename != null  && !"".equals(filename)) {
        		// load playlist
        		Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        		// Cancellation is checked first, so a CANCEL that arrives during loading is
        		// reported as CANCELLED_LOADING even if loadPlaylist returned a playlist, and
        		// currentPlaylist then stays as it was.
        		if (cancelled || (loader != null && loader.isCancelled()) ||
        				(expander != null && expander.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename, null);
        		} else if (playlist != null) {
    				if (playlist != null) {
    	    			// broadcast playlist loaded
    	    			Intent loadedIntent = new Intent();
    	    			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
    	    			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	    			// Assigned before the broadcast so a receiver calling getCurrentPlaylist
    	    			// sees the new playlist.
    	    			currentPlaylist = playlist;
    		        	loadedIntent.putExtra(EXTRA_FILENAME, filename);
    		        	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	    			broadcaster.sendBroadcast(loadedIntent);
        			}
        		} else {
					// broadcast error message
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing was loaded.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME,  filename);
					broadcaster.sendBroadcast(notLoadedIntent);
        		}
        	} else {
        		// no filename
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
        	}
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	// Reads the shared static once, so the whole expand works on one source even if
        	// setCurrentPlaylist is called meanwhile.
        	Playlist sourcePlaylist = currentPlaylist;
        	if (sourcePlaylist == null) {
        		// no playlist to expand
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	Playlist playlist = null;
        	// get details of playlist to be expanded
        	String playlistId = sourcePlaylist.id;
        	// Missing resource ids default to 0, which Resources.getStringArray cannot resolve and
        	// throws NotFoundException for, so a request needs all four ids.
        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,  0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,  0);
        	String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        	boolean saveAfterExpanding = false;
        	// Saving is only considered when the filename extra is not empty; savePlaylist
        	// separately turns a null filename into ERROR_SAVING.
        	if (!"".equals(saveFilename)) {
        		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	}
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, sourcePlaylist.id);
        		return;
        	} else if (sourcePlaylist != null) {
	    		Resources res = getResources();
	    		if (res != null) {
	    			expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
	    			if (expander != null) {
			    		String[] fileIds = res.getStringArray(filesResId);
			    		String[] titles = res.getStringArray(titlesResId);
			    		String[] descriptions = res.getStringArray(descriptionsResId);
			    		String[] trackTypes = res.getStringArray(trackTypesResId);
	    				
	    				expander.description = sourcePlaylist.description;
	    				expander.author = sourcePlaylist.author;
	    				expander.imageUrl = sourcePlaylist.imageUrl;
	    				expander.link = sourcePlaylist.link;
	    				// The source's descriptive fields are copied onto the expander so the
	    				// built playlist keeps them; the arrays go in the order files, titles,
	    				// descriptions, track types.
	    				playlist = expander.expand(fileIds, titles, descriptions, trackTypes).build();
	    			}
	    		}
        	}
        	
        	// A cancel from onStartCommand can arrive while expand runs; that case is reported as
        	// CANCELLED_EXPANDING and touches neither currentPlaylist nor any saved file.
        	if (expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
        		return;
        	}

			if (playlist != null) {
				// Status moves to EXPANDED before the source is unregistered and the broadcast
				// sent; a following save then moves it through SAVING to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				// unregister old playlist
				AudioService.onPlaylistExpanded(sourcePlaylist);
    			
    			if (playlist != null) {
    				// broadcast playlist expanded
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			currentPlaylist = playlist;
	    			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(expandedIntent);
    			}
				// save the expanded playlist
				if (saveAfterExpanding) {
					savePlaylist(playlist, saveFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
        	}
        } else if (ACTION_SAVE.equals(action)) {
        	// Saves whatever currentPlaylist holds at this moment; if that is null, savePlaylist
        	// reports ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
        	Playlist playlist = currentPlaylist;
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist (playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// cancelling is handled in onStartCommand
        }
    }
    
    private void savePlaylist (Playlist playlist, String filename) {
    	boolean ok = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
			// A new loader wrapping the playlist replaces the field, so onStartCommand and
			// onDestroy act on this save rather than on an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				ok = true;
				setStatus(PlaylistStatus.SAVED);
				// broadcast playlist saved
				broadcastSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
    	}
		// Every path that did not reach SAVED, whether a null playlist, an empty filename or an
		// IOException, ends here with ERROR_SAVING and the filename in the broadcast.
		if (!ok) {
			// broadcast error message
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches a load or expand still running on the
        // worker thread instead of waiting in the queue behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	// cancel this service
        	cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	// stopSelf with no start id stops the service whatever other start ids are pending,
        	// which leads to onDestroy.
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
