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
 *
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio621871_PlaylistManager extends IntentService {

    // Actions handled by this service
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app805204.Audio621871.PlaylistManager.";

    // Name of the preference file holding the service status
    private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.Audio621871.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Action intent extras used or returned
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";


    // Broadcast actions sent by this service. Listen for these as local broadcasts.
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";


    /**
     * Held statically so the playlist outlives any single service instance; LOAD and EXPAND
     * replace it and SAVE and EXPAND read it. Nothing here synchronizes access to it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and may cancel these
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Mirrors the value written to preferences, so error broadcasts can report the status that was
	 * current when they were sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// True if cancellation has been requested, false otherwise. All service functions should take this into account.
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager localBroadcaster;

	public Audio621871_PlaylistManager() {
		super("Audio621871_PlaylistManager");
	}

	/**
	 * Gets the current playlist.
	 * @return The currently playing playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist passed in (used only in the initializing an activity before AudioService has set it).
	 * @param playlist The playlist to set as the current one.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}


	static Intent createLoadIntent(final Context context, final String filename){

		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio621871_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // No age limit for the loaded playlist.

		return intent;
	}

	/**
	 * Attempts to lookup the Playlist specified. Updates the class status variable appropriately if any errors occur.
	 *
	 * @param filename The filename to load into a playlist.
	 * @param maxAgeMilliseconds The maxiumum number of millseconds old the playlist is allowed to be and still be loadable. If the playlist metadata to be loaded is older than this the load will fail.
	 * @return The playlist to set as the current one, null otherwise.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		this.playlistLoader = new Playlist.PlaylistLoader();

		Playlist playlist = null;

		if(this.playlistLoader != null) {
			try {
				long timestamp = System.currentTimeMillis();
				playlistLoader.load(Audio621871_PlaylistManager.this, filename);

				// A cancelled or failed load sets the status to ERROR_LOADING and returns null; the caller reports a cancellation.
				if(!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					long age = timestamp - playlistLoader.timestamp;

					// Negative age indicates that the timestamp is in the future wrt the current date and therefore must be invalid
					if(maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.getPlaylist(Audio621871_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);

						// The service is notified before the method returns, so this also happens
						// for loads that the caller later treats as cancelled.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the current status of this service.
	 *
	 * @param context The context to use for getting the preferences.
	 * @return The status currently in the preference file.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Status is stored in preferences so that other components can read it without binding to
		// the service.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if(prefs != null && prefs.contains("STATUS")){
			// The stored text must match a PlaylistStatus constant; valueOf throws for any other
			// value.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isLoading(final ContextWrapper context){
		PlaylistStatus status = readStatus(context);

		// EXPANDING also counts as loading, so callers wait for an expansion to finish as well.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper context){
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context){
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;    // EXPANDING counts because an expansion may be followed by a save
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	@Override
	public void onCreate() {
		super.onCreate();

		this.localBroadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// Unless a save is in progress, cancel any load that is still running
		if(this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;        // Mark it as cancelled
			}
		}

		if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();	// Cancel the expansion if it's currently in progress
		}

		super.onDestroy();
	}


	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 24 hours (24*60*60*1000 = 86,400,000 ms), but
                // createLoadIntent always passes 0, which turns the age check off.
                final long maxAgeMicroseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*60*60*1000);

				Playlist playlist = null;

				// An empty or null filename skips loading entirely and reports ERROR_LOADING with
				// no filename extra.
				if(!"".equals(filename) && filename != null){
					playlist = loadPlaylist(filename, maxAgeMicroseconds);

					// If cancellation has been requested while we were processing return null to indicate we didn't succeed
					if(this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && playlistExpander.isCancelled())){
						playlist = null;

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					}
					else if(playlist != null){
						// Store the current playlist before broadcasting
						currentPlaylist = playlist;

						broadcastPlaylistLoaded(playlist, filename);
					}
					else{
	                    // Indicate that a playlist couldn't be loaded
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else{
					// No playlist filename available
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
            }
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;

				if(oldPlaylist != null){
					final String playlistId = oldPlaylist.id;

						final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

						final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

						final String filename = intent.getStringExtra(EXTRA_FILENAME);
						// Saving after expansion requires the flag and a non-empty filename. A
						// null filename passes this test, but savePlaylist then rejects it.
						final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


					// If cancellation has been requested while we were processing return null to indicate we didn't succeed
					if(cancelled){
						newPlaylist = null;

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, oldPlaylist.id);
						return;
					}
					else if(oldPlaylist != null) {
						Resources resources = getResources();

						if(resources != null) {
							this.playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);

							if(this.playlistExpander != null) {
								// A resource id of 0, the default when an extra is missing, makes
								// getStringArray throw Resources.NotFoundException.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The list's author, description, image and link carry over to the expanded playlist.
								this.playlistExpander.author = oldPlaylist.author;
								this.playlistExpander.description = oldPlaylist.description;
								this.playlistExpander.imageUrl = oldPlaylist.imageUrl;
								this.playlistExpander.link = oldPlaylist.link;

								newPlaylist = playlistExpander.expand(files, titles, trackDescriptions, trackTypes).build();
							}
						}
					}

					// If cancellation has been requested while we were processing return null to indicate we didn't succeed
					if(this.playlistExpander != null && playlistExpander.isCancelled()){
						newPlaylist = null;

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if(newPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);

						// The old playlist is passed here, while listeners and currentPlaylist
						// receive the new one.
						AudioService.onPlaylistExpanded(oldPlaylist);

						broadcastPlaylistExpanded(newPlaylist);

						// Save the expanded playlist if requested
						if(saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else{
						// Indicate that a playlist could not be expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
				else{
					// Indicate that a playlist could not be expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
            }
        }
    }


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled on the main thread because queued intents run only one at a time, so a
		// cancel placed in the queue would run after the work it is meant to stop.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;

			if (this.playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;        // Mark it as cancelled
			}

			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();    // Cancel the expansion if it's currently in progress
			}

			// Ends the service; onDestroy then also cancels any worker that is still pending or
			// running.
			stopSelf();
		}

		// Cancel intents are still queued, so onHandleIntent sees them, but it ignores them.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Stores the playlist as the current one and sends a broadcast that it has been loaded.
	 *
	 * @param playlist The playlist that has been loaded.
	 * @param filename The filename the playlist has been loaded from.
	 */
	private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			intent.putExtra(EXTRA_FILENAME, filename);

			currentPlaylist = playlist;

			// Send as a local broadcast
			localBroadcaster.sendBroadcast(intent);
		}
	}


	/**
	 * Stores the playlist as the current one and sends a broadcast that it has been expanded.
	 *
	 * @param playlist The playlist that has been expanded.
	 */
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			currentPlaylist = playlist;

			// Send as a local broadcast
			localBroadcaster.sendBroadcast(intent);
		}
	}

    /**
     * Sends a broadcast indicating that a playlist couldn't be loaded.
     *
     * @param filename The filename the playlist has been loaded from.
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status set by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        // Send as a local broadcast
        localBroadcaster.sendBroadcast(intent);
    }

    /**
	 * Stores the status state in the preferences and in the class variable.
	 * @param status The status to store.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		storeStatus("STATUS", status);
	}



	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;

		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a later cancel or onDestroy acts on this save loader.
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (this.playlistLoader != null) {
				try {
					playlistLoader.save(Audio621871_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Covers a null playlist, a null or empty filename, and IO failures, all reported as
		// ERROR_SAVING.
		if(!saved){
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}


	/**
	 * Sends a broadcast that the playlist has been saved. Call this method after the playlist has been stored so that clients will see at the updated playlist when processing the broadcast.
	 *
	 * @param filename The filename that the playlist was saved to.
	 */
	private void sendSavedBroadcast(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcaster.sendBroadcast(intent);
	}


	/**
	 * Sends a broadcast indicating that an error occurred loading, expanding or saving a playlist.
	 *
	 * @param filename The filename the playlist has been loaded from.
	 * @param playlistId The id of the playlist concerned, or null.
	 */
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before this is called, because its name is what receivers see.
		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Send as a local broadcast
		localBroadcaster.sendBroadcast(intent);
	}


	private void storeStatus(final String key, final PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus from another component sees the new
				// value at once.
				editor.commit();
			}
		}
	}
}
