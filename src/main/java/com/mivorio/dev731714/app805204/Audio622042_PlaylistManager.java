/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus through
 * setStatus, which keeps it in a field and in private shared preferences so the static helpers can
 * read it from any component. The static sharedPlaylist links the operations: a successful load or
 * expand stores its result there, and later EXPAND and SAVE requests use it as their input. CANCEL
 * is acted on in onStartCommand on the main thread, which sets flags and cancels the current
 * loader or expander while the worker is still busy.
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

/*
 * Loads, expands and saves playlists on the service thread, driven by Intents
 * with action LOAD, EXPAND, SAVE or CANCEL.
 *
 * Results are sent as local broadcasts, and the current status is persisted
 * in a private shared preferences file.
 */
public class Audio622042_PlaylistManager extends IntentService {
	
	/**
	 * Set before the loaded or expanded broadcast goes out and by setSharedPlaylist; EXPAND and
	 * SAVE read it as their source, so either fails with an error status while it is null.
	 */
	private static Playlist sharedPlaylist;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing here resets it, so later LOAD and EXPAND requests on this instance are reported as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate, which Android runs before any intent reaches onHandleIntent, so the
	 * broadcast helpers can use it without a null check.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio622042_PlaylistManager() {
		super("Audio622042_PlaylistManager");
	}

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so this load returns the
     * playlist however old it is; an intent without the extra falls back to 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio622042_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
    }

    /**
     * As a method rather than a field, it can be called by the static initializers below whatever
     * order they are declared in.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app805204.Audio622042.PlaylistManager.";
	}

	// Actions handled by this service.
	private static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	private static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";
	
    public static final String EXTRA_PREFIX = 
    		"com.mivorio.dev731714.app805204.PlaylistManager.extra.";
    
    /**
     * Broadcast actions share the action namespace, while extras use the separate EXTRA_PREFIX.
     */
    public static final String BROADCAST_PREFIX = 
    		getActionPrefix() + "broadcast.";

	// Event broadcast when playlist loading/saving/expanding error occurs
    public static final String BROADCAST_ERROR =
    		BROADCAST_PREFIX + "ERROR";
    /**
     * Carries status.name() in the error and not-loaded broadcasts, so receivers can tell
     * cancelled, not found, stale and failed cases apart.
     */
    private static final String EXTRA_STATUS = 
    		EXTRA_PREFIX + "STATUS";

    // Event broadcast when playlist has been loaded
    public static final String BROADCAST_PLAYLIST_LOADED =
    		BROADCAST_PREFIX + "PLAYLIST_LOADED";
    // Event broadcast when playlist has been saved
    public static final String BROADCAST_PLAYLIST_SAVED =
    		BROADCAST_PREFIX + "PLAYLIST_SAVED";
    // Event broadcast when play list has been expanded
    public static final String BROADCAST_PLAYLIST_EXPANDED =
    		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    // Event broadcast when playlist not loaded
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    // Extra to specify maximum age in milliseconds - fresh if age is younger
    private static final String EXTRA_MAX_AGE_MILLISECS =
    		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // Extra for filename
    public static final String EXTRA_FILENAME =
    		EXTRA_PREFIX + "FILENAME";
    // Extra for playlist ID
    public static final String EXTRA_PLAYLIST_ID =
    		EXTRA_PREFIX + "PLAYLIST_ID";

	// Extra to specify whether to save after expanding
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    
	// Extra to specify resource ID of the string array of files to expand.
    private static final String EXTRA_FILES_RES_ID =
    		EXTRA_PREFIX + "FILES_RES_ID";
    
    // Extra to specify resource ID of the string array of titles corresponding
    // to the expanded files.
    private static final String EXTRA_TITLES_RES_ID =
    		EXTRA_PREFIX + "TITLES_RES_ID";
    
    // Extra to specify resource ID of the string array of descriptions
    // corresponding to the expanded files.
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    // Extra to specify resource ID of the string array of track types
    // corresponding to the expanded files and titles.
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
    // Private preferences file holding the manager's status.
    private static final String SHARED_PREFERENCES = "com.mivorio.dev731714.app805204.Audio622042.PlaylistManager";
    /**
     * Holds the enum constant's name; readStatus turns it back with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Mirrors the last value passed to setStatus; onDestroy checks it for SAVING, and the
	 * broadcasts copy it into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by every load and every save, and kept in a field so the main thread can mark it
	 * cancelled while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	// Convenience method for retrieving the status persisted for this
	// playlist manager.
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing has been stored yet; a stored string that names no
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * EXPANDING counts as both loading and saving for callers, because an expand can end with a
	 * save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is marked cancelled only while not saving, so a loader that savePlaylist
		// created is left untouched; the expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null &&
					(playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while an
		// earlier request is still running; the CANCEL intent is still passed on and later reaches
		// onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
        		// Persisted first so isLoadingOrExpanding reports true for the whole load.
        		setStatus(PlaylistStatus.LOADING);
            	String filename =
            			intent.getStringExtra(EXTRA_FILENAME);
            	// 86400000 ms is 24 hours, used when the intent has no max-age extra.
            	long maxAge = intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS,
            			86400000L);
    			if (filename != null && !"".equals(filename)) {
    				Playlist list = loadPlaylist(filename, maxAge);
    				// Any of the three cancel signals overrides the result: a load that ended
    				// FRESH is rewritten to CANCELLED_LOADING and reported as an error.
    				if (!cancelled && (playlistLoader == null ||
    						!playlistLoader.isCancelled()) &&
    						(playlistExpander == null ||
    						!playlistExpander.isCancelled())) {
    					// A null list leaves the status loadPlaylist set (STALE, NOT_FOUND or
    					// ERROR_LOADING), and the not-loaded broadcast carries it; for example, an
    					// expired file is sent with STALE.
    					if (list != null) {
    	        			broadcastPlaylistLoaded(list, filename);
    					} else {
    						broadcastPlayListNotLoaded(filename);
    					}
    				} else {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
    				}
    			} else {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
    			}
            } else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
    			Playlist list = sharedPlaylist;
    			Playlist expandedList = null;
    			if (list != null) {
    				String playlistId = list.id;
    				// Each of the four ids must name a string array; a missing extra gives 0,
    				// which getStringArray rejects with Resources.NotFoundException.
    				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				int descriptionsResId =
    						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// A save follows only when the flag is set and the filename is not empty; a
    				// null filename passes this test, but savePlaylist then rejects it and reports
    				// ERROR_SAVING.
    				boolean saveAfterExpand = 
    						!("".equals(filename)) &&
    						(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
    					
    				if (!cancelled && list != null) {
    					Resources resources = getResources();
    					if (resources != null) {
			    			// Kept in the field so onStartCommand or onDestroy can cancel it
			    			// mid-expansion; it starts from the source playlist's id and title.
			    			playlistExpander = new Playlist.PlaylistExpander(
			    					list.id, list.title);
			    			if (playlistExpander != null) {
			    				String[] files =
			    						resources.getStringArray(filesResId);
			    				String[] titles =
			    						resources.getStringArray(titlesResId);
			    				String[] descriptions =
			    						resources.getStringArray(descriptionsResId);
			    				String[] types =
			    						resources.getStringArray(trackTypesResId);
			    				// The list's author, description, image and link carry over to the expanded playlist.
			    				playlistExpander.author = list.author;
			    				playlistExpander.description = list.description;
			    				playlistExpander.imageUrl = list.imageUrl;
			    				playlistExpander.link = list.link;
				    			// The four arrays are handed over in the same order, files first,
				    			// and build produces the new playlist.
				    			expandedList = playlistExpander.expand(files, titles,
								descriptions, types).build();
			    			}
    					}
    				} else {
    					// Reached when a cancel arrived before expansion began; the early return
    					// skips the result handling below.
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, list.id);
    					return;
    				}
    				// Cancellation is checked before the result, so a cancelled expander reports
    				// CANCELLED_EXPANDING even if it built a list.
    				if (playlistExpander != null && playlistExpander.isCancelled()) {
	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
    				} else if (expandedList != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	        			// AudioService gets the source list; the expanded list then replaces
	        			// sharedPlaylist inside broadcastPlaylistExpanded.
	        			AudioService.onPlaylistExpanded(list);
	        			if (expandedList != null)
		        			broadcastPlaylistExpanded(expandedList);
	        			// The save sets SAVING and then SAVED or ERROR_SAVING, so after an
	        			// expand-and-save the persisted status is the save's, not EXPANDED.
	        			if (saveAfterExpand)
	        				savePlaylist(expandedList, filename);
    				} else {
	        			setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
    				}
    			} else {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
            } else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
            	Playlist list = sharedPlaylist;
            	String filename =
            			intent.getStringExtra(EXTRA_FILENAME);
            	// A null sharedPlaylist or a null or empty filename ends in ERROR_SAVING inside
            	// savePlaylist.
            	savePlaylist(list, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand.
            }
        }
    }

	/**
	 * Returns the playlist only when the load succeeded and is fresh; every other path returns
	 * null after recording why in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist list = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before loading, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() &&
						!playlistLoader.hasFailed()) {
					long loadTime = playlistLoader.timestamp;
					long age = now - loadTime;
					// Worked case: with maxAge 86400000 and a timestamp 25 hours old, age is
					// 90000000, which is above maxAge, so the result is STALE and null. A negative
					// age, from a timestamp in the future, is also stale, and maxAge 0 or below
					// skips the test.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return list;
					} else {
						list = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(list);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}
    
	/**
	 * The field is updated first for this instance, then persisted so the static helpers in other
	 * components see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
				SHARED_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is current when setStatus
				// returns; this blocks only the worker thread.
				editor.commit();
			}
		}
	}
    
	private void savePlaylist(Playlist list, String filename) {
		if (list != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
			// A new loader wrapping the list replaces the field, which makes onDestroy treat it as
			// a save in progress.
			playlistLoader = new Playlist.PlaylistLoader(list);
			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
        		setStatus(PlaylistStatus.SAVED);
        		broadcastPlaylistSaved(filename);
        		return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        // Reached on invalid arguments or when the write throws IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
    
    private void broadcastError(String filename, String playlistId) {
        // Send a local broadcast with the error status, filename and
        // playlist ID.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status is copied at send time, so it reflects the most recent setStatus call.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);    	
    }
    
	private void broadcastPlaylistLoaded(Playlist list, String filename) {
		if (list != null) {
	        // Send a local broadcast with the filename and playlist ID.
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        // Stored before sending so that any receiver calling getSharedPlaylist sees the new
	        // list; a null list sends nothing.
	        sharedPlaylist = list;
	        broadcastIntent.putExtra(EXTRA_FILENAME,
	        		filename);
	        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
	        		list.id);
	        broadcastManager.sendBroadcast(broadcastIntent);
	        return;
		}
	}
    
	private void broadcastPlayListNotLoaded(String filename) {
        // Send a local broadcast with the status and filename.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
    
	private void broadcastPlaylistSaved(String filename) {
        // Send a local broadcast with the filename.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME,
        		filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
    
	private void broadcastPlaylistExpanded(Playlist list) {
        // Send a local broadcast with the expanded playlist's ID.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the shared playlist is replaced before receivers are notified.
        sharedPlaylist = list;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
        		list.id);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

}
