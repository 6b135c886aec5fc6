package com.mivorio.dev731714.app805204;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621889_PlaylistManager extends IntentService
{
	/** Current status of the Loading/Expansion/Saving operations. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Used to load and save the playlist file. It may be cancelled while in use. */
	private volatile Playlist.PlaylistLoader playlistFile;
	/** Used to expand the playlist. It may be cancelled while in use. */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/** Set true when a CANCEL intent is received. **/
	private volatile boolean cancelled;
	/** The playlist loaded or expanded most recently. **/
	private static Playlist loadedPlaylist;
	
	/** Used to send the local broadcasts of this service. */
	private LocalBroadcastManager broadcastManager;
	
	protected static final String ACTION_LOAD = 
		"com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.action.LOAD";
	protected static final String ACTION_CANCEL = 
		"com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.action.CANCEL";
	protected static final String ACTION_EXPAND = 
		"com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.action.EXPAND";
	protected static final String ACTION_SAVE = 
		"com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.action.SAVE";
	protected static final String BROADCAST_PLAYLIST_LOADED = 
		"com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		"com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = 
		"com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = 
		"com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = 
		"com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.broadcast.ERROR";
	/** Extra employed by the caller to indicate the name of the file containing
	 * the playlist. This is returned in the extra of some broadcast Intents so
	 * that results can be attributed to specific files.
	 */
	public static final String EXTRA_FILENAME =
		"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
	/** Extra employed by the caller to indicate the longest allowed age of a playlist
	 * file specified in milliseconds. Defaults to one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
		"com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		"com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID =
		"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Creates an Intent to load a playlist file of any age.
	 * @param context A context.
	 * @param filename The name of the file containing the playlist.
	 * @return The Intent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The max-age extra is 0 here, which loadPlaylist treats as "accept any age". If the extra
		// is absent, onHandleIntent falls back to one day instead.
		Intent intent = new Intent(
				ACTION_LOAD, null, context, Audio621889_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/** Loads and parses a playlist file. If this is successful, the playlist is
	 * returned. If a problem occurs, or the file is too old, null is returned
	 * and the status is set to indicate the cause of the problem; one of:
	 * NOT_FOUND, ERROR_LOADING or STALE.
	 * 
	 * @param filename The name of the file containing the playlist.
	 * @param maxAgeMillis The maximum age, in milli-seconds, of a previously
	 * 					saved playlist file that remains valid. If it is older
	 * 					than this value it is deemed STALE. Values of 0 or less
	 * 					accept any age.
	 * @return The playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Load and parse the Playlist file.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before loading, so the age counts from the start of the
				// request rather than from when the read finished.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long age = now - playlistFile.timestamp;
					// Example: with a limit of 86,400,000 (one day), a file modified 90,000,000 ms
					// ago is STALE. A negative age, meaning a timestamp in the future, is also
					// STALE whenever a limit applies.
					if (maxAgeMillis > 0 && (age< 0 || age > maxAgeMillis))
					{	// The playlist file was read but is too old to use.
						// Nothing is returned here, so the caller sees null and reports
						// BROADCAST_PLAYLIST_NOT_LOADED carrying this STALE status.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else
					setStatus(PlaylistStatus.ERROR_LOADING);
			} 
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is an IOException, so this catch must stay before the
				// general one or NOT_FOUND would never be set.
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
	
	/** Returns the status corresponding to the playlist Loading/Expansion/Saving
	 * operation in progress, or most recently completed. This is persisted in a shared
	 * preference. Defaults to UNKNOWN.
	 *  
	 * @param context The context used to read the preferences.
	 * @return The status. 
	 */
	static PlaylistStatus getStatus (ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev731714.app805204.Audio621889.PlaylistManager", Context.MODE_PRIVATE);
		// Returns UNKNOWN when no status has ever been written.
		if (prefs != null) 
		{
			String statusStr = "STATUS";
			if (prefs.contains(statusStr))
			{
				// The stored string must be the exact name of a PlaylistStatus constant. valueOf
				// throws for any other value.
				status = PlaylistStatus.valueOf(prefs.getString(statusStr, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/** Returns a string to prefix constant String values in order to make them unique
	 * to this specific service.
	 * @return The prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.";
	}
	
	/** Sets the loaded playlist. */
	static void setLoadedPlaylist (Playlist loadedPlaylist)
	{
		Audio621889_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/** Returns the playlist loaded or expanded most recently. */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/** Returns true if the persisted status is EXPANDING. */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/** Returns true if the persisted status is LOADING or EXPANDING. */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Returns true if the persisted status is SAVING or EXPANDING. */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/** Persists the given playlist to a file on the device's internal storage.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The name of the file to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// onHandleIntent may already have set SAVING; setting it again here covers the save
			// that follows an expansion.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader (playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// This return skips the shared failure path below. Any new success branch
					// needs the same.
					return;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		// If we got here, saving failed:
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}
	
	/** Sets the playlist status providing state independent of the lifecycle 
	 * of the service itself.
	 * @param status One of the PlaylistStatus codes.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The status is written both to the field and to preferences. Static readers such as
		// getStatus see it from another component or after this service is destroyed. commit
		// writes synchronously, so it is visible before any broadcast that follows.
		saveStatusPref("STATUS", status);
	}
	

	/** Constructor. */
	public Audio621889_PlaylistManager()
	{
		super("Audio621889_PlaylistManager");
	}

	/** Sends a broadcast message indicating that the playlist has just been
	 * saved successfully to the given file.
	 * @param filename The name of the file that was saved.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/** Changes a preference value for this class.
	 * @param key The key containing the preference value.
	 * @param value The new value.
	 */
	private void saveStatusPref(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev731714.app805204.Audio621889.PlaylistManager", Context.MODE_PRIVATE);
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
	 * The extras carry the current status field. Callers must call setStatus before this so the
	 * error is reported with the right cause.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Set before any intent is handled, because every broadcast helper uses it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{	// Cancel a load or expansion that is still in progress.
		// A running save is left alone.
		if (this.status != PlaylistStatus.SAVING)
		{
			if (this.playlistFile != null)
			{
				if (this.playlistFile.isPending() || this.playlistFile.isRunning())
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (this.playlistExpander != null)
		{
			// An expander is cancelled only while pending or running. A finished one is left as
			// is.
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning())
				this.playlistExpander.cancel();
		}
		super.onDestroy();
	}
	


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing max-age extra means one day. An explicit 0 or less accepts any age.
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 
						AlarmManager.INTERVAL_DAY);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError (filename, null);
				}
				else
				{	// Try loading:
					Playlist playlist = loadPlaylist (filename, maxAgeMillis);
					// Cancellation is checked before the null result. A cancelled load therefore
					// reports CANCELLED_LOADING, not NOT_LOADED.
					if (cancelled 
							|| (this.playlistFile != null
								&& this.playlistFile.isCancelled())
							|| (this.playlistExpander != null
								&& this.playlistExpander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, this.status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
					else
					{
						if (playlist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// This writes the static field, so the loaded playlist is shared by
							// every instance and by getLoadedPlaylist.
							this.loadedPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action))
			{	
				setStatus (PlaylistStatus.EXPANDING);
				Playlist playlist = this.loadedPlaylist;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean writeFile = false;
				String playlistId = null;
				if (playlist == null)
				{	// Nothing has been loaded that could be expanded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				else
				{
					playlistId = playlist.id;
					// The resource ids default to 0 when an extra is absent.
					// Resources.getStringArray throws Resources.NotFoundException for an id that
					// does not exist.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test. If saving is then requested,
					// savePlaylist reports ERROR_SAVING.
					writeFile = (!("".equals(filename)) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false));
				}
				Playlist expandedPlaylist = null;
				// The cancelled flag is only ever set to true in this class. Once a CANCEL
				// arrives, every later intent handled by the same instance is treated as
				// cancelled.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null)
				{
					Resources resources = this.getResources();
					if (resources != null)
					{
						this.playlistExpander = new Playlist.PlaylistExpander(
								playlist.id, playlist.title);
						if (this.playlistExpander != null)
						{
							String [] files = 
									resources.getStringArray(filesResId);
							String [] titles = 
									resources.getStringArray(titlesResId);
							String [] descriptions = 
									resources.getStringArray(descriptionsResId);
							String [] trackTypes = 
									resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander expander = this.playlistExpander;
							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.link = playlist.link;
							expandedPlaylist = expander.expand(
								files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				// The expander's own cancelled state is checked before the result. An expansion
				// cancelled midway is reported as cancelled even if it produced a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{	// Cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else
				{	// Not cancelled
					if (expandedPlaylist == null)
					{	// Expansion wasn't attempted, or the attempt failed:
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Tell the AudioService that the playlist has been expanded:
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded form.
							this.loadedPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}
						// Saving happens only after the EXPANDED broadcast has been sent. A save
						// failure then sends its own ERROR broadcast.
						if (writeFile)
							savePlaylist (expandedPlaylist, filename);
					}
				}
			} 
			else if (ACTION_SAVE.equals(action))
			{
				// The status is set before savePlaylist checks its inputs. isSavingOrExpanding is
				// therefore true from the moment the request starts.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(this.loadedPlaylist, intent
						.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL.equals(action))
			{	// This request is handled in the onStartCommand() method instead.
			}
		}
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{	// Flag the cancellation and stop any loader or expander in use.
				// onStartCommand runs on the main thread while onHandleIntent runs on the worker
				// thread. That is why CANCEL is handled here, where it can reach work that is
				// already running; the volatile fields make the change visible to the worker.
				cancelled = true;
				if (this.playlistFile != null)
					this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (this.playlistExpander != null)
					this.playlistExpander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
}
