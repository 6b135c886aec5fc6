/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time. Each outcome is announced through LocalBroadcastManager, and the current PlaylistStatus is
 * also written to SharedPreferences so other components can poll it through the static status
 * checks. A load reads a file through Playlist.PlaylistLoader and makes the result the static
 * current playlist. An expand builds a larger playlist from resource string arrays on top of that
 * current playlist and may then save it, and a save writes the current playlist. Cancel requests
 * are caught in onStartCommand on the main thread, which flags the volatile loader, expander and
 * cancelled fields that the worker checks.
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

public class Audio621938_PlaylistManager extends IntentService
{
	final static String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.action.CANCEL";
	final static String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.action.LOAD";
	final static String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.action.SAVE";
	final static String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.action.EXPAND";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
	final static String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
	final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Broadcast actions; each broadcast built below also carries CATEGORY_DEFAULT.
	 */
	final static String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.broadcast.ERROR";
	final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio621938.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Name of the SharedPreferences file holding the status under the key STATUS.
	 */
	final static String PREFSNAME = "com.mivorio.dev731714.app805204.Audio621938.PlaylistManager";
	
	/**
	 * Volatile because onStartCommand and onDestroy on the main thread flag these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled = false;
	/**
	 * Static, so the playlist outlives the service instance, which IntentService stops once its
	 * queue drains; successful load and expand broadcasts set it, and so does setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * In-memory copy of the last status; setStatus updates it together with the stored preference,
	 * and error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;

	public Audio621938_PlaylistManager()
	{
		super("Audio621938_PlaylistManager");
	}

	/**
	 * Sets a maximum age of 0, which loadPlaylist treats as no age limit; without this extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent load = new Intent(ACTION_LOAD, null, context, Audio621938_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}
	
	/**
	 * Returns the loaded playlist, or null when the file is missing (NOT_FOUND), unreadable
	 * (ERROR_LOADING), older than maxAgeMillisecs (STALE) or cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		this.loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if(this.loader != null)
		{
			PlaylistStatus errorStatus = PlaylistStatus.NOT_FOUND;
			try 
			{
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled load leaves the status at LOADING and returns null; a failed one sets
				// ERROR_LOADING and returns null.
				if(!this.loader.isCancelled() && !this.loader.hasFailed())
				{
					if(maxAgeMillisecs > 0)
					{
						// Example: with maxAgeMillisecs 86,400,000, a file stamped 90,000,000 ms
						// ago is stale; a timestamp in the future gives a negative age and also
						// counts as stale.
						long age = now - this.loader.timestamp;
						if(age < 0 || age > maxAgeMillisecs)
						{
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Only a fresh playlist reaches AudioService; stale, failed and cancelled
					// loads never get here.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if(!this.loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				// errorStatus stays NOT_FOUND
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only after a caught exception: a missing file gives NOT_FOUND, any other I/O
			// error ERROR_LOADING.
			setStatus(errorStatus);
		}
		return playlist;
	}
	
	/**
	 * Reads the status stored by setStatus, so callers see the last state even when the service is
	 * not running; UNKNOWN if nothing was stored, and a stored name matching no constant makes
	 * valueOf throw.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFSNAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Key prefix for this component: the preferences name plus a dot.
	 */
	public static String getPrefix() {
		return PREFSNAME + ".";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
	 * filename, or an IOException instead sets ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, so a cancel arriving during the save flags this saving
		// loader, though onDestroy leaves it alone while status is SAVING.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if(this.loader == null)
			return;
		
		try
		{
			this.loader.save(this, filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
	}
	
	/**
	 * Every status change goes through here so the field and the stored preference change
	 * together.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * commit writes synchronously, so a getStatus call right afterwards sees the new value.
	 */
	private void saveStatus(final String key, final PlaylistStatus value) 
  {
  	SharedPreferences prefs = getSharedPreferences(PREFSNAME, MODE_PRIVATE);
    if(prefs != null)
    {
    	SharedPreferences.Editor edit = prefs.edit();
    	if(edit != null)
    	{
	    	edit.putString(key, value.name());
	    	edit.commit(); 
    	}
    }
	}

	/**
	 * The status name tells receivers which step failed; filename and playlist id are added only
	 * when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) 
	{
		Intent broadcast = new Intent();
		broadcast.setAction(Audio621938_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Audio621938_PlaylistManager.EXTRA_STATUS, this.status.name());
		if(filename != null)
			broadcast.putExtra(Audio621938_PlaylistManager.EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(Audio621938_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading too, so callers waiting on a load also wait for an expand.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before any intent is handled, so the broadcast helpers use broadcastManager without
		// a null check.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader still pending or running is flagged CANCELLED, except while status is SAVING.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if(this.expander != null && (this.expander.isPending() || this.expander.isRunning()))
			this.expander.cancel();
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if(intent == null)
			return;
		
		final String action = intent.getAction();
		
		if(ACTION_LOAD.equals(action))
		{
			// LOADING is set before validation, so a missing filename moves the status from
			// LOADING to ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent
			// overrides it with 0.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			
			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			
			// Checked after loadPlaylist, so a cancel received mid-load overrides the status
			// loadPlaylist set and reports CANCELLED_LOADING instead of loaded or not loaded.
			if(cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if(playlist != null)
			{
				broadcastPlaylistLoaded(filename, playlist);
			}
			else
			{
				// The not-loaded broadcast carries the status left by loadPlaylist, such as STALE,
				// NOT_FOUND or ERROR_LOADING, so receivers can tell why.
				broadcastPlaylistNotLoaded(filename);
			}
		}
		else if(ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Expansion takes its id, title and metadata from an existing playlist; without one
			// the request fails at once.
			Playlist currentPlaylist = getCurrentPlaylist();
			if(currentPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String basePlaylistId = currentPlaylist.id;
			final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Requires the flag and a filename other than the empty string; a null filename still
			// passes and then ends as ERROR_SAVING inside savePlaylist.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if(this.cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			}
			else
			{
				Resources resources;
				if(currentPlaylist != null && null != (resources = getResources()))
				{
					// The expander starts from the current playlist's id and title, and the lines
					// below copy its author, description, image and link into the result.
					this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if(this.expander != null)
					{
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
						this.expander.author = currentPlaylist.author;
						this.expander.description = currentPlaylist.description;
						this.expander.imageUrl = currentPlaylist.imageUrl;
						this.expander.link = currentPlaylist.link;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			
			// A cancel during expansion wins, so a playlist built just before the cancel is
			// dropped.
			if(this.expander != null && this.expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
			}
			else if(playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the base playlist, while broadcastPlaylistExpanded
				// then makes the expanded one current, before any save.
				AudioService.onPlaylistExpanded(currentPlaylist);
				broadcastPlaylistExpanded(playlist);
				
				if(saveAfterExpanding)
				{
					savePlaylist(playlist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistId);
			}
		}
		else if(ACTION_SAVE.equals(action))
		{
			// Saves whatever playlist is current; a null current playlist or a missing filename
			// ends as ERROR_SAVING inside savePlaylist.
			setStatus(PlaylistStatus.SAVING);
			Playlist currentPlaylist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if(ACTION_CANCEL.equals(action))
		{
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches the running loader
	 * and expander at once instead of waiting behind the work in onHandleIntent; the queued CANCEL
	 * then does nothing there.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action))
			{
				this.cancelled = true;
				if(this.loader != null)
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(this.expander != null)
					this.expander.cancel();
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Also replaces the static current playlist with the expanded one, so a later SAVE writes the
	 * expanded list.
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist) 
	{
		if(playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	/**
	 * Makes the loaded playlist current before announcing it, so a receiver calling
	 * getCurrentPlaylist on this broadcast gets it.
	 */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) 
	{
		if(playlist != null)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcast);
		}
	}

	private void broadcastPlaylistNotLoaded(final String filename) 
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

}
