/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps progress as a PlaylistStatus in shared preferences, and reports each outcome through local
 * broadcasts. onHandleIntent picks a path by the intent action: loadPlaylist, the inline expand
 * step, or savePlaylist. Each path calls setStatus before it broadcasts, because the error and
 * not-loaded broadcasts carry the current status. A successful load or expand stores its result in
 * the static currentPlaylist, which later expand and save requests read. Cancel intents are acted
 * on in onStartCommand on the main thread, so the loader, expander and cancelled fields are
 * volatile.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists in a background service.
 *
 * Cancel requests are handled in onStartCommand, all other commands in onHandleIntent.
 * Sends results and status back via local broadcasts.
 */
public class Audio621936_PlaylistManager extends IntentService {
	// Shared preferences file name
	private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.Audio621936.PlaylistManager";
	// Prefix of action and broadcast names
	private static final String PREFS_PREFIX = "com.mivorio.dev731714.app805204.Audio621936.PlaylistManager."; 
	// Preferences keys
	private static final String PREF_STATUS = "STATUS";

	/**
	 * CANCEL is acted on in onStartCommand, and the other three actions in onHandleIntent.
	 */
	private static final String ACTION_CANCEL = PREFS_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = PREFS_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFS_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFS_PREFIX + "action.EXPAND";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered with that manager
	 * in this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_EXPANDED = PREFS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PREFS_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFS_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Intent Extra key names
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";

	/**
	 * Maximum playlist age in milliseconds; a value of 0 or less turns off the age check in
	 * loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Saving after expansion also needs a filename in EXTRA_FILENAME; without one, savePlaylist
	 * reports ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries status.name() on error and not-loaded broadcasts.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
	
	/**
	 * One day is 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int before widening
	 * to long; it is used when a load intent has no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Every change goes through setStatus, so this in-memory copy and the stored copy agree;
	 * onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and by each save, so after a save it refers to the saving loader;
	 * onStartCommand and onDestroy cancel through it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a cancel intent and never cleared, so later load and expand requests handled by
	 * the same service instance also end as cancelled.
	 */
	private volatile boolean cancelled = false;
	// Broadcast manager used to send local broadcasts
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives this service instance; EXPAND and SAVE work on whatever it holds when
	 * they run.
	 */
	private static Playlist currentPlaylist = null;
	
	public Audio621936_PlaylistManager() {
		super("Audio621936_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so a load started this way accepts a playlist
	 * file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio621936_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns the playlist only when the loader finishes without being cancelled or failing and
	 * the age test passes. Otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or with status still LOADING when the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before loading, so the time spent reading the file does not
				// count towards the playlist's age.
				long expiryDate = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis;
					
					expiryDate = expiryDate - loader.timestamp;
					ageMillis = expiryDate;
					// If it's too old don't load it. Only if max age was specified.
					if ((maxAge <= 0L) || ((ageMillis >= 0L) && (ageMillis <= maxAge))) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; storeStatus writes enum names, which is
	 * the form valueOf needs to parse them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	/**
	 * These helpers read the stored status, not the field, so any component can call them without
	 * a reference to the service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	// Exposes PREFS_PREFIX
	public static String getPrefsPrefix() {
		return PREFS_PREFIX;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * commit writes synchronously, so a readStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void storeStatus(String key, PlaylistStatus statusToStore) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			
			if (prefEditor != null) {
				prefEditor.putString(key, statusToStore.name());
				prefEditor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Create a local broadcast manager for sending results
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is not marked
		// cancelled; a running or pending expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Filename and playlist id extras are added only when they are non-null; EXTRA_STATUS is
	 * always present and comes from the latest setStatus.
	 */
	private void broadcastError(String filename, String playlistId) {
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

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent intent = new Intent();

			intent.setAction(BROADCAST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The result becomes the current playlist before the broadcast is sent, so a receiver
			// that calls getCurrentPlaylist gets this one.
			setCurrentPlaylist(expandedPlaylist);
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
		if (loadedPlaylist != null) {
			Intent intent = new Intent();

			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(loadedPlaylist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the loader
		// reported a failure.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();

		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * Handles cancel requests as soon as they arrive, before queued intents reach onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel takes effect while an
		// earlier load or expand is still running on the worker thread. The cancel intent is still
		// passed to super and later reaches onHandleIntent, which ignores it.
		if (intent != null) {
			String action = intent.getAction();
		
			// Check to see if we've been called to cancel
			if (ACTION_CANCEL.equals(action)) {
				// Set the cancelled flag so pending work is not reported as successful
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A missing or empty filename fails at once with ERROR_LOADING; the broadcast has
				// no filename extra when the filename is null.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist
					Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
					
					// Cancellation from any of three sources overrides a loaded result: the
					// cancelled flag, the loader's own state, or a leftover expander from an
					// earlier expand.
					if (!cancelled && ((loader == null) || !loader.isCancelled())
							&& ((expander == null) || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							broadcastPlaylistLoaded(loadedPlaylist, filename);
						} else {
							// The current status tells the receiver why nothing was loaded
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expands the in-memory current playlist from four parallel string arrays in
				// resources. The resource id extras default to 0, so callers supply all four.
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the current playlist (held in memory) 
				Playlist playlistToExpand = currentPlaylist;

				if (playlistToExpand != null) {
					Playlist resultPlaylist = null;
					// The id is kept here so the cancel and error broadcasts below can name the
					// playlist.
					String expandedPlaylistId = playlistToExpand.id;
					// Extract the resource ids from the intent
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String expandFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set a save is
					// attempted, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(expandFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Check to make sure playlist hasn't already been cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) { 
							// Create an expander object
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] fileNames = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								Playlist.PlaylistExpander currentExpander = expander;
								currentExpander.author = playlistToExpand.author;
								currentExpander.description = playlistToExpand.description;
								currentExpander.imageUrl = playlistToExpand.imageUrl;
								currentExpander.link = playlistToExpand.link;
								resultPlaylist = currentExpander.expand(fileNames, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					
					// Cancellation is checked again after the expander has finished
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else if (resultPlaylist != null) {
						// Set status before sending broadcasts so status will be consistent
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the playlist that was expanded, while the broadcast
						// and currentPlaylist carry the new result.
						AudioService.onPlaylistExpanded(playlistToExpand);
						broadcastPlaylistExpanded(resultPlaylist);
						
						// Saving runs after the EXPANDED broadcast, so receivers hear of the
						// expansion first and then get either a saved or an error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(resultPlaylist, expandFilename); 
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					// There is no current playlist to expand, so the error broadcast has neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; savePlaylist sets SAVING again and handles
				// a null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(PREF_STATUS, newStatus);
	}

	
	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING and an error broadcast; only a completed save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Only return here if saving succeeded
				return;
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
