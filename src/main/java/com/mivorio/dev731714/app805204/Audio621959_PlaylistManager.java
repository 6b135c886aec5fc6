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
 * IntentService that loads, expands and saves a playlist on its worker thread, one intent at a
 * time, and reports each outcome through a local broadcast. Status is kept both in memory and in
 * SharedPreferences so other components can query it without binding.
 */
public class Audio621959_PlaylistManager extends IntentService {

	// Actions this IntentService can perform.
	private static final String ACTION_LOAD   = "com.mivorio.dev731714.app805204.Audio621959.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621959.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.mivorio.dev731714.app805204.Audio621959.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621959.PlaylistManager.action.CANCEL";

	// Broadcasts notifying the result of the activity.
	private static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev731714.app805204.Audio621959.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio621959.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev731714.app805204.Audio621959.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev731714.app805204.Audio621959.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = "com.mivorio.dev731714.app805204.Audio621959.PlaylistManager.broadcast.ERROR";

	// Stores parameter names associated with the above Intents.
	private static final String EXTRA_FILENAME              = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS     = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID           = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID          = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID         = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS                = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
	
	private LocalBroadcastManager localBroadcastManager;
	
	// The current playlist; null until one is loaded, expanded or set.
	private static Playlist currentPlaylist = null;
	
	// The manager's current status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Set to true when a cancel request arrives.
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Static, so it outlives a single service instance; it is only replaced by a successful load
	 * or expand, or by setCurrentPlaylist().
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio621959_PlaylistManager() {
		super("Audio621959_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Expanding counts as loading because an expand can end in a save, so callers see it as busy
	 * in both senses.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Expanding also counts as saving, since an expand may write the expanded playlist to a file
	 * before finishing.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/** Retrieves the current status from SharedPreferences.
	 * 
	 * @param context	Any Context, though it is only used to call getSharedPreferences().
	 * @return			The current status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		// With no stored key, UNKNOWN is returned; a stored name that is not a PlaylistStatus
		// constant makes valueOf throw.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev731714.app805204.Audio621959.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusString);
			}
		}

		return result;
	}

	/** Creates the Intent for loading a playlist.
	 * 
	 * @param context		The Context to create the Intent with.
	 * @param fileName		The name of the file to load, with no path.
	 * @return				The Intent to give to startService().
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// An explicit component plus action, so onHandleIntent can dispatch on the action string.
		Intent result = new Intent(ACTION_LOAD, null, context, Audio621959_PlaylistManager.class);	
		// The save file to load (no path)...
		result.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 means the saved playlist is never treated as stale.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/** Writes the new status to SharedPreferences AND assigns it to this.status so we don't have to keep reading SharedPreferences.
	 * 
	 * @param newStatus		The new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The in-memory copy is written first so broadcasts built right after this call read the
		// new status without going back to SharedPreferences.
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	/* Saves a status to SharedPreferences.
	 * 
	 * @param key		The key for the status.
	 * @param value		The status to save.
	 */
	private void saveStatus(String key, PlaylistStatus status) {

		// Write the status to SharedPreferences.
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev731714.app805204.Audio621959.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString(key, status.name());
				// commit() writes synchronously, so readStatus() from another component sees the
				// value as soon as setStatus returns.
				preferencesEditor.commit();
			}
		}
	}

