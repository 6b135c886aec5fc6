/*
 * Background queue service that loads, expands and saves a playlist one request at a time, and
 * reports each outcome through local broadcasts. onHandleIntent runs LOAD, EXPAND and SAVE on the
 * worker thread, while onStartCommand handles CANCEL on the main thread so it can interrupt a
 * running job. A successful load or expansion stores the playlist in the static loadedPlaylist,
 * which later EXPAND and SAVE requests read, so a LOAD must succeed first. Every status change is
 * also written to shared preferences, so the static query methods can report progress without a
 * reference to the running service.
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

public class Audio622049_PlaylistManager extends IntentService
{
	private final static String PACKAGE_PREFIX = "com.mivorio.dev731714.app805204.Audio622049.PlaylistManager.";
	private final static String PREFERENCES_NAME = "com.mivorio.dev731714.app805204.Audio622049.PlaylistManager";
	private final static String EXTRA_PREFIX = "com.mivorio.dev731714.app805204.PlaylistManager.";
	
	/**
	 * Shared by all service instances and callers, and set only through setLoadedPlaylist, which
	 * the loaded and expanded broadcasts call before they send.
	 */
	private static Playlist loadedPlaylist;

	// Actions this service implements
	private static final String ACTION_LOAD = 
		PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = 
		PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND =
		PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = 
		PACKAGE_PREFIX + "action.CANCEL";

	/**
	 * Extras passed to this service and in its broadcasts.
	 */
	private static final String EXTRA_FILENAME = 
		EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = 
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// Service state
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
	 * broadcastError and broadcastPlaylistNotLoaded copy its name into their intents.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL request on the main thread and checked by the worker. Nothing in this class
	 * clears it, so any LOAD or EXPAND still queued on this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Holds the current loader so onStartCommand and onDestroy can cancel work the worker thread
	 * is running; savePlaylist replaces it with a loader built for saving.
	 */
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Creates the playlist manager service.
	 */
	public Audio622049_PlaylistManager()
	{
		super(Audio622049_PlaylistManager.class.getSimpleName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Obtained here rather than in the constructor, because the service's base context is not
		// attached until onCreate.
		this.broadcaster = LocalBroadcastManager.getInstance(
			this);
	}

	@Override
	protected void onHandleIntent(
		final Intent intent)
	{
		// Cancel requests are handled directly in onStartCommand().

		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
			
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms, one day, when the extra is absent. createLoadIntent
				// always passes 0, which loadPlaylist treats as no age limit.
				long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000);

				// An empty or absent filename fails at once, without touching storage.
				if(
					(filename == null) ||
					("".equals(filename))
				)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(
						filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(
						filename, maxAge);
					// Cancellation is checked after loading, through the service flag and both
					// workers' own flags. A cancel that arrives mid-load therefore discards the
					// result, even if a playlist was read.
					if(
						(cancelled) || 
						(	 (this.playlistStorage != null) && 
							 (this.playlistStorage.isCancelled())
						) ||
						(	 (this.playlistExpander != null) &&
							 (this.playlistExpander.isCancelled())
						)
					)
					{
						// User requested to cancel. Ignore. Leave
						// all loaded content as is.
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(
							filename, null);
					}
					else
					{
						// A null result covers NOT_FOUND, STALE and ERROR_LOADING. The not-loaded
						// broadcast carries the status, so receivers can tell these cases apart.
						if(playlist != null)
						{
							// Notify any interested listeners that the
							// application has loaded the playlist.
							
							broadcastPlaylistLoaded(
								filename, playlist);
						}
						else
						{
							// Notify any interested listeners that the
							// application was unable to load the playlist.
							
							broadcastPlaylistNotLoaded(
								filename);
						}
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist kept by an earlier load or expansion. If there
				// is none, it fails with ERROR_EXPANDING and broadcasts no filename or id.
				Playlist playlistData = 
					Audio622049_PlaylistManager.loadedPlaylist;
				if(playlistData != null)
				{
					String playlistId = playlistData.id;
					
					// Each of the four ids names a string array resource. A missing extra leaves
					// 0, which getStringArray rejects with Resources.NotFoundException, so callers
					// must supply all four.
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding =
						false;
					
					// Saving after expanding is honoured only when a filename is given. An empty
					// name keeps it off; a null name passes this check but is then rejected by
					// savePlaylist with ERROR_SAVING.
					if(! "".equals(filename))
					{
						saveAfterExpanding =
							intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist newPlaylist = null;
					
					Resources resources;
					// A cancel that arrived before expansion starts returns early with the
					// playlist id, leaving the kept playlist unchanged.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
							null, playlistData.id);
						return;
					}
					else if(
						(playlistData != null) &&
						((resources = getResources()) != null)
					)
					{
						this.playlistExpander = 
							new Playlist.PlaylistExpander(
								playlistData.id, playlistData.title);
						if(this.playlistExpander != null)
						{
							String[] files =
								resources.getStringArray(filesResId);
							String[] titles =
								resources.getStringArray(titlesResId);
							String[] descriptions =
								resources.getStringArray(descriptionsResId);
							String[] trackTypes =
								resources.getStringArray(trackTypesResId);
							
							this.playlistExpander.author = playlistData.author;
							this.playlistExpander.imageUrl = playlistData.imageUrl;
							this.playlistExpander.description = playlistData.description;
							this.playlistExpander.link = playlistData.link;
							
							newPlaylist = 
								this.playlistExpander.expand(
									files, titles, descriptions, trackTypes).build();
						}
					}
						
					// Only the expander's own flag is checked here. The result of a cancelled
					// expansion is dropped, and the kept playlist stays as it was.
					if(
						((this.playlistExpander != null) &&
						 (this.playlistExpander.isCancelled()))
					)
					{
						// User requested to cancel. Ignore. Leave
						// all loaded content as is.
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(
							null, playlistId);
					}
					else
					{
						// On success the expanded broadcast also replaces the kept playlist, so
						// any save that follows, here or through a later SAVE request, writes the
						// expanded version.
						if(newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(playlistData);
							
							if(newPlaylist != null)
							{
								// Notify any interested listeners
								// that the application has expanded
								// the playlist.
								
								broadcastPlaylistExpanded(
									newPlaylist);
							}

							if(saveAfterExpanding)
								savePlaylist(
									newPlaylist, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(
								null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(
						null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// SAVE always writes the kept playlist. With no kept playlist or no filename,
				// savePlaylist reports ERROR_SAVING.
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = 
					Audio622049_PlaylistManager.loadedPlaylist;
				savePlaylist(
					playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Already handled in onStartCommand().
			}
		}
	}

	private Playlist loadPlaylist(
		final String filename,
		final long maxPlaylistAgeMillisecs)
	{
		Playlist playlist = null;

		// Stored in the field before loading, so a cancel from the main thread can reach this
		// loader while load runs.
		this.playlistStorage = new Playlist.PlaylistLoader();
		if(this.playlistStorage != null)
		{
			try
			{
				long loadingStartedMillisecs =
					System.currentTimeMillis();

				this.playlistStorage.load(
					this, filename);

				if(
					(! this.playlistStorage.isCancelled()) &&
					(! this.playlistStorage.hasFailed())
				)
				{
					// Age is the time between the start of the load and the stored playlist's
					// timestamp. For example, a start of 5,000,000 with a timestamp of 4,000,000
					// gives 1,000,000 ms, which is FRESH under the one-day default. A negative
					// age, where the timestamp is later than the start, is STALE unless the limit
					// is 0 or less, which accepts any age.
					long millisecs =
						loadingStartedMillisecs - this.playlistStorage.timestamp;
					if(
						(maxPlaylistAgeMillisecs <= 0) ||
						((millisecs >= 0) && (millisecs <= maxPlaylistAgeMillisecs))
					)
					{
						playlist =
							playlistStorage.getPlaylist(this);
									
						setStatus(
							PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// A stale playlist is not read, so the caller gets null and broadcasts
						// not-loaded with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(! this.playlistStorage.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND rather than as a load error, and no
				// stack trace is printed.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(
		Playlist playlistData, String filename)
	{
		if(
			(playlistData != null) &&
			(filename != null) &&
			(! "".equals(filename))
		)
		{
			// Status moves to SAVING before the loader is replaced, which stops onDestroy from
			// cancelling this loader while it writes.
			setStatus(PlaylistStatus.SAVING);

			this.playlistStorage = 
				new Playlist.PlaylistLoader(
					playlistData);
			if(this.playlistStorage != null)
			{
				try
				{
					this.playlistStorage.save(
						this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(
						filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This method is invoked before onHandleIntent() on the
		// main service thread, so cancel requests are serviced
		// here. Cancel requests are the only ones processed from
		// this thread.

		if(intent != null)
		{
			// Only CANCEL is acted on here. Every intent, CANCEL included, is still passed to the
			// superclass and so is also queued for onHandleIntent, where CANCEL does nothing.
			if(ACTION_CANCEL.equals(intent.getAction()))
			{
				// Set the cancelled flag, so the worker stops.

				this.cancelled = true;

				// Cancel any active PlaylistLoader.

				if(this.playlistStorage != null)
					this.playlistStorage.state = 
						Playlist.PlaylistLoader.LoaderState.CANCELLED;

				// Cancel any active PlaylistExpander.

				if(this.playlistExpander != null)
					this.playlistExpander.cancel();

				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy()
	{
		// If we are not saving a playlist and there is an active
		// PlaylistLoader, then cancel the loading operation.
		
		if(
			(this.status != PlaylistStatus.SAVING) && 
			(this.playlistStorage != null)
		)
		{
			if(
				(this.playlistStorage.isPending()) ||
				(this.playlistStorage.isRunning())
			)
				this.playlistStorage.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		// If there is an active PlaylistExpander, then cancel the
		// expansion operation.
		
		if(
			(this.playlistExpander != null) &&
			(
				(this.playlistExpander.isRunning()) ||
				(this.playlistExpander.isPending())
			)
		)
			this.playlistExpander.cancel();
		
		super.onDestroy();
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		// Persisted with commit, which writes synchronously, so a readStatus call made right
		// afterwards sees the new value.
		storeStatus(
			"STATUS", status);
	}

	/**
	 * Broadcasts an error.
	 */
	private void broadcastError(
		final String filename, final String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(
			PACKAGE_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
			EXTRA_STATUS, this.status.name());
		if(filename != null)
			intent.putExtra(
				EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(
				EXTRA_PLAYLIST_ID, playlistId);

		this.broadcaster.sendBroadcast(
			intent);
	}

	/**
	 * Broadcasts that the service has loaded the playlist.
	 */
	private void broadcastPlaylistLoaded(
		final String filename,
		final Playlist playlistData)
	{
		if(playlistData != null)
		{
			Intent intent = new Intent();
			intent.setAction(
				PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The playlist is kept before the broadcast is sent, so a receiver that calls
			// getLoadedPlaylist gets this playlist.
			setLoadedPlaylist(
				playlistData);

			intent.putExtra(
				EXTRA_FILENAME, filename);
			intent.putExtra(
				EXTRA_PLAYLIST_ID, playlistData.id);

			this.broadcaster.sendBroadcast(
				intent);
		}
	}

	/**
	 * Broadcasts that the service failed to load the playlist.
	 */
	private void broadcastPlaylistNotLoaded(
		final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(
			PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
			EXTRA_STATUS, this.status.name());
		intent.putExtra(
			EXTRA_FILENAME, filename);

		this.broadcaster.sendBroadcast(
			intent);
	}

	private void broadcastPlaylistExpanded(
		final Playlist playlistData)
	{
		if(playlistData != null)
		{
			Intent intent = new Intent();
			intent.setAction(
				PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			setLoadedPlaylist(
				playlistData);

			intent.putExtra(
				EXTRA_PLAYLIST_ID, playlistData.id);

			this.broadcaster.sendBroadcast(
				intent);
		}
	}

	private void broadcastPlaylistSaved(
		final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(
			PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(
			EXTRA_FILENAME, filename);

		this.broadcaster.sendBroadcast(
			intent);
	}

	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status =
			PlaylistStatus.UNKNOWN;
		
		SharedPreferences p =
			context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		// Returns UNKNOWN when no status was ever stored. A stored name that matches no constant
		// makes valueOf throw IllegalArgumentException.
		if((p != null) && (p.contains("STATUS")))
			status =
				PlaylistStatus.valueOf(
					p.getString(
						"STATUS", status.name()));
		
		return status;
	}
	
	private void storeStatus(
		String key, PlaylistStatus value)
	{
		SharedPreferences p =
			getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if(p != null)
		{
			SharedPreferences.Editor e = 
				p.edit();
			if(e != null)
			{
				e.putString(
					key, value.name());
				e.commit();
			}
		}
	}

	static void setLoadedPlaylist(
		Playlist loadedPlaylist)
	{
		Audio622049_PlaylistManager.loadedPlaylist = 
			loadedPlaylist;
	}

	static Playlist getLoadedPlaylist()
	{
		return Audio622049_PlaylistManager.loadedPlaylist;
	}
	
	/**
	 * Builds an explicit LOAD request with a max age of 0, so loadPlaylist accepts the stored
	 * playlist whatever its age.
	 */
	static Intent createLoadIntent(
		Context context, String filename)
	{
		long updatePeriodMilliSecs =
			0;
		
		Intent intent = new Intent(
			Audio622049_PlaylistManager.ACTION_LOAD, null, 
			context, Audio622049_PlaylistManager.class);

		intent.putExtra(
			Audio622049_PlaylistManager.EXTRA_FILENAME, 
			filename);
		intent.putExtra(
			Audio622049_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
			updatePeriodMilliSecs);

		return intent;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return
			(readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Reads the persisted status, so it can be called from outside the service. Nothing here
	 * resets that value when the service stops, so it reports the last status written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status =
			readStatus(context);
		
		return
			(
				(status == PlaylistStatus.LOADING) || 
				(status == PlaylistStatus.EXPANDING)
			);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status =
			readStatus(context);
		
		return
			(
				(status == PlaylistStatus.SAVING) || 
				(status == PlaylistStatus.EXPANDING)
			);
	}
}
