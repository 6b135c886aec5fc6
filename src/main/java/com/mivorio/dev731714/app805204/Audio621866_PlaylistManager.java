/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: load a
 * playlist file, expand the current playlist from string-array resources, or save it. Each outcome
 * goes out as a local broadcast. A loaded or expanded playlist becomes the static currentPlaylist,
 * which the rest of the app reads and the expand and save jobs use as input. Every status change
 * is stored in a private SharedPreferences file so that other components can query progress
 * through the static is* methods. Cancel intents are caught in onStartCommand on the main thread
 * and set the cancel flags that the worker checks after loading or expanding.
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

public class Audio621866_PlaylistManager extends IntentService {

	static final String PACKAGE = "com.mivorio.dev731714.app805204";
	public static final String ACTION_PREFIX = PACKAGE + ".Audio621866.PlaylistManager.";
	/**
	 * Name of the SharedPreferences file that holds the status under STATUS_KEY; putStatus writes
	 * to it and readStatus reads from it.
	 */
	private static final String PREFS_NAME = PACKAGE + ".Audio621866.PlaylistManager";

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String STATUS_KEY = "STATUS";
	
	public static final String EXTRA_FILENAME = PACKAGE + ".PlaylistManager.extra.FILENAME";
	/**
	 * The four *_RES_ID extras are string-array resource ids used only by ACTION_EXPAND; a missing
	 * extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";		// 0 = unlimited

	/**
	 * Used when a load intent has no max-age extra: 24*60*60*1000 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;		// 24 hours.
	
	public static final String EXTRA_PLAYLIST_ID = PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = PACKAGE + ".PlaylistManager.extra.STATUS";
	
	public Audio621866_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio621866_PlaylistManager");
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker; broadcastError and the not-loaded broadcast copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by an ACTION_CANCEL in onStartCommand; the load and expand branches test it to
	 * report cancellation instead of a result.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the job in progress so that the main thread can cancel it; savePlaylist also reuses
	 * loader for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so the playlist outlives this service instance; ACTION_EXPAND and ACTION_SAVE read
	 * it, and getCurrentPlaylist and setCurrentPlaylist expose it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * @return Intent containing command to reload the playlist, but leaves current playlist in situ during loading.
	 */
	static Intent createLoadIntent(final Context context,
			final String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio621866_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// An explicit 0 overrides the 24-hour default, so loadPlaylistFile skips its age test and
		// accepts a file of any timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// Unlimited
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast from this service goes through this manager, so receivers must register
		// with LocalBroadcastManager in the same process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {	// can't be cancelled once saving.
			// Sets the loader state directly, as onStartCommand does; this is skipped while saving
			// because savePlaylist has replaced loader with the writer.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					// not yet loaded.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				// not yet expanded.
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before any work starts, so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);

				final String playlistFileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives the 24-hour default; 0, as from createLoadIntent, means no
				// limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				// A null or empty name never reaches the loader and is reported as ERROR_LOADING.
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					Playlist playlist = loadPlaylistFile(playlistFileName, maxAgeMillis);
					
					// Cancellation from any source takes precedence over a playlist that did load,
					// and currentPlaylist is then left unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending, so a receiver that calls getCurrentPlaylist
							// sees the new list.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME,
									playlistFileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);

						}
					} else {
						// Here EXTRA_STATUS is whatever loadPlaylistFile left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME,
								playlistFileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// isLoading also reports true while in this state.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Get a reference to the current playlist.
				Playlist existingPlaylist = currentPlaylist;
				String existingPlaylistId = null;
				Playlist playlist = null;
				
				if (existingPlaylist != null) {
					existingPlaylistId = existingPlaylist.id;
					
					// Actual resource ids to use (passed in).
					int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypes = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					String destinationFileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// An empty name turns off saving; a null name lets the flag through, and
					// savePlaylist then rejects it with ERROR_SAVING.
					if (! "".equals(destinationFileName)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// A cancel that arrives before expansion starts returns without building
					// anything or touching currentPlaylist.
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else {
						if (existingPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								
								// The expanded playlist is built with the existing playlist's id
								// and title.
								expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
								
								if (expander != null) {
									String[] filesArray = resources
											.getStringArray(files);
									String[] titlesArray = resources
											.getStringArray(titles);
									String[] descriptionsArray = resources
											.getStringArray(descriptions);
									String[] trackTypesArray = resources
											.getStringArray(trackTypes);
									// The list's author, description, image and link carry over to the expanded playlist.
									expander.author = existingPlaylist.author;
									expander.description = existingPlaylist.description;
									expander.imageUrl = existingPlaylist.imageUrl;
									expander.link = existingPlaylist.link;
									// The four arrays are passed in the order files, titles,
									// descriptions, track types.
									playlist = expander.expand(filesArray, titlesArray,
											descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}
					// Reached when expander.cancel() from onStartCommand or onDestroy interrupted
					// the expansion.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);						
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the old playlist object, because currentPlaylist
						// is not replaced until the broadcast below.
						AudioService.onPlaylistExpanded(existingPlaylist);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save happens after the EXPANDED broadcast, so receivers see EXPANDED
						// first and then SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(playlist, destinationFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existingPlaylistId);						
					}

				} else {
					// With no current playlist there is nothing to expand, and the error carries
					// only the status because the id is still null.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, existingPlaylistId);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String destinationFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Whatever currentPlaylist holds is saved; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist; 
				savePlaylist(playlist, destinationFileName);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns the loaded playlist or null, and records the reason in status. Age is measured from
	 * the time the call starts. Example with the default max age: a timestamp 25 hours old gives
	 * 90,000,000 ms, which exceeds 86,400,000, so the result is STALE and null. A timestamp in the
	 * future gives a negative age and is also stale.
	 */
	private Playlist loadPlaylistFile(final String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus;
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified here, before onHandleIntent checks for
					// cancellation.
					AudioService.onPlaylistLoaded(playlist);
				}
				// When the loader was cancelled or failed, this returns null and status stays
				// LOADING.
				return playlist;
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}

			// Only reached from the two catch blocks.
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a new loader and writes it to the named file. Success sets SAVED,
	 * broadcasts, and returns early. A null playlist, a null or empty name, or an IOException all
	 * fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String destinationFileName) {
		if (playlist != null && destinationFileName != null && !"".equals(destinationFileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, destinationFileName);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(destinationFileName);
				
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(destinationFileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		// The field feeds EXTRA_STATUS in broadcasts, and the preference lets other components
		// read the same value through readStatus.
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	private void broadcastSaved(String destinationFileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, destinationFileName);
		broadcastManager.sendBroadcast(broadcastIntent);		
	}

	private void broadcastError(String playlistFileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set status before calling, so the receiver gets the failure state.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		broadcastManager.sendBroadcast(broadcastIntent);
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// This runs on the main thread, so a cancel can reach a job that is already running;
			// the cancel intent still goes to super and is queued, where onHandleIntent ignores
			// it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which repeats the cancellation.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			// Gives UNKNOWN when the key is absent; the stored name must match a PlaylistStatus
			// constant, because valueOf throws otherwise.
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the following
				// broadcast is sent.
				editor.commit();
			}
		}
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
				return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio621866_PlaylistManager.currentPlaylist = currentPlaylist;
	}

}
