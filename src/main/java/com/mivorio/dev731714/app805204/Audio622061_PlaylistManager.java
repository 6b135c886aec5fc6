/*
 * Runs playlist load, expand and save jobs on a background worker and reports each outcome as a
 * local broadcast. The worker handles one queued intent at a time. onHandleIntent dispatches on
 * the action and calls loadPlaylist or savePlaylist. Each step sets a status that is kept in a
 * field and committed to private shared preferences, so the static helpers can read it without an
 * instance. The loaded or expanded playlist sits in a static field, and EXPAND and SAVE work on
 * whatever it holds. A CANCEL intent acts in onStartCommand by flagging the running loader and
 * expander.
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

public class Audio622061_PlaylistManager extends IntentService 
{
	// Action Prefix
	private final static String ACTION_PREFIX = 
		"com.mivorio.dev731714.app805204" + ".Audio622061.PlaylistManager.";

	// Actions
	private final static String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = 
		ACTION_PREFIX + "action.CANCEL";	
	
	// Broadcast Intents
	private final static String BROADCAST_PLAYLIST_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = 
		ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = 
		ACTION_PREFIX + "broadcast.ERROR";

    // Extras
	private final static String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev731714.app805204" + ".PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev731714.app805204" + ".PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev731714.app805204" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev731714.app805204" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_PLAYLIST_ID = 
		"com.mivorio.dev731714.app805204" + ".PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILENAME = 
		"com.mivorio.dev731714.app805204" + ".PlaylistManager.extra.FILENAME";
	private final static String EXTRA_STATUS = 
		"com.mivorio.dev731714.app805204" + ".PlaylistManager.extra.STATUS";
	private final static String EXTRA_MAX_AGE_MILLISECS = 
		"com.mivorio.dev731714.app805204" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev731714.app805204" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Preference Name
	private final static String PLAYLIST_MANAGER_PREF_NAME = 
		"com.mivorio.dev731714.app805204" + ".Audio622061.PlaylistManager";
	
	// Preference Keys
	private final static String STATUS_PREF_KEY = "STATUS";
	
	// Default Values
	private final static long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 
		1 * 24 * 60 * 60 * 1000;

	// Status Fields
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent in onStartCommand and never cleared, so it stays true for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by every instance and caller. A successful load or expand replaces it, as does
	 * setCurrentPlaylist, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread while
	 * onHandleIntent assigns them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader playlistFile; 
	/**
	 * Set in onCreate; every broadcast method uses it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio622061_PlaylistManager() 
	{
		super("Audio622061_PlaylistManager");
	}

	// returns an intent to launch this service to load a playlist
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file loads however
		// old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		intent.setClass(context, Audio622061_PlaylistManager.class);
		return intent;
	}//static Intent createLoadIntent(Context context, String filename)

	/**
	 * Returns null when the load is cancelled, fails, hits a missing or unreadable file, or finds
	 * a stale playlist. The status is set to say which case applied, except for cancelled
	 * reads, which return with the status left as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		// Stored in the field before reading, so onStartCommand or onDestroy can mark this loader
		// CANCELLED mid-read.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) return playlist;

		try
		{
			// The time is taken before the read, so the measured age does not include the read
			// itself.
			long timeNow = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (playlistFile.isCancelled()) return playlist;
			if (playlistFile.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return playlist; }
			
			// is playlist stale?
			long age = timeNow - playlistFile.timestamp;
			// Example: timeNow 1,000,000, timestamp 900,000, max 50,000 gives age 100,000 >
			// 50,000, so STALE. A timestamp later than now gives a negative age and is also stale.
			// A max of 0 or less skips the check.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
			{
				// playlist is too old
				setStatus(PlaylistStatus.STALE);
				return playlist;//null
			}//if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
			
			playlist = playlistFile.getPlaylist(this);
			// FRESH is stored before AudioService is told about the new playlist.
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) 
		{
			// This catch must come before IOException, because FileNotFoundException is a subclass
			// of it and the reverse order would not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}//private Playlist loadPlaylist(String filename, long maxAgeMillisecs)

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
		// If the key is absent, UNKNOWN is returned. A stored string that is not a PlaylistStatus
		// constant name would make valueOf throw IllegalArgumentException; putStatus writes only
		// name() values.
		if (null != prefs && prefs.contains(STATUS_PREF_KEY))
		{
			status = PlaylistStatus.valueOf(
					prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}//readStatus()

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}//public static String getActionPrefix()

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}//static void setCurrentPlaylist(Playlist playlist)

	private void savePlaylist(Playlist playlist, String aFilename)
	{
		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an
		// error broadcast that carries no playlist id.
		if (playlist == null || aFilename == null || "".equals(aFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
			return;
		}
		
		// SAVING is stored before writing, so onDestroy leaves this loader running instead of
		// marking it cancelled.
		setStatus(PlaylistStatus.SAVING);
		
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) return;

		try
		{
			playlistFile.save(this, aFilename);
			setStatus(PlaylistStatus.SAVED);
			// The SAVED broadcast carries only the filename.
			broadcastPlaylistSaved(aFilename);
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
			return;
		}		
	}//private void savePlaylist(Playlist playlist, String aFilename)
	
	private void setStatus(PlaylistStatus status)
	{
		// Sets the field, then commits to preferences synchronously, so readStatus elsewhere sees
		// the new value as soon as this returns.
		this.status = status;
		putStatus(STATUS_PREF_KEY, status);
	}//private void setStatus(PlaylistStatus status)

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}//private void broadcastPlaylistSaved(String filename)

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREF_NAME, Context.MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor prefsEdit = prefs.edit();
			if (null != prefsEdit)
			{
				prefsEdit.putString(key, status.name());
				prefsEdit.commit();
			}
		}
	}//private void putStatus(String key, PlaylistStatus status)

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status from the field, so a caller must call setStatus first for receivers to
		// see the right cause.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}//private void broadcastError(String filename, String playlistId)

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}//static Playlist getCurrentPlaylist()

	/**
	 * These helpers read the persisted status, not the field, so callers can query it with only a
	 * ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}//static boolean isExpanding(ContextWrapper context) 

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus pls = readStatus(context);
		return (pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING);
	}//static boolean isLoadingOrExpanding(ContextWrapper context) 

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus pls = readStatus(context);
		return (pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING);
	}//static boolean isSavingOrExpanding(ContextWrapper context) 

	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}//public void onCreate()
	
	@Override
	public void onDestroy()
	{
		// A load is cancelled by setting the loader state directly, and a save in progress is left
		// to finish. The expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING)
		{
			//cancel loading only; don't cancel saving
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
			{
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
        	// cancel expanding
        	expander.cancel();
        }
        
        super.onDestroy();
	}//public void onDestroy()
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Runs on the IntentService worker thread, one queued intent at a time, so a LOAD, EXPAND
		// and SAVE never overlap within one instance.
		if (intent == null) return;
		
		final String action = intent.getAction();
        if (ACTION_LOAD.equals(action))
        {
        	// LOADING is stored before the filename is checked, so isLoadingOrExpanding reports
        	// true from the moment the worker takes the intent.
        	setStatus(PlaylistStatus.LOADING);
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Intents from createLoadIntent carry 0 here; only a LOAD intent without the extra
        	// gets the one-day default.
        	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);

        	if (filename == null || "".equals(filename))
        	{
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	
        	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        	// Any of the three cancel signals ends the load as CANCELLED_LOADING, even when
        	// loadPlaylist returned a playlist.
        	if (cancelled 
        		|| (playlistFile != null && playlistFile.isCancelled())
        		|| (expander != null && expander.isCancelled()))
        	{
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	
        	if (playlist != null)
        	{
            	if (playlist != null)
            	{
    		    	// have done each task - broadcast playlist to syncing receivers
    				Intent intfBroadcast = new Intent();
    				intfBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
    				intfBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    				// The static playlist is replaced before sending, so a receiver that calls
    				// getCurrentPlaylist sees the new list.
    				currentPlaylist = playlist;
    				intfBroadcast.putExtra(EXTRA_FILENAME, filename);//filename
    				intfBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    			    broadcastManager.sendBroadcast(intfBroadcast);
            	}//if (playlist != null)
            	return;
        	}//if (playlist != null)
        	
			// load had problems - unable to broadcast playlist
			Intent intfBroadcast = new Intent();
			// Reached when loadPlaylist returned null without a cancel. The status extra tells
			// receivers the cause, such as STALE or NOT_FOUND.
			intfBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intfBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			intfBroadcast.putExtra(EXTRA_STATUS, status.name());
			intfBroadcast.putExtra(EXTRA_FILENAME, filename);
		    broadcastManager.sendBroadcast(intfBroadcast);
        }//if (ACTION_LOAD.equals(action))
        else if (ACTION_EXPAND.equals(action))
        {
        	// EXPAND works on the static current playlist, so a load must have succeeded, or
        	// setCurrentPlaylist must have been called, before it; without one it ends as
        	// ERROR_EXPANDING.
        	setStatus(PlaylistStatus.EXPANDING);
        	Playlist currentList = Audio622061_PlaylistManager.getCurrentPlaylist();
        	if (currentList == null)
        	{
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	final String playlistId = currentList.id;

        	// These default to 0. getStringArray throws Resources.NotFoundException for an ID that
        	// does not exist, so callers must supply all four array resource IDs.
        	int fileResId  = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int typeResId  = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        	String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// A null filename passes the empty check, so with the flag set savePlaylist still runs
        	// and fails with ERROR_SAVING. An empty filename skips saving.
        	boolean saveAfterExpanding = 
        			!"".equals(filename) 
        				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	
        	Playlist expandedList = null;
        	if (cancelled)
        	{
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, currentList.id);
        		return;
        	}
        	else if (currentList != null)
        	{
            	Resources res = getResources();
		        if (res != null)
		        {
        			expander = new Playlist.PlaylistExpander(currentList.id, currentList.title);
        			if (expander != null)
        			{
        				final String[] filenames = res.getStringArray(fileResId);
        				final String[] titles = res.getStringArray(titleResId);
        				final String[] descriptions = res.getStringArray(descResId);
        				final String[] iconHints = res.getStringArray(typeResId);
        				// The expander is built from only the id and title, so the remaining
        				// playlist metadata is copied onto it before expanding.
        				expander.description = currentList.description;
        				expander.link = currentList.link;
        				expander.imageUrl = currentList.imageUrl;
        				expander.author = currentList.author;
        				expandedList = 
        					expander
        						.expand(filenames, titles, descriptions, iconHints)
        						.build();
        			}
        		}
	        }

        	// Checked after expanding, because a CANCEL in onStartCommand can mark the expander
        	// while expand runs.
        	if (expander != null && expander.isCancelled())
        	{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
        	}
			
        	if (expandedList != null)
        	{
            	// have done each task - broadcast playlist to syncing receivers
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the list as it was before expansion; the static field switches
				// to expandedList just below.
				AudioService.onPlaylistExpanded(currentList);
            	if (expandedList != null)
            	{
    				Intent intfBroadcast = new Intent();
    				intfBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
    				intfBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    				currentPlaylist = expandedList;
    				intfBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedList.id);
    			    broadcastManager.sendBroadcast(intfBroadcast);
            	}//if (expandedList != null)
            	
            	// Saving happens after the EXPANDED broadcast. The status then moves on to SAVING
            	// and then SAVED or ERROR_SAVING.
            	if (saveAfterExpanding)
            	{
        			savePlaylist(expandedList, filename);
            	}//if (saveAfterExpanding)
            	return;	
        	}
        	

			// expand had problems - unable to broadcast playlist
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistId);
        }//else if (ACTION_EXPAND.equals(action))
        else if (ACTION_SAVE.equals(action))
        {
        	// Saves whatever the static playlist holds. A null playlist or filename ends in
        	// savePlaylist's ERROR_SAVING path.
        	setStatus(PlaylistStatus.SAVING);
        	Playlist currentList = Audio622061_PlaylistManager.getCurrentPlaylist();
        	String filename = intent.getStringExtra(EXTRA_FILENAME);
    		savePlaylist(currentList, filename);
        }//else if (ACTION_SAVE.equals(action))
        else if (ACTION_CANCEL.equals(action))
        {
        	// cancelling is handled in onStartCommand
        }
	}//protected void onHandleIntent(Intent intent)

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        // Runs on the main thread as each intent arrives, before it is queued. A CANCEL therefore
        // takes effect while an earlier job is still running, and it then reaches onHandleIntent
        // too, where it does nothing.
        if (intent != null)
        {
        	String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action))
            {
        		cancelled = true;
        		if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        		if (expander != null) expander.cancel();
            	// Stopping the service also runs onDestroy, which repeats the cancel for a pending
            	// or running loader or expander.
            	stopSelf();
            }
        }
		return super.onStartCommand(intent, flags, startId);
	}//public int onStartCommand(Intent intent, int flags, int startId)
}
