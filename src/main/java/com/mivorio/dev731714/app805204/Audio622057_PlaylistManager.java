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
 * IntentService that loads, saves and expands a single shared playlist on its worker thread, one
 * intent at a time, recording each step's status in private shared preferences and reporting
 * results through local broadcasts.
 */
public class Audio622057_PlaylistManager extends IntentService
{
	private final static String sActionPrefix = "com.mivorio.dev731714.app805204.Audio622057.PlaylistManager.";
	// Extras are keyed without the audio item's name.
	private final static String sExtraPrefix = "com.mivorio.dev731714.app805204.PlaylistManager.";
	
public    static final String sActionLoad  = sActionPrefix + "action.LOAD";
public    static final String sActionSave  = sActionPrefix + "action.SAVE";
public    static final String sActionExpand  = sActionPrefix + "action.EXPAND";
public    static final String sActionCancel  = sActionPrefix + "action.CANCEL";
protected static final String sExtraFilename = sExtraPrefix + "extra.FILENAME";
protected static final String sExtraMaxAgeMillisecs = sExtraPrefix + "extra.MAX_AGE_MILLISECS";
protected static final String sExtraFilesResId  =  sExtraPrefix + "extra.FILES_RES_ID";
protected static final String sExtraTitlesResId  =  sExtraPrefix + "extra.TITLES_RES_ID";
protected static final String sExtraDescriptionsResId =  sExtraPrefix + "extra.DESCRIPTIONS_RES_ID";
protected static final String sExtraTrackTypesResId  =  sExtraPrefix + "extra.TRACK_TYPES_RES_ID";
protected static final String sExtraStatus = sExtraPrefix + "extra.STATUS";
protected static final String sExtraPlaylistId = sExtraPrefix + "extra.PLAYLIST_ID";
protected static final String sExtraSaveAfterExpanding =  sExtraPrefix + "extra.SAVE_AFTER_EXPANDING";

public    static final String sBroadcastPlaylistLoaded  = sActionPrefix + "broadcast.PLAYLIST_LOADED";
public    static final String sBroadcastPlaylistNotLoaded  = sActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
public    static final String sBroadcastPlaylistExpanded  = sActionPrefix + "broadcast.PLAYLIST_EXPANDED";
public    static final String sBroadcastPlaylistSaved  = sActionPrefix + "broadcast.PLAYLIST_SAVED";
public    static final String sBroadcastError = sActionPrefix + "broadcast.ERROR";

public    static final String  sSettings = "com.mivorio.dev731714.app805204.Audio622057.PlaylistManager";
	   
/**
 * Static, so the playlist survives this service being destroyed between intents; every load,
 * expand and save action reads or replaces this one field.
 */
private   static       Playlist currentPlaylist;
/*
 * Allows cancelling of loading when this service is being
 * stopped.
 */
private volatile Playlist.PlaylistLoader playlistFile;
private volatile Playlist.PlaylistExpander expander;
/**
 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile; once
 * set it stays true for the life of this instance.
 */
private volatile boolean cancelled;
private          LocalBroadcastManager broadcastManager;
/**
 * Kept in memory as well as in preferences so broadcasts can report it without reading storage
 * back.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio622057_PlaylistManager() 
	{
    	super("Audio622057_PlaylistManager");
	}

	/**
    * Returns an intent to start this service. The intent will have an action of
    * sActionLoad and a filename.
    * 
    * @param context - context needed for resolving the intent
    * @param filename - file to load the playlist from
    * @return - the constructed intent
    */
	static Intent createLoadIntent(Context context, String filename) 
	{
   	 	Intent fileIntent = new Intent(sActionLoad, null, context, 
   			 					 	   Audio622057_PlaylistManager.class);
   	 	fileIntent.putExtra(sExtraFilename, filename);
   	 	// No maximum age: the saved playlist is used however old it is.
   	 	fileIntent.putExtra(sExtraMaxAgeMillisecs, 0L);
   	 	return fileIntent;
	}

	/**
    * Loads a playlist from a file
    * 
    * @param filename - where to load the playlist from.
    * @param maxAgeMilliseconds - maximum age of the file, or 0 for no limit.
    */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
    	Playlist playlist = null;

		PlaylistStatus failureStatus = null;

		playlistFile = new Playlist.PlaylistLoader();
        	
