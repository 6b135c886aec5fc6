/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, with the intent's action choosing the branch in onHandleIntent. Each step records a
 * PlaylistStatus in the status field and in private SharedPreferences, so other components can
 * poll it through the static readStatus helpers, and reports its outcome with a local broadcast. A
 * loaded or expanded playlist is kept in the static lastPlaylist, which the expand and save
 * actions use as their input, so a load has to come before them. Cancel intents are caught in
 * onStartCommand on the main thread, so they flag the current loader and expander while a queued
 * request is still running.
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

public class Audio621887_PlaylistManager extends IntentService
{	
	/**
	 * Holds the same key string as SAVE_TO_FILENAME_EXTRA, so load, save and the saved broadcast
	 * all read and write one filename extra.
	 */
	private static final String PLAYLIST_FILENAME_EXTRA = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
	private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_MAX_AGE_EXTRA = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Name of the private SharedPreferences file in which the status is persisted under
	 * PLAYLIST_STATUS_KEY.
	 */
	private static final String PLAYLIST_STATUS_NAME = "com.mivorio.dev731714.app805204.Audio621887.PlaylistManager";
	private static final String PLAYLIST_STATUS_KEY = "STATUS";
	/**
	 * Max age used when a load intent carries no max-age extra: 86400000 ms, which is one day.
	 */
	private static final long PLAYLIST_MAX_AGE_DEFAULT = 86400000L;
	
	/**
	 * Shared prefix for the action and broadcast strings; the static initializers below call it
	 * while the class is initialised, so it can only use constant data.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app805204.Audio621887.PlaylistManager.";
	}
		
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";	
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";	
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    private static final String SAVE_TO_FILENAME_EXTRA = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    /**
     * Only honoured when the save filename is not the empty string; see the expand branch of
     * onHandleIntent.
     */
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries the PlaylistStatus name in error and not-loaded broadcasts so receivers can tell the
     * cause apart.
     */
    private static final String PLAYLIST_STATUS_EXTRA = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
    
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile; during a save it holds the PlaylistLoader that wraps the playlist being
	 * saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcastManager;
   
    /**
     * In-memory copy of the status, assigned only through setStatus; broadcasts read this copy
     * while other components read the persisted one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel intent on the main thread and checked by the worker after a load and before
     * an expansion.
     */
    private volatile boolean cancelled;
    