	@Override
	public void onCreate() {

		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel a running load or expand. Don't interrupt a save.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// Setting the state only flags the serializer; the read or write stops
					// wherever the serializer checks it.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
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
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			// Handle the load action.
			if (ACTION_LOAD.equals(action)) {

				// Set the status while we're currently loading.
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent: 24 * 60 * 60 * 1000 =
				// 86,400,000 ms, one day. createLoadIntent always passes 0, so its loads are never
				// stale.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24L * 60L * 60L * 1000L)); // 24 hours x 60 mins x 60 secs x 1000 millisecs.

				// Load the saved playlist.
				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// If cancelled, report that instead of the result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else {
						if (playlist != null) {
							broadcastPlaylistLoaded(playlist, fileName);
						}
						else {
							broadcastPlaylistNotLoaded(fileName);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			// Handle the expand action.
			else if (ACTION_EXPAND.equals(action)) {

				// Set the status while we're currently expanding.
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the currentPlaylist...
				final Playlist playlistToExpand = currentPlaylist; 
				if (playlistToExpand != null) {
					final String currentPlaylistID = playlistToExpand.id;

					// Get the resource ids from the Intent.
					final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					// If asked to, save the expanded playlist under the given file name after expanding it. 
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test; savePlaylist rejects it later and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;

					// If we are cancelled, set results to a broadcastError. Else expand the currentPlaylist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {

						// Get localized media file resources...
						Resources resources = this.getResources();
						if (resources != null) {

							// Create an expander with the playlist's id and title.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {

								String[] files = resources.getStringArray(filesResourceID);
								String[] titles = resources.getStringArray(titlesResourceID);
								String[] descriptions = resources.getStringArray(descriptionsResourceID);
								String[] trackTypes = resources.getStringArray(trackTypesResourceID);

								// The list's author, description, image and link carry over to the expanded playlist.
								expander.author = playlistToExpand.author;
								expander.description = playlistToExpand.description;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.link = playlistToExpand.link;
								// Playback settings are copied across before expanding so the
								// expanded playlist keeps the repeat and shuffle state.
								expander.repeatMode = playlistToExpand.repeatMode;
								expander.shuffleMode = playlistToExpand.shuffleMode;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// If the expander was cancelled, report it. Otherwise set AND BROADCAST the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistID);
					}
					else {
						if (expandedPlaylist != null) {

							// Set the status while we're expanded but not yet saved.
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the playlist as it was before expansion, not
							// expandedPlaylist.
							AudioService.onPlaylistExpanded(playlistToExpand);

							// Broadcasting also replaces currentPlaylist with the expanded one, so
							// it must come before the save that follows.
							broadcastPlaylistExpanded(expandedPlaylist);

							// Save the expandedPlaylist to a file if asked to... 
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}

						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistID);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// Save the current playlist...
			else if (ACTION_SAVE.equals(action)) {

				// Set the status while we're currently saving.
				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds when this intent runs; if it is null,
				// ERROR_SAVING is broadcast.
				savePlaylist(currentPlaylist, fileName);
			}
			// Cancelling is handled in onStartCommand().
			else if (ACTION_CANCEL.equals(action)) {			
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Cancel is handled here on the main thread, because onHandleIntent would only
				// reach it after the queued work ahead of it had finished.
				handleCancel(intent);			
			}
		}
		return super.onStartCommand(intent, flags, startId);	
	}

	/** Cancel the currently running methods in this service... */
	private void handleCancel(Intent intent) {

		// The flag is set before stopSelf() so onHandleIntent reports CANCELLED rather than a
		// result once the current work returns.
		cancelled = true;
		if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null) expander.cancel();

		stopSelf();
	}

	/** Load the Playlist from the specified file name.
	 * 
	 * @param fileName			Name of the file to load the playlist from, excluding any path separator ("/" / "\").
	 * @param maxAgeMillisecs	Maximum age of the saved playlist; 0 or less means no limit.
	 * @return					Playlist or null.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {

		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				// The time is taken before the read, so a slow read does not count toward the
				// playlist's age.
				final long now = System.currentTimeMillis();

				loader.load(this, fileName);

				if (loader.isCancelled() || loader.hasFailed()) {
					result = null;
				}
				else {					
					final long age = now - loader.timestamp;
					// A save time in the future (negative age) is also treated as stale, unless
					// the limit is 0 or less. For example, with a limit of 86,400,000, an age of
					// 90,000,000 gives STALE.
					if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
					else {							
						result = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}

		return result;
	}

	/** Save the given playlist to the specified file name.
	 * 
	 * @param playlist			The playlist to save.
	 * @param fileName			Any valid file name, excluding any path separator ("/" / "\").
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field, so a later cancel or onDestroy affects this writer rather
			// than an earlier reader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;

			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);

			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/** Broadcasts the playlist and fileName of the loaded Playlist with a Broadcast Intent.
	 * 
	 * @param playlist		The loaded Playlist.
	 * @param fileName		The fileName the Playlist was loaded from, for future saves.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String fileName) {

		if (playlist != null) {
			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// The loaded playlist becomes current only when it is broadcast, so listeners see a
			// matching getCurrentPlaylist().
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			localBroadcastManager.sendBroadcast(broadcastIntent);	
		}
	}

	/** Broadcasts that the playlist was NOT loaded AND ITS STATUS with a Broadcast Intent.
	 * 
	 * @param fileName		The fileName the Playlist was loaded from.
	 */
	private void broadcastPlaylistNotLoaded(String fileName) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the status that loadPlaylist set, such as STALE or NOT_FOUND, so receivers can
		// tell why nothing loaded.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

		localBroadcastManager.sendBroadcast(broadcastIntent);	
	}

	/** Broadcasts the expandedPlaylist resulting from expanding with a Broadcast Intent.
	 * 
	 * @param playlist		The expanded Playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {

		if (playlist != null) {
			Intent broadcastIntent = new Intent();

			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

			currentPlaylist = playlist;

			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/** Broadcasts the fileName of the newly saved Playlist with a Broadcast Intent.
	 * 
	 * @param fileName		The fileName the Playlist was saved to.
	 */
	private void broadcastPlaylistSaved(String fileName) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/** Broadcasts the current status and error details with a Broadcast Intent.
	 * 
	 * @param fileName		The fileName of any saved-file involved in the error.
	 * @param playlistID	The id of any Playlist involved in the error.
	 */
	private void broadcastError(String fileName, String playlistID) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Receivers read the failure kind from this status; the file name and id are added only
		// when known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistID != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	
	public static String getPrefix() {
		// The trailing dot lets callers build keys or actions in this namespace by appending a
		// name.
		return "com.mivorio.dev731714.app805204.Audio621959.PlaylistManager" + ".";
	}
}