    	if (playlistFile != null)
    	{
    		try
    		{
    			long currentTimeMilliseconds = System.currentTimeMillis();
    				
                playlistFile.load(this, filename);
        		if (   !playlistFile.isCancelled()
        			&& !playlistFile.hasFailed())
       			{
					// A negative age means the file timestamp is in the future; such a file counts
					// as too old unless there is no age limit.
					long fileAge = currentTimeMilliseconds - playlistFile.timestamp;
					// If we have a configured MaxAge, only
					// use the file if it's not too old.
					if (   maxAgeMilliseconds <= 0
						|| (   fileAge >= 0
							&& fileAge <= maxAgeMilliseconds))
					{
                        // Status and the audio service are updated before the caller broadcasts,
                        // so listeners that query the status already see FRESH.
                        playlist = playlistFile.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					AudioService.onPlaylistLoaded(playlist);		
					}
					else
					{
						failureStatus = PlaylistStatus.STALE;
					}
       			}
        		else
        		{
        			failureStatus = playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
        													   : PlaylistStatus.ERROR_LOADING;
        		}
    		} 
    		catch (FileNotFoundException e) 
    		{
    			failureStatus = PlaylistStatus.NOT_FOUND;
    		}	
    		catch (IOException e) 
			{
           		e.printStackTrace();
           		failureStatus = PlaylistStatus.ERROR_LOADING;			
			}
    	}

    	// Only a successful load leaves failureStatus null; its FRESH status is already set, and
    	// the caller decides what to report.
    	if (failureStatus != null)
    	{
   			setStatus(failureStatus);
    	}
    	
