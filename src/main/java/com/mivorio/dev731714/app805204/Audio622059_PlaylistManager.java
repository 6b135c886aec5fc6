/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * writes it to private preferences so that the static is… helpers can answer from any component
 * without a service instance. The static current playlist is shared between requests: a successful
 * load or expand replaces it, and expand and save read it. Cancel intents are handled in
 * onStartCommand on the main thread, so they can flag a loader or expander that the worker thread
 * is still running.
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

public class Audio622059_PlaylistManager extends IntentService
{
	/*
	 * Public static configuration fields
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app805204.Audio622059.PlaylistManager.";

	// Actions
	public static final String ACTION_LOAD		= ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_SAVE		= ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_EXPAND	= ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_CANCEL	= ACTION_PREFIX+"action.CANCEL";

	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED			= ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED		= ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED				= ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED			= ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR						= ACTION_PREFIX+"broadcast.ERROR";

	// Broadcast extras
	public static final String EXTRA_PLAYLIST_ID					= "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";					// string
	public static final String EXTRA_STATUS							= "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";							// status
	
	// Load action extras
	public static final String EXTRA_MAX_AGE_MILLISECS				= "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";				// long

	// Load & save action extras
	public static final String EXTRA_FILENAME						= "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";						// string

	// Expand action extras
	public static final String EXTRA_FILES_RES_ID					= "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";					// int
	public static final String EXTRA_TITLES_RES_ID					= "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";					// int
	public static final String EXTRA_DESCRIPTIONS_RES_ID			= "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";			// int
	public static final String EXTRA_TRACK_TYPES_RES_ID				= "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";				// int
	public static final String EXTRA_SAVE_AFTER_EXPANDING			= "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";			// boolean
	
	
	// Static data
	// Static data - private preferences file fields
	private static final String PRIVATE_PREFERENCES_FILENAME = "com.mivorio.dev731714.app805204.Audio622059.PlaylistManager";

	// Static data - private preferences file fields
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Shared by every instance of the service: set before the loaded or expanded broadcast, and
	 * read by expand and save as their source.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the last value written to preferences; broadcastError and the not-loaded broadcast
	 * report this field, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent in onStartCommand and checked after a load finishes and before an
	 * expand starts.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;


	public Audio622059_PlaylistManager() {
		super("Audio622059_PlaylistManager");
	}


	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
	 * when the limit is above zero.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622059_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the loaded playlist, or null after cancellation, failure, staleness or an exception,
	 * with the matching status stored. Example: with a limit of 86400000 and a file timestamp
	 * 90000000 ms old, age exceeds the limit, so status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String playlistFileName, long playlistMaxAgeMilliSecs) {
		Playlist playlist = null;

		fileTask = new Playlist.PlaylistLoader();
		if (fileTask == null) {
			return null;
		}

		PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
		try {
			long now = System.currentTimeMillis();
			long age;

			// A FileNotFoundException here leads to NOT_FOUND and any other IOException to
			// ERROR_LOADING, both stored at the end of the method.
			fileTask.load(this, playlistFileName);

			// Stop if the task was cancelled or has failed
			if (fileTask.isCancelled() || fileTask.hasFailed()) {
				// A cancelled loader that has not failed leaves the status at LOADING;
				// onHandleIntent then sees the cancellation and stores CANCELLED_LOADING.
				if (fileTask.hasFailed()) {
					setStatus(errorStatus);
				}
				return playlist;
			}

			// Check if the playlist is too old
			age = now - fileTask.timestamp;
			// A negative age means the stored timestamp is later than now, and it is treated as
			// stale as well.
			if (playlistMaxAgeMilliSecs > 0 && (age < 0 || age > playlistMaxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			playlist = fileTask.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told about the playlist before onHandleIntent sends the loaded
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
		}

		setStatus(errorStatus);
		return playlist;
	}


	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; a stored value must be a constant
	 * name, as written by writeStatus, for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(PRIVATE_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}



	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise moves from
	 * SAVING to SAVED or ERROR_SAVING and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Output playlist to file
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		fileTask = new Playlist.PlaylistLoader(playlist);
		if (fileTask == null) {
			return;
		}

		try {
			fileTask.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}


	/**
	 * Keeps the in-memory field, used by this instance's broadcasts, in step with the preference
	 * read by the static helpers.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREF_STATUS, newStatus);
	}


	private void writeStatus(String pref, PlaylistStatus newStatus) {
		SharedPreferences sp = getSharedPreferences(PRIVATE_PREFERENCES_FILENAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e=sp.edit();
			if (e != null) {
				e.putString(pref, newStatus.name());
				// commit writes synchronously, so a readStatus that follows sees the new value.
				e.commit();
			}
		}
	}


	private void broadcastSaved(String filename)
	{
		// Broadcast playlist saved
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		}
	}

	
	/**
	 * Only non-null identifiers are attached; the status extra is taken from the field, so callers
	 * set the status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast error
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ERROR);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				intent.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			broadcastManager.sendBroadcast(intent);
		}
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/**
	 * These checks read the persisted status, so they reflect the last state written even when no
	 * service instance is running.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return (savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return (savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// onHandleIntent sends its broadcasts through this manager, so it has to be set here
		// before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// An active save is left running; a pending or running load is marked cancelled, and an
		// active expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && fileTask != null) {
			if (fileTask.isPending() || fileTask.isRunning()) {
				fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Process playlist...
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 24 hours, unlike createLoadIntent, which
				// passes 0.
				long playlistMaxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// Default maximum age - 24 hours
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}

				// Load the file
				Playlist playlist = loadPlaylist(playlistFilename, playlistMaxAgeMilliSecs);

				// This covers a cancel that arrived while the file was loading, including one that
				// flagged the loader or the expander.
				if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
					return;
				}
				// NOT_LOADED carries the stored status, such as STALE, NOT_FOUND or ERROR_LOADING,
				// so receivers can tell why.
				if (playlist == null) {
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcastManager.sendBroadcast(i);
					}
					return;
				}

				if (playlist != null) {
					{
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced before the broadcast goes out, so
						// receivers that call getCurrentPlaylist get the new one.
						setCurrentPlaylist(playlist);
						i.putExtra(EXTRA_FILENAME, playlistFilename);
						i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(i);
					}
					return;
				}
			} else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Fetch original playlist
				Playlist src = Audio622059_PlaylistManager.getCurrentPlaylist();
				if (src == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Expand the file
				String currentPlaylistId = src.id;

				// Each resource id is 0 when its extra is absent.
				int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);		// Default is no specified resource
				int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check because "".equals(null) is false; alsoSave can
				// then be true, and savePlaylist reports ERROR_SAVING.
				boolean alsoSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, src.id);
					playlist = null;
					return;
				} else if (src != null) {
					Resources res = getResources();
					if (res != null) {
						// The expander keeps the source id and title and copies its author,
						// description, image and link into the new playlist.
						expander = new Playlist.PlaylistExpander(src.id, src.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesRes);
							String[] titles = res.getStringArray(titlesRes);
							String[] descriptions = res.getStringArray(descriptionsRes);
							String[] trackTypes = res.getStringArray(trackTypesRes);

							expander.author = src.author;
							expander.description = src.description;
							expander.imageUrl = src.imageUrl;
							expander.link = src.link;

							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Catches a cancel that reached the expander while expand was running.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				} 
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist before the expanded one is
					// published as current.
					AudioService.onPlaylistExpanded(src);
					if (playlist != null) {
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					}
					// Saving happens after the expanded broadcast, so receivers get EXPANDED
					// before the SAVED or error broadcast.
					if (alsoSave) {
						savePlaylist(playlist, filename);
					}
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist may overwrite this status straight away with ERROR_SAVING if there
				// is no current playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					Audio622059_PlaylistManager.getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing
			}
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel can flag work that is in
	 * progress; the cancel intent is still queued, where onHandleIntent ignores it, and stopSelf
	 * leads to onDestroy.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
