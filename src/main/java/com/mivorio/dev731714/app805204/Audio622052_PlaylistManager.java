/*
 * Background service that loads, expands and saves one shared playlist. It is driven by LOAD,
 * EXPAND, SAVE and CANCEL intents, which IntentService handles one at a time on a worker thread.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so the
 * static is* helpers can read progress from any context without a service instance. Results leave
 * as local broadcasts (PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or
 * ERROR) carrying filename, playlist id or status extras. A loaded or expanded playlist is kept in
 * the static currentPlaylist, which EXPAND and SAVE then read, so EXPAND needs an earlier LOAD or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, where it flags the
 * running loader or expander.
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

public class Audio622052_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives single intents and service instances; LOAD and EXPAND replace it and
	 * SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel the loader and expander on the
	 * main thread, while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader storage;
	private volatile PlaylistStatus status;
	/**
	 * Set only by a CANCEL intent and never reset within this instance, so any later LOAD or
	 * EXPAND handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

    public Audio622052_PlaylistManager()
    {
        super("Audio622052_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent whose max age of 0 makes loadPlaylist accept the stored playlist
     * however old it is; without that extra, onHandleIntent would fall back to 86400000 ms, one
     * day.
     */
    static Intent createLoadIntent(Context context, String playlistFile)
    {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.action.LOAD", null, context, Audio622052_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", playlistFile);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads playlistFile through a fresh loader kept in storage, so CANCEL can reach it. Returns
     * the playlist only when loading succeeded and it is no older than maxAge. Otherwise it
     * returns null with the status set to STALE, ERROR_LOADING or NOT_FOUND, or left unchanged on
     * cancellation.
     */
    private Playlist loadPlaylist(String playlistFile, long maxAge)
    {
        storage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (storage != null)
        {
            PlaylistStatus newStatus;
            try
            {
                // Taken before loading, so the time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                storage.load(this, playlistFile);
                if (!storage.isCancelled() && !storage.hasFailed())
                {
                    // With maxAge 86400000, a timestamp 25 hours old gives age 90000000, which is
                    // over the limit and yields STALE; a timestamp in the future gives a negative
                    // age and is also STALE.
                    long age = now - storage.timestamp;
                    // a non-positive maxAge accepts a playlist of any age
                    if (maxAge > 0L && (age < 0L || age > maxAge))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (!storage.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // Returns null when the loader was cancelled or failed; a failure sets ERROR_LOADING,
                // and the caller checks for cancellation afterwards.
                return playlist;
            }
            catch (FileNotFoundException fnfe)
            {
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only through the catch blocks, since every path through the try returns.
            setStatus(newStatus);
        }
        return playlist;
    }

	/**
	 * Reads the status last persisted by any instance and gives UNKNOWN when nothing has been
	 * stored yet. The stored text must be a PlaylistStatus constant name, since valueOf rejects
	 * anything else with an IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager", MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS"))
		{
			String status = statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			newStatus = PlaylistStatus.valueOf(status);
		}
		return newStatus;
	}

	/**
	 * Common prefix of this service's action and broadcast strings, which append action. or
	 * broadcast. and a name.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Keeps the field and the persisted copy in step: the field feeds the STATUS extra of
	 * broadcasts, while the persisted copy serves readStatus.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		writeStatus("STATUS", status);
	}

	private void sendPlaylistSaved(String playlistFile)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", playlistFile);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus value)
	{
		SharedPreferences statusPrefs = getSharedPreferences("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager", MODE_PRIVATE);
		if (statusPrefs != null)
		{
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call after this returns already
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Reports failure with the current status; the filename and id extras are added only when
	 * non-null, so receivers must allow for either being absent.
	 */
	private void sendError(String playlistFile, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS", status.name());
		if (playlistFile != null)
			intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", playlistFile);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than the field, so they work from any context
	 * whether or not the service is running.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus actualStatus = readStatus(context);
		return actualStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus actualStatus = readStatus(context);
		return actualStatus == PlaylistStatus.LOADING || actualStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus actualStatus = readStatus(context);
		return actualStatus == PlaylistStatus.SAVING || actualStatus == PlaylistStatus.EXPANDING;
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
		// The loader is left alone while status is SAVING, since in that state it is the one
		// writing a file; a pending or running expander is cancelled.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent)
    {
		// Each action runs to completion on the worker thread: it sets the in-progress status
		// first, then one final status and one broadcast. A null intent is ignored.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String playlistFile = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms (24 hours) when the intent carries no max age.
				final long maxAge = intent.getLongExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (playlistFile == null || "".equals(playlistFile))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(playlistFile, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(playlistFile, maxAge);
					// Cancellation takes priority over any result: even if loadPlaylist returned a
					// playlist, it is dropped and CANCELLED_LOADING is reported.
					if (cancelled || storage != null && storage.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(playlistFile, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							// Stored before broadcasting, so receivers that call
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", playlistFile);
							broadcast.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// Covers stale, missing and unreadable files; the STATUS extra tells
						// which, using the status that loadPlaylist left.
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory("android.intent.category.DEFAULT");
						broadcast.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", playlistFile);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if ("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.action.EXPAND".equals(action))
			{
				String filenameToSave = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local so the rest of the expansion works on one playlist even if
				// setCurrentPlaylist replaces the shared one meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
				else
				{
					final String playlistId = sourcePlaylist.id;
					// All four resource ids default to 0, so the intent must supply each one for
					// getStringArray to find an array.
					final int filesArrayId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filenameToSave = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so SAVE_AFTER_EXPANDING alone decides and
					// savePlaylist then reports ERROR_SAVING; an empty filename turns saving off.
					final boolean shouldSave = (!"".equals(filenameToSave) && intent.getBooleanExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// Stored in the field before expanding, so a CANCEL arriving on the
							// main thread can call cancel on it. The source's description, image,
							// author and link are copied so the expanded playlist keeps them.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesArrayId);
								String[] titles = res.getStringArray(titlesArrayId);
								String[] descriptions = res.getStringArray(descriptionsArrayId);
								String[] trackTypes = res.getStringArray(trackTypesArrayId);
								expander.description = sourcePlaylist.description;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.author = sourcePlaylist.author;
								expander.link = sourcePlaylist.link;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander is reported as CANCELLED_EXPANDING even if expand
					// returned a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory("android.intent.category.DEFAULT");
							// The expanded playlist replaces the shared one before the broadcast
							// and is what a later SAVE writes.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving follows the EXPANDED broadcast, so the status moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (shouldSave)
						{
							savePlaylist(expandedPlaylist, filenameToSave);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);
					}
				}
			}
			else if ("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.action.SAVE".equals(action))
			{
				// SAVE writes whatever currentPlaylist holds at this moment, loaded or expanded.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filenameToSave = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filenameToSave);
			}
			else if ("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	/**
	 * Persists playlist under filenameToSave through a new loader kept in storage. A null
	 * playlist, or a null or empty filename, fails at once with ERROR_SAVING. Success sends
	 * PLAYLIST_SAVED; an IOException sets ERROR_SAVING and sends ERROR.
	 */
	private void savePlaylist(Playlist playlist, String filenameToSave)
	{
		if (playlist == null || filenameToSave == null || "".equals(filenameToSave))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filenameToSave, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null)
			{
				try
				{
					storage.save(this, filenameToSave);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filenameToSave);
					return;
				}
				catch (IOException iox)
				{
					iox.printStackTrace();
				}
				setStatus(PlaylistStatus.ERROR_SAVING);
				sendError(filenameToSave, null);
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
	 * intent is still being handled. It flags the service, marks the loader and expander cancelled
	 * and asks the service to stop. The intent still goes to super and later reaches
	 * onHandleIntent, where the CANCEL branch does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