    	return playlist;
	}

	/**
    * Reads the current status of the PlaylistManager from the shared preferences.
    *
    * @param context - context needed for reading the shared preferences service
	 * @return the stored status, or UNKNOWN if none is stored
    */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(sSettings, 
    			 												  Context.MODE_PRIVATE);
		if (   settings != null
			&& settings.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return sActionPrefix;
	}

	/**
    * Explicitly sets the current playlist.
    * 
    * @param playlist
    */
	static void setCurrentPlaylist(Playlist playlist)
	{
   	 	currentPlaylist = playlist;
	}
	
	/**
    * Saves given playlist to a file
    * 
    * @param playlist
    * @param filename where to save the playlist to
    */
	private void savePlaylist(Playlist playlist, String filename)
	{
   	 	// Starts true so that a null playlist or an empty filename falls through to the error
   	 	// status and broadcast.
   	 	boolean error = true;
   	 	if (   playlist != null
   	 		&& filename != null
   	 		&& !"".equals(filename))
    	{
   	 		setStatus(PlaylistStatus.SAVING);
       		playlistFile = new Playlist.PlaylistLoader(playlist);
       		if (playlistFile != null)
       		{
           		try 
                {
					playlistFile.save(this, filename);
        			setStatus(PlaylistStatus.SAVED);
        			broadcastPlaylistSaved(filename);		
        			// Save successful.
        			error = false;
				} 
                catch (IOException e) 
				{
                    e.printStackTrace();
                    // Save not successful.
					error = true;
				}
       		}
       		else
       		{
       			return;
       		}
    	}
   	 	if (error)
   	 	{
   	 		// The filename may be null here; broadcastError then leaves out the filename extra.
   	 		setStatus(PlaylistStatus.ERROR_SAVING);
   	 		broadcastError(filename, null);
   	 	}
	}

	/**
	 * Sets the current status of the PlaylistManager, which also stores 
	 *  it to the Preferences service.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// Every status change is written synchronously with commit, so static readers in other
		// components see it at once, at the cost of disk work on each call.
		saveStatus("STATUS", status);
	}
	
	/**
	 * Notifies anyone who is listening that the playlist has been saved.
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		// Broadcast an event that indicates that the playlist has been saved.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(sBroadcastPlaylistSaved);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(sExtraFilename, filename);
   	 	broadcastManager.sendBroadcast(broadcastIntent);		
	}

	/**
    * Saves the current status of the PlaylistManager to the Preferences
    * 
    * @param name
   	* @param status
    */
	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(sSettings, 
				 										  Context.MODE_PRIVATE);
    	if (settings != null)
    	{
    		SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(name, status.name());
    			prefsEditor.commit();
			}
    	}
	}

	/**
	 * Broadcasts information about what playlist had an error and what the
	 *  the error status is.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(sBroadcastError);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is whatever was set last, so callers set the failure status before
		// calling this.
		broadcastIntent.putExtra(sExtraStatus, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(sExtraFilename, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(sExtraPlaylistId, playlistId);
		}
   	 	broadcastManager.sendBroadcast(broadcastIntent);					
	}

	/**
    * Provides access to the current playlist.
    * 
    * @return current playlist
    */
	static Playlist getCurrentPlaylist()
	{
    	return currentPlaylist;
	}
	
	/**
	 * These checks read the persisted status rather than the in-memory field, so they work without
	 * a running instance; a status left behind by a killed process still counts.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (   status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (   status == PlaylistStatus.LOADING
			    || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (   status == PlaylistStatus.SAVING
			    || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() 
	{
    	super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	 }

	@Override
	public void onDestroy() 
	{
		// Stop loading or expanding the playlist if 
		//  that activity is in progress.
		if (   status != PlaylistStatus.SAVING
			&& playlistFile != null
			&& (   playlistFile.isPending()
				|| playlistFile.isRunning()))
		{
			playlistFile.state = 
				Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (   expander != null
			&& (   expander.isPending()
				|| expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    	
    		// Load playlist from file given by the extra in the intent. 
    		//  It will expect the extra to be a string
    		//  that represents a full path name.
    		if (sActionLoad.equals(action))
    		{
    			setStatus(PlaylistStatus.LOADING);
    			String filename = intent.getStringExtra(sExtraFilename);
    			// Most times, a single day (in milliseconds) will suffice for 
    			//  determining if the playlist is too stale to read, but applications
    			//  can change this through an extra in the intent.
    			final long MILLISECS_PER_DAY = 24L * 60L * 60L * 1000L;
    			// A missing extra gives a one-day limit; createLoadIntent passes 0, which means no
    			// limit.
    			long maxAgeMilliseconds = intent.getLongExtra(sExtraMaxAgeMillisecs, 
    														  MILLISECS_PER_DAY);
    			Playlist playlist = null;
    			if (   filename != null
    				&& !"".equals(filename))
    			{
    				playlist = loadPlaylist(filename, maxAgeMilliseconds);
    				// Cancellation is checked after loading ends, so a load cancelled late still
    				// reports CANCELLED_LOADING rather than its result.
    				if (   !cancelled
    					&& (   playlistFile == null
    						|| !playlistFile.isCancelled())
    					&& (   expander == null
    						|| !expander.isCancelled()))
    				{
    					if (playlist != null)
    	   				{
    						// Set the current playlist.
    						if (playlist != null)
    						{
    	    	   		 		// Broadcast an event that indicates that 
    	   						//  the playlist has been loaded into memory.
    							Intent broadcastIntent = new Intent();
	   							broadcastIntent.setAction(sBroadcastPlaylistLoaded);
    							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	   						// Replaced only on a successful, uncancelled load; a failed load
    	   						// keeps the previous playlist.
    	   						currentPlaylist = playlist;
    							broadcastIntent.putExtra(sExtraFilename, filename);
    							broadcastIntent.putExtra(sExtraPlaylistId, playlist.id);
    	   	 	   	 			broadcastManager.sendBroadcast(broadcastIntent);					
    						}
    	   				}
    					else
    					{
   							// Broadcast an event that indicates that 
       						//  the playlist could not be  loaded into memory.
       						Intent broadcastIntent = new Intent();
       						broadcastIntent.setAction(sBroadcastPlaylistNotLoaded);
       						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist set, such as STALE or NOT_FOUND, so
							// listeners can tell why loading failed.
							broadcastIntent.putExtra(sExtraStatus, status.name());
		    	   			broadcastIntent.putExtra(sExtraFilename, filename);
    	   	 	   	 		broadcastManager.sendBroadcast(broadcastIntent);					
    					}
    				}
    				else
    				{
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
    				}
    			}
    			else
    			{
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(filename, null);
    			}
    		}
    		// Expand playlist by converting things that were entered in the editor
    		//  into a full playlist that the app can use.
    		else if (sActionExpand.equals(action))
			{
    			setStatus(PlaylistStatus.EXPANDING);
    			boolean saveAfterExpanding = false;
    			Playlist playlist = null;
    			// If we have a playlist to expand.
    			Playlist playlistToExpand = currentPlaylist;
    			String playlistId;
    			if (playlistToExpand != null)
    			{
    				playlistId = playlistToExpand.id;
    	    		// Read what the actual string for the definition of all the possible files.
    				final int files = intent.getIntExtra(sExtraFilesResId, 0);
    				final int titles = intent.getIntExtra(sExtraTitlesResId, 0);
    				final int descriptions = intent.getIntExtra(sExtraDescriptionsResId, 0);
    				final int trackTypes = intent.getIntExtra(sExtraTrackTypesResId, 0);
    				String filename = intent.getStringExtra(sExtraFilename);
    				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
    				if (   !"".equals(filename)
    					&& intent.getBooleanExtra(sExtraSaveAfterExpanding, false) == true)
    	    		{
    					saveAfterExpanding = true;
    	    		}	
    				if (cancelled)
    				{
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlistToExpand.id);				
    				}
    				else
    				if (playlistToExpand != null)
    				{
    		    		Resources resources = getResources();
    		    		if (resources != null)
    		    		{
    		           	 	this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
    		    		   	if (this.expander != null)
    		    		   	{
    		    		   		String[] allFiles = resources.getStringArray(files);
    		    		   		String[] titlesArray = resources.getStringArray(titles);
    		    		   		String[] descriptionsArray = resources.getStringArray(descriptions);
    		    		   		String[] trackTypesArray = resources.getStringArray(trackTypes);
    		    		   		this.expander.author = playlistToExpand.author;
    		    		   		this.expander.description = playlistToExpand.description;
    		    		   		this.expander.imageUrl = playlistToExpand.imageUrl;
    		    		   		this.expander.link = playlistToExpand.link;
    		    		   		playlist = this.expander.expand(allFiles, titlesArray, 
    		    		   									   descriptionsArray, trackTypesArray).build();
    		    		   	}
    		    		}
      				// The expander field remains from any earlier expand on this instance, so its
      				// cancelled state can decide this branch even when no new expansion ran.
      				if (   this.expander != null
          				&& this.expander.isCancelled())
      				{
      					// The expansion was cancelled.
      					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      					broadcastError(null, playlistId);	    					
      				}
    				else
       				if (playlist != null)
    	   			{
       					setStatus(PlaylistStatus.EXPANDED);
    					// Tell the audio service about the playlist that was expanded.
    					AudioService.onPlaylistExpanded(playlistToExpand);					
    					
    						// Set the current playlist.
    					if (playlist != null)
    					{
    						// Broadcast an event that indicates that the playlist has been expanded.
    						Intent broadcastIntent = new Intent();
    						broadcastIntent.setAction(sBroadcastPlaylistExpanded);
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						// The expanded playlist replaces the current one before the save, so
    						// the save and any later SAVE action write the expanded version.
    						currentPlaylist = playlist;
    						broadcastIntent.putExtra(sExtraPlaylistId, playlist.id);
   	    	   	 	   	 	broadcastManager.sendBroadcast(broadcastIntent);					
    					}
    					if (saveAfterExpanding)
    					{
	                		savePlaylist(playlist, filename);
    					}
    				}
    	    		else
    	    		{
    	    			// Handle the error by broadcasting the playlistid and status.
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, playlistId);
    	    		}
    				}
    			}
    			else
    			{
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    			}
			}
    		// Save playlist to a file given by the extra in the intent. 
    		//  It will expect the extra to be a string
    		//  that represents a full path name.
    		else if (sActionSave.equals(action))
    		{
    			// Set again inside savePlaylist when the arguments are valid; here it also covers
    			// the invalid case until ERROR_SAVING replaces it.
    			setStatus(PlaylistStatus.SAVING);
    			String filename = intent.getStringExtra(sExtraFilename);
    			savePlaylist(currentPlaylist, filename);
    		}
    		else if (sActionCancel.equals(action))
    		{
    			// Cancelling is handled in onStartCommand.
    		}
    	}	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
    	// Handle the Cancel intent when PlaylistManager is already running.
    	if (		intent != null
    			 && sActionCancel.equals(intent.getAction()))
    	{
			// Handled here on the main thread because onHandleIntent runs queued intents one by
			// one, so a cancel routed there would arrive only after the current work ends.
			cancelled = true;
			if (playlistFile != null)
			{
    			// Stop loading or expanding the playlist.
    			playlistFile.state = 
    				Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
    		// The service stops by itself after the work already queued; the cancel intent itself
    		// still reaches onHandleIntent, where it does nothing.
    	}
    	return super.onStartCommand(intent, flags, startId);
	}

}
