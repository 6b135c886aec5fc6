/*
 * Runs playlist load, expand and save requests one at a time on a background worker, and reports
 * each outcome through local broadcasts. Every step records a PlaylistStatus both in a field and
 * in private shared preferences, so static helpers such as readStatus and isExpanding can see
 * progress from other components without holding the service. The last playlist loaded or expanded
 * sits in a static field shared by all instances. Expand and save work on that playlist, so a load
 * or setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand on the
 * calling thread: it sets a flag and cancels any loader or expander, and the worker checks both.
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

public class Audio621915_PlaylistManager extends IntentService {
	/**
	 * Action strings for the four requests the service accepts; the intent that starts the service
	 * carries one of them.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio621915.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621915.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio621915.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621915.PlaylistManager.action.CANCEL";
    /**
     * Outcome broadcasts, sent through LocalBroadcastManager so they stay inside the app's
     * process.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio621915.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio621915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio621915.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio621915.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.Audio621915.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys are private, so callers outside this class rely on factories such as
     * createLoadIntent to set them.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key and preferences file name under which the current status is stored; readStatus and
     * saveStatus both use them, so they must stay in step.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String PREF_PREFIX = "com.mivorio.dev731714.app805204.Audio621915.PlaylistManager";
    /**
     * Volatile because the worker writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader and expander of the request in progress; onStartCommand and onDestroy cancel them
     * from the main thread while the worker uses them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private static Playlist currentPlaylist;
    /**
     * Set by a cancel request and checked by the worker after loading and before expanding; it is
     * only ever set to true.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate; every broadcast goes through it.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The name given to super labels the worker thread.
     */
    public Audio621915_PlaylistManager() {
        super("Audio621915_PlaylistManager");
    }
    
    /**
     * Creates an intent that loads the playlist stored in the given file.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio621915_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit value is needed because onHandleIntent falls back to a one-day limit when
        // this extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 = no age limit
        return intent;
    }

    /**
     * Reads the playlist file and returns it only when the read succeeds, was not cancelled and,
     * if maxAgeMillis is above 0, the stored timestamp is no older than that limit. Otherwise it
     * returns null and leaves the reason in status; a cancelled or failed read sets no status, so
     * the caller's LOADING stays.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
                // Taken before the read so the age is measured against the time the request began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // nothing to do if reading was cancelled or failed
                } else {
                    long age = (now - playlistLoader.timestamp);
                    // A negative age means a timestamp in the future, which is also treated as
                    // stale. Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now give age 90,000,000, which is larger, so the status is STALE and the
                    // result is null.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the new playlist before the caller broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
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
     * Reads the status last saved by setStatus, possibly by another instance; returns UNKNOWN when
     * nothing has been saved yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains(PREF_STATUS)) {
        		// The stored text is an enum name written by saveStatus, so valueOf maps it back.
        		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, status.name()));
        	}
        }
	    
    	return status;
    }
    
    /**
     * Returns the preferences file name followed by a dot.
     */
    public static String getPrefix() {
        return PREF_PREFIX + ".";
    }

	static void setCurrentPlaylist(Playlist playlist) {
		Audio621915_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Writes playlist to filename, moving status from SAVING to SAVED and broadcasting the
	 * filename on success. A null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;
			try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path from reaching the error lines below.
                return;
			} catch (IOException e) {
                e.printStackTrace();
			}
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
    /**
     * Updates the in-memory status and persists it, so the static readers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
	    SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
	    if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString(key, status.name());
	            // commit writes synchronously, so a readStatus right after this returns the new
	            // value.
	            editor.commit();
	        }
	    }
	}

	/**
	 * Carries the current status name so receivers can tell which failure occurred; filename and
	 * playlist ID are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These static checks read the persisted status rather than a live field, so they work without
	 * a running service but reflect only the last status written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, since every broadcast uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader running a save is left alone, so the file write is not marked cancelled when
        // the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
        	if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
        	
        // Any pending or running expansion is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    /** Handles cancel requests right away, before they reach the worker thread. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		// Volatile, so the worker sees it at its next check in onHandleIntent even while
        		// busy with an earlier request.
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
        // Every intent, including a cancel, is still passed on and queued; a queued cancel does
        // nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread; requests are handled one at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is saved before the read so that isLoadingOrExpanding reports it
            	// meanwhile.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24); 
            	Playlist loadedPlaylist;
            	if (filename != null && !"".equals(filename)) {
            		loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            	} else {
            	    setStatus(PlaylistStatus.ERROR_LOADING);
            	    broadcastError(filename, null);
            		return;
            	}
            	// Cancellation is checked after the read and wins over any result; a loaded
            	// playlist is then neither stored nor broadcast.
            	if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            	    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
            		return;
            	}
            	if (loadedPlaylist != null) {
                    // Intent is successful load notifications of the PlaylistManager
                    if (loadedPlaylist != null) {
                        Intent intentPlaylistLoaded = new Intent();
                        intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful load replaces the shared current playlist, which later
                        // expand and save requests use.
                        currentPlaylist = loadedPlaylist;
                        intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                        intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(intentPlaylistLoaded);
                    }
                    
					return;
				} else {
                    // Intent is an unsuccessful notification of the load of the PlaylistManager
                    Intent intentPlaylistNotLoaded = new Intent();
                    intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status holds the reason from loadPlaylist, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, or LOADING if the read failed without an exception.
                    intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentPlaylistNotLoaded);
               	}
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the current playlist; without one it ends with
                // ERROR_EXPANDING and an error broadcast with no ID.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String originalPlaylistID = null;
                if (originalPlaylist != null) {
                    originalPlaylistID = originalPlaylist.id;
	                // Each extra names a string-array resource; the four arrays are passed
	                // together to the expander.
	                final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // Saves only if asked and the filename isn't empty; a missing filename still
	                // passes here, and savePlaylist then reports ERROR_SAVING.
	                final boolean saveAfterExpanding = !"".equals(filename) && 
	                		                                   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	// A cancel that arrived before this point stops the request before any
	            	// resource is read.
	            	if (cancelled) {
	            	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, originalPlaylist.id);
	                    return;
	            	} else {
	            		if (originalPlaylist != null) {
		            		Resources res = getResources();
		            		if (res != null) {
		            			// The expander starts with the original playlist's ID and title;
		            			// the lines below copy the rest of its settings.
		            			playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
		            			if (playlistExpander != null) {
		            				String[] files = res.getStringArray(filesResourceID);
		            				String[] titles = res.getStringArray(titlesResourceID);
		            				String[] descriptions = res.getStringArray(descriptionsResourceID);
		            				String[] trackTypes = res.getStringArray(trackTypesResourceID);
		            				// The list's author, description, image and link carry over to the expanded playlist.
		            				playlistExpander.author = originalPlaylist.author;
		            				playlistExpander.description = originalPlaylist.description;
		            				playlistExpander.imageUrl = originalPlaylist.imageUrl;
		            				playlistExpander.link = originalPlaylist.link;
		            				// Repeat and shuffle modes carry over as well.
		            				playlistExpander.repeatMode = originalPlaylist.repeatMode;
		            				playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
		            				expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		            			}
		            		}
	            		}
	            	}
                	// The expander's own cancel flag, set by onStartCommand or onDestroy, is
                	// checked after expansion, so a cancelled expansion's result is discarded.
                	if (playlistExpander != null && playlistExpander.isCancelled()) {
                	    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistID);
                	} else if (expandedPlaylist != null) {
	            		setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist from before expansion;
                        // currentPlaylist is replaced only after this call.
                        AudioService.onPlaylistExpanded(originalPlaylist);
                       // Intent is successful expansion notifications of the PlaylistManager
                        if (expandedPlaylist != null) {
                            Intent intentPlaylistExpanded = new Intent();
                            intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentPlaylistExpanded);
                        }
                        
	                	// The save runs in this same worker call, so status goes EXPANDED, SAVING,
	                	// then SAVED or ERROR_SAVING, with a second broadcast.
	                	if (saveAfterExpanding) {
	                		savePlaylist(expandedPlaylist, filename);
	                	}
					} else {
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            	broadcastError(null, originalPlaylistID);
		            }
				} else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, null);
	            }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist handles a null current playlist or a missing filename by reporting
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// do nothing, just accept the request
            }
        }
    }
}
