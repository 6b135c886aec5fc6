/*
 * Runs playlist work on an IntentService worker thread. Load intents read a playlist file and
 * check its age, expand intents build a fuller playlist from four string-array resources, and save
 * intents write the current playlist to a file. Each step records a PlaylistStatus both in the
 * status field and in shared preferences, so the static readStatus and is* helpers can report
 * progress to other components. The static currentPlaylist is shared state: load and expand
 * replace it before broadcasting, while expand and save read it, so it must already be set by a
 * load, an expand or setCurrentPlaylist. Results go out as local broadcasts, and cancel requests
 * are caught in onStartCommand, which sets volatile flags that the worker checks.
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

// Service to load, expand and save playlists in the background
public class Audio621869_PlaylistManager extends IntentService {
	/**
	 * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader and expander of the job in progress, kept in fields so onStartCommand and onDestroy,
	 * on the main thread, can cancel the instances the worker thread created.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	// Set when a cancel request arrives
	private volatile boolean cancelled;

	// Currently loaded playlist
	private static Playlist currentPlaylist = null;
	
	// Preferences
	static final String PREF_FILE = "com.mivorio.dev731714.app805204.Audio621869.PlaylistManager";		
	/**
	 * Key under which setStatus stores the status's enum name in PREF_FILE.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	// Actions
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app805204.Audio621869.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND	= ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app805204.PlaylistManager.";
	/**
	 * Package-visible so other classes in the package can fill these extras in for requests or
	 * read them from broadcasts.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";		
	
	// Events
	private static final String BROADCAST_PREFIX = "com.mivorio.dev731714.app805204.Audio621869.PlaylistManager.broadcast.";	
	/**
	 * Every error path sends BROADCAST_ERROR, except a load that ends without a playlist and
	 * without cancellation, which sends PLAYLIST_NOT_LOADED.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";	
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";

	// Creates an intent for loading a playlist
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent =
			new Intent(ACTION_LOAD, null,context,
					Audio621869_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the expiry check in loadPlaylist, so the file is used however
		// old it is; without this extra onHandleIntent would default to one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	// Loads a playlist from XML file
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;

		// Initialize a loader
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader == null) return result;

		try {
			// Load the file
			long now = System.currentTimeMillis();
			// Runs on the worker thread; now is taken before the load, so the time spent loading
			// is not counted in the age.
			fileLoader.load(this,filename);

			// Check for cancellation
			if (!fileLoader.isCancelled()) {
				// It's not still loading, so check if
				// loading failed
				if (!fileLoader.hasFailed()) {
					// It didn't fail so do we check for expiry?
					boolean useIt = true;
					long when = fileLoader.timestamp;
					// Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before
					// now, age is 90000000, beyond the limit, so status becomes STALE and null is
					// returned; a timestamp after now gives a negative age and is rejected too.
					long age = now - when;
					if (maxAgeMillisecs > 0) {
						// Yes, so do the check now
						useIt = (age >= 0) &&
								(age <= maxAgeMillisecs);
						if (!useIt) {
							// It is too old
							setStatus(PlaylistStatus.STALE);
						}
					}

					if (useIt) {
						// Parse the XML to create the playlist					
						result = fileLoader.getPlaylist(this);
						// Loaded so mark it as fresh
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND rather than ERROR_LOADING; this catch must
			// come before IOException, its superclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return result;
	}
	
	// Reads the status of the PlaylistManager
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = 
				PlaylistStatus.UNKNOWN;
		// Works from any context without a running service, returning UNKNOWN when nothing has
		// been stored yet; the stored text must be a PlaylistStatus name, since valueOf throws
		// IllegalArgumentException otherwise.
		SharedPreferences settings = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if ((settings != null) && 
				settings.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(
					settings.getString(PREF_STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}	
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}	
	
	/**
	 * Replaces the shared playlist that expand and save intents act on; load and expand call this
	 * on success.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and a
	 * BROADCAST_ERROR carrying the filename; success broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Save the playlist
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader == null) return;

			try {
				fileLoader.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify of success
				broadcastSaved(filename);
				// Returning here skips the failure path below, which every other route reaches.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Notify of failure
		setStatus(PlaylistStatus.ERROR_SAVING);		
		broadcastError(filename, null);
	}
	
	/**
	 * Keeps the field and the stored copy in step; commit in saveStatus writes synchronously, so a
	 * readStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Make note of it
		status = newStatus;

		// Save the status in shared preferences so
		// other components can read it
		saveStatus(PREF_STATUS,status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		// LocalBroadcastManager delivers this only to receivers registered inside this app's
		// process.
		broadcastManager.sendBroadcast(intent);	
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(Audio621869_PlaylistManager.PREF_FILE, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Notify failure
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status at the time of the error lets receivers tell which failure occurred, such as
		// CANCELLED_LOADING, ERROR_EXPANDING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status, so callers need no reference to a service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING);
	}
	
	public Audio621869_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio621869_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this instance, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load or expansion still pending or running is cancelled when the service is destroyed;
		// while status is SAVING the loader is not marked cancelled.
		if (status!=PlaylistStatus.SAVING) {
			if ((fileLoader != null) &&
					(fileLoader.isPending() ||
							fileLoader.isRunning())) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) &&
				(expander.isRunning() ||
						expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands intents over one at a time on its worker thread, so load, expand and
		// save never overlap within this service.
		if (intent == null) return;
		String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first, so isLoadingOrExpanding reports true for the whole job,
			// even if the filename then proves invalid.
			setStatus(PlaylistStatus.LOADING);

			// Read intent options
			String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent; createLoadIntent always sets it to 0,
			// which disables the age check.
			long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// Check for a valid filename
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load the playlist
			Playlist result =
					loadPlaylist(filename, maxAgeMillisecs);

			// Check for cancellation
			boolean cancelledLoading = cancelled || 
					((fileLoader!=null) &&
							fileLoader.isCancelled()) ||
					(expander != null) &&
					(expander.isCancelled());
			// Cancellation wins over a result: a playlist parsed just before a cancel is dropped,
			// and CANCELLED_LOADING is reported instead.
			if (cancelledLoading) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (result != null) {
				if (result != null) {
					// Parsing finished and was not cancelled
					// Notify that playlist has been loaded
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast is sent, so receivers that
					// call getCurrentPlaylist find the new playlist.
					setCurrentPlaylist(result);
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
							result.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				return;
			}

			// Notify that playlist did NOT load properly
			Intent notLoadedIntent = new Intent();
			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Here loadPlaylist returned null without cancellation, and status holds the reason,
			// such as STALE, NOT_FOUND or ERROR_LOADING.
			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(notLoadedIntent);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Check that we have a playlist to expand
			Playlist playlist = currentPlaylist;
			// Expansion works on the current playlist; with none set, ERROR_EXPANDING is broadcast
			// with neither filename nor id.
			boolean ok = (playlist != null);
			if (ok) {
				// Read intent options
				final String playlistId = playlist.id;
				// Each id names a string-array resource; the expander receives the four arrays in
				// the order files, titles, descriptions, track types.
				final int filesArrayResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesArrayResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsArrayResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesArrayResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// Saving afterwards needs the boolean extra and a filename other than empty; a
				// null filename still passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				boolean saveAfterExpanding =
						(!"".equals(filename) &&
								intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// Create the playlist by expanding the resource arrays
				Playlist result = null;
				// Check for cancellation
				if (cancelled) {
					// Cancel was requested
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (playlist != null) {
						// Find resources
						final Resources res = getResources();
						if (res != null) {							
							// The expander starts from the current playlist's id and title and is
							// stored in the field, so a cancel can reach it while expand runs.
							expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesArrayResId);
								final String[] titles = res.getStringArray(titlesArrayResId);
								final String[] descriptions = res.getStringArray(descriptionsArrayResId);
								final String[] trackTypes = res.getStringArray(trackTypesArrayResId);
								
								// The list's author, description, image and link carry over to the expanded playlist.
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.link = playlist.link;
								
								// Expand the file arrays into a playlist
								result = 
										expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// Check for cancellation
				if ((expander != null) &&
						expander.isCancelled()) {
					// Expansion was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					// A cancel during expand is reported even if a result was built; the result is
					// discarded and currentPlaylist keeps the old playlist.
					broadcastError(null, playlistId);
					return;
				}

				boolean notLoaded =
						(result == null);
				if (notLoaded) {
					// Expanding failed
					setStatus(PlaylistStatus.ERROR_EXPANDING);	
					broadcastError(null, playlistId);
				} else {
					// All is well - notify that playlist was expanded
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(playlist);
					
					if (result != null) {
						// Expansion finished
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting, as after a load, so receivers see the
						// expanded playlist.
						setCurrentPlaylist(result);
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								result.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					if (saveAfterExpanding) {
						// The save runs on the same worker thread right after the broadcast,
						// moving status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(result,filename);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			return;
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Read intent options
			final Playlist playlist = currentPlaylist;
			String filename = 
					intent.getStringExtra(EXTRA_FILENAME);
			
			// savePlaylist itself rejects a null playlist or filename and broadcasts the error.
			savePlaylist(playlist,filename);			
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while the worker is still busy with an earlier intent. The cancel intent is still
	 * passed to super and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
