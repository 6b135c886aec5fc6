/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * choosing the work by the intent action in onHandleIntent. Each step records a PlaylistStatus
 * both in the status field and in shared preferences, so the static helpers can report progress
 * from any ContextWrapper without reaching this service. Outcomes go out as local broadcasts, and
 * the playlist produced by a successful LOAD or EXPAND is kept in a static field that later EXPAND
 * and SAVE requests use as their input. A CANCEL request is caught in onStartCommand on the main
 * thread, where it raises a flag and cancels the running loader or expander; onHandleIntent checks
 * these after loading or expanding.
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

public class Audio621899_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives a single service instance; it is written by a successful LOAD or
	 * EXPAND and by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
	 * cancel it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL request and never reset, so every later LOAD or EXPAND handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value passed to updateStatus; onDestroy reads it, and error broadcasts send
	 * its name.
	 */
	private volatile PlaylistStatus status =  PlaylistStatus.UNKNOWN;
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, which runs only when
	 * maxAgeMillis > 0; an intent without this extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent i = new Intent("com.mivorio.dev731714.app805204.Audio621899.PlaylistManager.action.LOAD", null, context, Audio621899_PlaylistManager.class);
		i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);
		i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
	
	public Audio621899_PlaylistManager()
	{
		super("Audio621899_PlaylistManager");
	}
	
	@Override
	public void onDestroy()
	{
		// While SAVING, the loader is writing the file and is left alone; the expander is
		// cancelled in either case.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int commandId)
	{
		// This runs on the main thread even while onHandleIntent is busy, so a CANCEL can reach a
		// loader or expander that is already running.
		String action = (i != null) ? i.getAction() : null;
	    if (action != null && "com.mivorio.dev731714.app805204.Audio621899.PlaylistManager.action.CANCEL".equals(action))
	    {
	    	cancelled = true;
	    	if (playlistLoader != null)
			{
	    		playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
	    	{
	    		playlistExpander.cancel();
	    	}
	    	stopSelf();
	    }
		// Every intent, CANCEL included, is still queued here for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(i, flags, commandId);
	}
	
	/**
	 * Stores a new loader in the field so a cancel can reach it, and returns the playlist only if
	 * the load was neither cancelled nor failed and is not stale; otherwise it returns null. The
	 * status becomes STALE, ERROR_LOADING or NOT_FOUND, or stays LOADING on a cancel so the caller
	 * can record that.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist result = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long lastModified = playlistLoader.timestamp;
					long age = now - lastModified;
					// Example: with maxAgeMillis 86,400,000 and a timestamp 25 hours old, age is
					// 90,000,000, so the status is STALE and no playlist is returned; a negative
					// age (timestamp after now) is also stale.
					if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis))
						updateStatus(PlaylistStatus.STALE);
					else
					{
						result = playlistLoader.getPlaylist(this);

						updateStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and sends
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (!playlistLoader.isCancelled())
					updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}
	
	/**
	 * Reads the persisted value, not the field, so callers need no service instance; the result is
	 * UNKNOWN until a status has been written, and a stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev731714.app805204.Audio621899.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Adding "broadcast.ERROR" to this prefix gives the action used by broadcastError.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev731714.app805204.Audio621899.PlaylistManager.";
	}
	
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast;
	 * otherwise a new loader wrapping the playlist writes it, followed by SAVED and
	 * PLAYLIST_SAVED, or by ERROR_SAVING and an error broadcast on IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else
		{
			// SAVING is set before the loader is created, so onDestroy, which checks this status,
			// will not mark the save's loader cancelled.
			updateStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					updateStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}
	
	private void updateStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// Save the new status in the shared preferences so it is available to the rest of the application.
		putStatus("STATUS", newStatus);
	}
	
	/**
	 * Notify listeners that a playlist has been saved.
	 * @param fileName The name of the file to which the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731714.app805204.Audio621899.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously, so getStatus in other components reads the new value as soon as
	 * this returns.
	 */
	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app805204.Audio621899.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null)
	        {
		        editor.putString(key, value.name());
		        editor.commit();
	        }
		}
	}
	
	/**
	 * Notify listeners that an error has occurred in the playlist manager.
	 * @param fileName The name of the file to which the playlist was being saved (or from which it was loaded), if known.
	 * @param playlistId The identifier of the playlist to which the error relates (if any).
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731714.app805204.Audio621899.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// Receivers read the cause from this status, so callers call updateStatus before
		// broadcastError.
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * These checks use the persisted status, so any ContextWrapper can call them.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set up before any intent is handled; all broadcasts pass through it and so stay within
		// the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent i)
	{
		// A null intent does nothing.
		if (i != null)
		{
			String action = i.getAction();
			if ("com.mivorio.dev731714.app805204.Audio621899.PlaylistManager.action.LOAD".equals(action)) 
			{
				// Set first, so isLoadingOrExpanding is true while the file is read.
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = i.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
				// The default of 24 × 60 × 60 × 1000 = 86,400,000 ms applies only when the extra
				// is missing.
				final long maxAgeMillis = i.getLongExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * (60L * (60L * 1000L)));
				if (fileName == null || "".equals(fileName))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist lp = loadPlaylist(fileName, maxAgeMillis);
					// An expander left cancelled by an earlier EXPAND also makes this load report
					// as cancelled, even if lp is not null.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else
					{
						if (lp == null)
						{
							Intent intent = new Intent();
							intent.setAction("com.mivorio.dev731714.app805204.Audio621899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intent.addCategory("android.intent.category.DEFAULT");
							// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
							// ERROR_LOADING.
							intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS", status.name());
							intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);
							broadcastManager.sendBroadcast(intent);
						}
						else
						{
							Intent intent = new Intent();
							intent.setAction("com.mivorio.dev731714.app805204.Audio621899.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent.addCategory("android.intent.category.DEFAULT");
							// Stored before the broadcast, so receivers calling getLoadedPlaylist
							// see the new playlist.
							loadedPlaylist = lp;
							intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);
							intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", lp.id);
							broadcastManager.sendBroadcast(intent);
						}
					}
				}
			}
			else if ("com.mivorio.dev731714.app805204.Audio621899.PlaylistManager.action.EXPAND".equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Expands the playlist kept from a previous LOAD or EXPAND; when there is none, it
				// ends in ERROR_EXPANDING with no playlist id.
				Playlist p = loadedPlaylist;
				if (p != null)
				{
					String playlistId = p.id;
					// The caller must supply all four resource ids; the default of 0 is not a
					// valid id, and getStringArray throws Resources.NotFoundException for it.
					int filesResId = i.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = i.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = i.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = i.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = i.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
					// A null file name passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = !"".equals(fileName) && i.getBooleanExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled)
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}
					else if (p != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
							if (playlistExpander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypesStrings = r.getStringArray(trackTypesResId);
								
								// These fields are copied so the built playlist keeps the loaded
								// playlist's author, description, image and link.
								playlistExpander.author = p.author;
								playlistExpander.description = p.description;
								playlistExpander.imageUrl = p.imageUrl;
								playlistExpander.link = p.link;
								
								result = playlistExpander.expand(files, titles, descriptions, trackTypesStrings).build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (result != null)
					{
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(p);
						if (result != null)
						{
							Intent intent = new Intent();
							intent.setAction("com.mivorio.dev731714.app805204.Audio621899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent.addCategory("android.intent.category.DEFAULT");
							// Replacing the kept playlist means later SAVE and EXPAND requests use
							// the expanded one.
							loadedPlaylist = result;
							intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcastManager.sendBroadcast(intent);
						}
						// Saving comes after the EXPANDED broadcast, so the status moves on to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (save)
							savePlaylist(result, fileName);
					}
					else
					{
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev731714.app805204.Audio621899.PlaylistManager.action.SAVE".equals(action))
			{
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is kept; with none, savePlaylist reports ERROR_SAVING.
				Playlist p = loadedPlaylist;
				String fileName = i.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
				savePlaylist(p, fileName);
			}
			else if ("com.mivorio.dev731714.app805204.Audio621899.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
}
