/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static helpers can read
 * progress from any Context without holding a service instance. The loaded or expanded playlist is
 * kept in a static field shared across the process, and EXPAND and SAVE work on whatever that
 * field holds, so a successful LOAD or a call to setCurrentPlaylist must come first. Cancellation
 * arrives on the main thread through onStartCommand. It flags the shared loader and expander, and
 * onHandleIntent checks them after the work returns.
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

public class Audio621943_PlaylistManager extends IntentService {
	/**
	 * Written only through setStatus, which also persists it. It is volatile because onDestroy
	 * reads it on the main thread while the worker thread writes it, and error broadcasts send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so it points at the most recent operation. onDestroy
	 * and a CANCEL intent mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so any later request handled by
	 * the same instance also sees the cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Set after a successful load or expand, and read by EXPAND and SAVE as their input.
	 */
	private static Playlist currentPlaylist;

	public Audio621943_PlaylistManager() {
		super("Audio621943_PlaylistManager");
	}

	/**
	 * Prefix shared by every action and broadcast name here; for example, LOAD is this prefix
	 * followed by "action.LOAD".
	 */
	static public String getActionPrefix() {
		return "com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.";
	}

	/**
	 * EXPANDING also counts as loading, so this is true during both phases that produce a new
	 * playlist.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever persisted. A stored string that is not a constant
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); 
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio621943_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a cached playlist of any age. Without this extra,
	 * onHandleIntent falls back to 86400000 ms (24 h).
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.action.LOAD", null, context, Audio621943_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * The field is updated first, then the preferences. Because commit writes synchronously,
	 * getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During SAVING the loader field holds the save loader, so it is left running. Only a load
		// in progress is marked cancelled, while the expander is cancelled in every state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the filename is checked, so even an empty request
				// passes through LOADING before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && ! "".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast loaded intent
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio621943_PlaylistManager.setCurrentPlaylist(playlist);
							loadedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);
							loadedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						// Broadcast not loaded intent
						Intent notLoadedIntent = new Intent();
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.setAction("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					// A missing or empty filename is reported without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once so the whole expansion uses the same playlist, even if
				// setCurrentPlaylist is called meanwhile.
				Playlist original = currentPlaylist;
				if (original != null) {
					String source = original.id;
					// Each id must name a string-array resource; a missing extra gives 0.
					int filesResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
					// Saving needs a non-empty filename and the flag. A null filename still reads
					// the flag, and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(fileName) ? false : intent.getBooleanExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist playlist = null;
					// A CANCEL already received stops the work before any resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(original.id, original.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist keeps the original's author, description,
								// image URL and link.
								expander.author = original.author;
								expander.description = original.description;
								expander.imageUrl = original.imageUrl;
								expander.link = original.link;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander may be cancelled from the main thread while expand runs, so
					// this is checked before using the result.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Call back to the audio service
						AudioService.onPlaylistExpanded(original);

						if (playlist != null) {
							// Broadcast expanded intent
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio621943_PlaylistManager.setCurrentPlaylist(playlist);
							expandedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							// Saving sets SAVING and then SAVED or ERROR_SAVING, and sends its own
							// broadcast after the expanded one.
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, source);
					}
				} else {
					// With no current playlist there is no id to report, so both extras are left
					// out.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE acts on whatever currentPlaylist holds at this moment.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * Returns a playlist only when the cached copy is fresh enough. For example, with maxAge
	 * 86400000 and a timestamp 3 h before the start, the age is 10800000, which gives FRESH. A
	 * timestamp after the start gives a negative age, which gives STALE. Returns null on every
	 * other path.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from when the request began rather
				// than after the read.
				long dateStarted = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A cancelled, non-failed load sets no status here, so the status stays LOADING
				// for the caller's cancel check.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long playlistAge = dateStarted - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
						// If max age, only fetch if "fresh" in cache
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Both a null playlist and a null or empty filename give ERROR_SAVING. A valid request wraps
	 * the playlist in a new loader, which onDestroy then leaves alone while SAVING.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(playlistFilename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}

	private void broadcastSaved(String fileName) {
		Intent savedIntent = new Intent();
		savedIntent.setAction("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(savedIntent);
	}
	
	/**
	 * The current status name is always sent, so receivers can tell the cause apart. The filename
	 * and id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			errorIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
}