    /**
     * Static, so it outlives a single service instance; set after a successful load or expansion
     * and read as the input of expand and save.
     */
    private static Playlist lastPlaylist;
      
    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, which runs only for a max age
     * above zero, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
			    null, context, Audio621887_PlaylistManager.class);
		
		intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		intent.putExtra(PLAYLIST_MAX_AGE_EXTRA, 0L);

		return intent;
    }
    
    /**
     * Reads the persisted status, so it reflects the worker's progress even when called from
     * another component; it gives UNKNOWN when nothing was stored, and a stored string must be a
     * PlaylistStatus constant name for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_STATUS_NAME, Context.MODE_PRIVATE);
    	
    	if (preferences != null && preferences.contains(PLAYLIST_STATUS_KEY)) {
    		status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }
    
    static Playlist getLastPlaylist() {
    	return lastPlaylist;
    }
    
    static void setLastPlaylist(Playlist playlist) {
    	lastPlaylist = playlist;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	final PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * commit writes synchronously, so the new value is stored before the worker moves on and a
     * caller of readStatus sees it straight away.
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_STATUS_NAME, Context.MODE_PRIVATE);
    	
		if (preferences != null) {
    	    SharedPreferences.Editor e = preferences.edit();
    	    if (e != null) {
    	    	e.putString(key, newStatus.name());
    	    	e.commit();
    	    }
	    }
    }
    
    /**
     * Keeps the field and the persisted copy in step; each status change in this class goes
     * through here.
     */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	saveStatus(PLAYLIST_STATUS_KEY, status);
    }

    public Audio621887_PlaylistManager()
    {
        super("Audio621887_PlaylistManager");
   }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// The loader is flagged cancelled only when no save is running, because during SAVING the
    	// loader field holds the saver; the expander is cancelled whatever the status.
    	if (status != PlaylistStatus.SAVING) {
    		if (loader != null) {
       			if (loader.isRunning() || loader.isPending()) {
       				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
       			}
       		}
    	}
    	
    	if (expander != null) {
   			if (expander.isRunning() || expander.isPending()) {
   				expander.cancel();
   			}
   		}
    	
    	super.onDestroy();
    }
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       	        
        broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Adds the current status name so receivers can tell a cancel from a failure; filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
       
        if (filename != null) {
        	broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
    	}

        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
    /**
     * Returns null if the load was cancelled, failed, found a stale file, or threw. In each of
     * these cases the status has been set, apart from cancel, which leaves it as it was.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {	
				// Load the saved playlist
				long nowMilliSecs = System.currentTimeMillis();
	    		
	    		// The load blocks this worker thread; the time was taken before it, so a slow read
	    		// does not add to the file's age.
	    		loader.load(this, filename);
	    		
	    		if (loader.isCancelled() || loader.hasFailed()) {
	            	// Leave the playlist unset
	            	if (!loader.isCancelled()) {
	            		setStatus(PlaylistStatus.ERROR_LOADING);
	            	}
	            } else {
		            // Test whether the playlist is stale
		    		final long ageMilliSecs = nowMilliSecs - loader.timestamp;
		    		
		    		// Stale when a positive max age is given and the timestamp lies in the future
		    		// or further back than that; e.g. max 86400000 and a timestamp 25 hours back
		    		// gives age 90000000, so STALE.
		    		if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
		    			// The playlist is stale
		    			setStatus(PlaylistStatus.STALE);
		    			
		    		} else {
		    			// Build the playlist from the loaded data
		    			playlist = loader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);

		    			AudioService.onPlaylistLoaded(playlist);
		    		}
	            }
	       	} catch (FileNotFoundException e) {
	    		// A missing file gets its own status, so the not-loaded broadcast can report
	    		// NOT_FOUND rather than ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);

	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	boolean success = false;
    	
    	// A null playlist or a null or empty filename skips the save and falls through to
    	// ERROR_SAVING with an error broadcast.
    	if (playlist != null && filename != null && !"".equals(filename)) {
    	
	    	setStatus(PlaylistStatus.SAVING);
	    	
	    	// The loader field is reused as the saver, which is why onDestroy leaves it alone
	    	// while the status is SAVING.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
	    		return;
    		}
	    	
    		try {
    			loader.save(this, filename);
    			success = true;
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    		
    	if (success) {
    		setStatus(PlaylistStatus.SAVED);
    		broadcastSaved(filename);
    	} else {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// Set first so that isLoadingOrExpanding reports true for the whole load.
            	setStatus(PlaylistStatus.LOADING);
            	
               	final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
               	// A missing max-age extra gives the one-day default; createLoadIntent always puts
               	// 0, which disables the staleness test.
               	final long maxAgeMillis = intent.getLongExtra(PLAYLIST_MAX_AGE_EXTRA, PLAYLIST_MAX_AGE_DEFAULT);
               	
               	if (filename != null && !"".equals(filename)) {
	               	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	               	
	               	// Cancellation is checked before the result, so a cancel that lands after the
	               	// load finished still yields CANCELLED_LOADING and the playlist is not stored
	               	// in lastPlaylist.
	               	if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            		
	            	} else if (playlist != null) {
	            		if (playlist != null) {
	               			// Set and broadcast the playlist id
		               		Intent broadcastIntent = new Intent();
			                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                
			                // Stored before the broadcast so a receiver calling getLastPlaylist
			                // finds the new playlist.
			                lastPlaylist = playlist; 
			                
			                broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
			                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

			                broadcastManager.sendBroadcast(broadcastIntent);
	               		}
			        } else {
			        	Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		                // status now holds the reason loadPlaylist set, such as STALE, NOT_FOUND
		                // or ERROR_LOADING.
		                broadcastIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
		                broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);

		                broadcastManager.sendBroadcast(broadcastIntent);
			        }
            	} else {
            		// No filename was given
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	// Set before the work so isExpanding and isLoadingOrExpanding report it for the
            	// whole expansion.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expands the playlist kept from the last load or expansion; with none, the branch
            	// ends in ERROR_EXPANDING with an error broadcast.
            	final Playlist playlist = lastPlaylist;
                final String playlistId;

            	Playlist expandedPlaylist = null;
            	
            	if (playlist != null) {
            		playlistId = playlist.id;
            		
            		// A missing resource id extra gives 0, which is passed to getStringArray
            		// unchanged.
            		final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            		final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            		final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            		final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

            		final String saveToFilename = intent.getStringExtra(SAVE_TO_FILENAME_EXTRA);
            		// An empty save filename forces saveAfterExpanding off, whatever the flag
            		// extra says.
            		final boolean saveAfterExpanding = !"".equals(saveToFilename) ? intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false) : false;

            		// A cancel that arrived before the expansion started ends the request here,
            		// before any resources are read.
            		if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			broadcastError(null, playlist.id);
            			return;
            		} else if (playlist != null) {
            			Resources resources = getResources();
            			
            			if (resources != null) {
		            		// The expander starts from the source playlist's id and title, then
		            		// takes its author, description, image URL and link and adds entries
		            		// from the four string arrays.
		            		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		            		if (expander != null) {
		                    	String files[] = resources.getStringArray(filesResId);
		                    	String titles[] = resources.getStringArray(titlesResId);
		                    	String descriptions[] = resources.getStringArray(descriptionsResId);
		                    	String trackTypes[] = resources.getStringArray(trackTypesResId);
		                    	
		                    	expander.author = playlist.author;
		                    	expander.description = playlist.description;
		                    	expander.imageUrl = playlist.imageUrl;
		                    	expander.link = playlist.link;
		                    	
		                    	// Runs on this worker thread, so a cancel from onStartCommand can
		                    	// flag the expander meanwhile; that flag is tested right after.
		                    	expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
		            		}
            			}
                	}
            		
            		// Cancellation wins over a built result, so a playlist finished after the
            		// cancel is not stored in lastPlaylist.
            		if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                		
                	} else if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);

	    	        	AudioService.onPlaylistExpanded(playlist);

	    	        	if (expandedPlaylist != null) {
	    	        		Intent broadcastIntent = new Intent();
	    	                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	    	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	               	        
	    	                // Replaces the source playlist so a later save or expansion works on
	    	                // the expanded one.
	    	                lastPlaylist = expandedPlaylist;
	    	                
	    	                broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);

	    	                broadcastManager.sendBroadcast(broadcastIntent);
	    	        	}
	    	        	
	    	            // savePlaylist moves the status on to SAVING and then SAVED or
	    	            // ERROR_SAVING, and sends its own broadcast after the expanded one.
	    	            if (saveAfterExpanding) {
	    	            	savePlaylist(expandedPlaylist, saveToFilename);
	    	            }
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
            	} else {
            		// No playlist to expand
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
            	final String filename = intent.getStringExtra(SAVE_TO_FILENAME_EXTRA);
            	
            	// Saves whatever lastPlaylist holds; with no load or expansion before, that is
            	// null and the request ends in ERROR_SAVING.
            	savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	    	final String action = intent.getAction();
	    	
	    	// Handled here on the main thread, because onHandleIntent would only see this intent
	    	// after the running request finished.
	    	if (ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		
	    		// Requests a stop; onDestroy, when it runs, flags the loader and expander once
	    		// more.
	    		stopSelf();
	    	}
    	}
    	
    	// The cancel intent still goes to the superclass and is queued; the ACTION_CANCEL branch
    	// in onHandleIntent does nothing with it.
    	return super.onStartCommand(intent, flags, startId);	
    }
}
