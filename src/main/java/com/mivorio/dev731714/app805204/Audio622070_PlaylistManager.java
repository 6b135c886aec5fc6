/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A static currentPlaylist links the actions: a
 * successful load stores it, expand reads it and replaces it with the expanded copy, and save
 * writes it out, so expand and save need a prior load or setCurrentPlaylist. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, which the static
 * readStatus helpers read back. Cancel intents are caught in onStartCommand on the main thread, so
 * they can flag the active loader or expander mid-request.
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

public class Audio622070_PlaylistManager extends IntentService
{
	public static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio622070.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio622070.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio622070.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio622070.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio622070.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio622070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio622070.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio622070.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.Audio622070.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int before widening to long; used only
	 * when a load intent carries no max-age extra.
	 */
	public static final long DEFAULT_PLAYLIST_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;

	/**
	 * Name of the shared preferences file that holds the persisted status under
	 * PLAYLIST_MANAGER_STATUS_TAG.
	 */
	public static final String PLAYLIST_MANAGER_PREFIX_TAG = "com.mivorio.dev731714.app805204.Audio622070.PlaylistManager";
	public static final String PLAYLIST_MANAGER_STATUS_TAG = "STATUS";

	/**
	 * Set by a cancel intent on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced per request on the worker thread; onStartCommand and onDestroy read these from the
	 * main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every request and by the static accessors; holds the last loaded or expanded
	 * playlist, or null before any load.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Audio622070_PlaylistManager()
	{
		super("Audio622070_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio622070_PlaylistManager.class);

		// Add extras
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the playlist whatever its age, unlike an intent
		// without this extra, which gets the 24-hour default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns the playlist only when it loaded and is fresh enough; on cancel, failure, a missing
	 * file or staleness it returns null and leaves the reason in status, except that a cancel
	 * leaves status unchanged for the caller to set.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return null;
		// The time is taken before loading, so the time the load itself takes does not count
		// toward the playlist's age.
		try
		{
			// We'll use this to check the age of the playlist
			long now = System.currentTimeMillis();

			// Try to load the playlist
			loader.load(this, filename);

			// A cancelled load does not touch the status; onHandleIntent then sees the cancelled
			// loader and sets CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed())
			{
				// Loading was cancelled or failed
				if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			else
			{
				// Playlist was loaded successfully. Check if it's too old.
				long age = now - loader.timestamp;
				// With maxAgeMillis 86,400,000 and a playlist saved 25 hours ago, age is
				// 90,000,000, so the status becomes STALE and null is returned; a timestamp later
				// than now gives a negative age and also counts as stale, while maxAgeMillis of 0
				// or less skips the check.
				if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis)))
				{
					// The loader has the playlist
					playlist = loader.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService is told before onHandleIntent sends the success broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// FileNotFoundException is a subclass of IOException, so it is caught first to report
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFIX_TAG, Context.MODE_PRIVATE);
		// The stored string must be a PlaylistStatus constant name, since valueOf throws
		// IllegalArgumentException otherwise; with nothing stored the result is UNKNOWN.
		if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_TAG))
			status = PlaylistStatus.valueOf(prefs.getString(
					PLAYLIST_MANAGER_STATUS_TAG, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys, which
	 * lack the Audio622070 segment.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev731714.app805204.Audio622070.PlaylistManager.";
	}

	/**
	 * Lets other code seed the playlist that expand and save act on without going through a load.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null or empty filename, or an IOException from save all end at
		// ERROR_SAVING with an error broadcast; only success returns early.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			// Create playlist loader with playlist to save
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try
			{
				// Save the track list
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// Broadcast saved playlist
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * Keeps the in-memory status, which fills EXTRA_STATUS in broadcasts, and the stored copy in
	 * step.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// commit writes synchronously, so a readStatus call right after sees the new value.
		writeStatus(PLAYLIST_MANAGER_STATUS_TAG, newStatus);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set filename
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFIX_TAG, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS takes the current status field, so callers call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		// Only set these extras if we have good data for them
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While a save is in progress the loader is left to finish; otherwise a pending or running
	 * loader is marked cancelled, and a pending or running expander is cancelled in any state.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel the load or expand task if the service is destroyed
		if (status != PlaylistStatus.SAVING && loader != null)
			if (loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
			if (expander.isPending() || expander.isRunning())
				expander.cancel();

		super.onDestroy();
	}

	/**
	 * Called on the worker thread, one intent at a time, after onStartCommand has queued it.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the load starts, so isLoadingOrExpanding reports true
				// for its whole duration.
				setStatus(PlaylistStatus.LOADING);

				// Load the playlist
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the 24-hour default applies; createLoadIntent passes 0 to
				// accept any age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_PLAYLIST_MAX_AGE_MILLIS);
				Playlist playlist = null;
				// A null or empty filename is rejected before any loader is created, with
				// ERROR_LOADING and an error broadcast.
				if (filename != null && !"".equals(filename))
					playlist = loadPlaylist(filename, maxAgeMillis);
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// If it succeeded, broadcast a success message
				// If it didn't, broadcast a failure message
				if (!cancelled && (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled()))
				{
					// Reached only when neither the flag nor the loader or expander was cancelled;
					// a null playlist here means stale, not found or failed, and EXTRA_STATUS
					// tells which.
					if (playlist == null)
					{
						Intent messageIntent = new Intent();
						messageIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						messageIntent
								.addCategory(Intent.CATEGORY_DEFAULT);

						// Send the status
						messageIntent.putExtra(EXTRA_STATUS, status.name());

						// Add the filename in case we were loading multiple
						// files
						messageIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(messageIntent);
					}
					else
					{
						// Broadcast the loaded playlist
						if (playlist != null)
						{
							// The loaded playlist becomes currentPlaylist, the input for later
							// expand and save requests.
							Intent messageIntent = new Intent();
							messageIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							messageIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Remember the loaded playlist
							Audio622070_PlaylistManager.currentPlaylist = playlist;

							// Add the filename in case we were loading multiple
							// files
							messageIntent.putExtra(EXTRA_FILENAME, filename);

							messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(messageIntent);
						}
					}
				}
				else
				{
					// A cancel by the flag, the loader or the expander ends the load as
					// CANCELLED_LOADING with an error broadcast.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// EXPANDING is stored first, so isExpanding and isSavingOrExpanding report true
				// during the expansion.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// If we don't have a current playlist, fail now
				if (currentPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured up front so each error broadcast below can carry it.
				String playlistId = currentPlaylist.id;
				// Each resource id defaults to 0 when missing; the four arrays read with these ids
				// are passed to expand together.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after expanding needs the extra set to true and a filename other than "";
				// a null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else if (currentPlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// The expander starts from the current playlist's id and title and copies
						// its author, description, image URL and link, so the expanded playlist
						// keeps them.
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.title);
						if (expander != null)
						{
							String[] filenames = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);

							expander.author = currentPlaylist.author;
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.link = currentPlaylist.link;
							playlist = expander.expand(filenames, titles,
									descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation is checked after expand returns, so a cancel during expansion wins
				// over a built playlist and gives CANCELLED_EXPANDING.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);

					broadcastError(null, playlistId);
				}
				else if (playlist != null)
				{
					// AudioService receives the playlist before the static field is replaced with
					// the expanded one.
					setStatus(PlaylistStatus.EXPANDED);

					// Let the service know this playlist is modified
					AudioService.onPlaylistExpanded(currentPlaylist);

					// Broadcast the expanded playlist
					if (playlist != null)
					{
						Intent messageIntent = new Intent();
						messageIntent
								.setAction(BROADCAST_PLAYLIST_EXPANDED);
						messageIntent
								.addCategory(Intent.CATEGORY_DEFAULT);

						// Set playlist file
						Audio622070_PlaylistManager.currentPlaylist = playlist;

						// Set the ID
						messageIntent.putExtra(EXTRA_PLAYLIST_ID,
								playlist.id);

						broadcastManager.sendBroadcast(messageIntent);

						// Save it if needed
						if (saveAfterExpanding)
						{
							// Saving runs after the expanded broadcast, so listeners get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
							savePlaylist(playlist, filename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves currentPlaylist; with no playlist loaded, savePlaylist sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent, so a
	 * cancel reaches the loader and expander while another request is still running; the cancel
	 * intent is still queued and then does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
