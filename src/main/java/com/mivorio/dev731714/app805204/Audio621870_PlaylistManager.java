/*
 * Runs playlist load, expand and save jobs as an IntentService, so each job runs on one worker
 * thread in arrival order, while cancel requests are acted on at once on the main thread. Each
 * step writes a PlaylistStatus both to a volatile field and to SharedPreferences, so the static
 * readStatus helpers can check progress without a service instance. Results go out as local
 * broadcasts, and the latest playlist is kept in a static field that loads and expansions replace.
 * An expansion works on that stored playlist, so a load or setCurrentPlaylist must come first.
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

public class Audio621870_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share this prefix, which getActionPrefix exposes; extras use the
	 * separate EXTRA_BASE prefix.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev731714.app805204.Audio621870.PlaylistManager.";

	public static final String ACTION_LOAD   = ACTION_BASE + "action.LOAD";
	public static final String ACTION_SAVE   = ACTION_BASE + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	public static final String BROADCAST_BASE            = ACTION_BASE + "broadcast.";
	public static final String BROADCAST_ERROR           = BROADCAST_BASE + "ERROR";
	public static final String BROADCAST_NOT_LOADED      = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";

	private static final String EXTRA_BASE = "com.mivorio.dev731714.app805204.PlaylistManager.extra.";

	// action.LOAD
	public static final String EXTRA_MAX_AGE_MS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	/**
	 * Read by LOAD, SAVE and EXPAND (as the save target), and echoed back in broadcasts so
	 * receivers can match a result to its file.
	 */
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";

	// action.EXPAND
	public static final String EXTRA_FILES_RES_ID        = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID       = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	/**
	 * Carries the status enum name in error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	/**
	 * One shared-preferences file holds a single key whose value is a PlaylistStatus name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.Audio621870.PlaylistManager";
	private static final String PREFS_KEY = "STATUS";

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so the playlist outlives any one service instance and is shared with callers through
	 * the getters.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread, and both touch these fields.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio621870_PlaylistManager() {
		super("Audio621870_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
	 * is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio621870_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
	 * stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus pstatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY)) {
			pstatus = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return pstatus;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this instance, which is created before any intent is
		// handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it when
		// it is reached.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist p = loadPlaylist(filename, maxAgeMS);
				// Cancellation is checked before the null result, so a cancelled load reports
				// CANCELLED_LOADING rather than a not-loaded broadcast.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (p == null) {
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_NOT_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					bcast.putExtra(EXTRA_STATUS, status.name());
					bcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(bcast);
				} else {
					if (p != null) {
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so a receiver calling
						// getCurrentPlaylist sees the new one.
						Audio621870_PlaylistManager.setCurrentPlaylist(p);
						bcast.putExtra(EXTRA_FILENAME, filename);
						bcast.putExtra(EXTRA_PLAYLIST_ID, p.id);
						localBroadcastManager.sendBroadcast(bcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = getCurrentPlaylist();
				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = p.id;
				// A missing ID extra leaves 0; Resources.getStringArray throws NotFoundException
				// for an ID it cannot find, so callers supply all four.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off; a null filename passes here, and
				// savePlaylist then ends with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;

				// A cancel that arrived before this job began stops it before any resources are
				// read.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);
					return;
				} else if (p != null) {
					Resources res = getResources();
					if (res != null) {
						// Kept in the field so onStartCommand and onDestroy can cancel it during
						// expand.
						playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
						if (playlistExpander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							// The expanded playlist keeps the source playlist's metadata; only the
							// tracks come from the four parallel resource arrays.
							playlistExpander.description = p.description;
							playlistExpander.author = p.author;
							playlistExpander.imageUrl = p.imageUrl;
							playlistExpander.link = p.link;

							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Cancellation wins over a built result, so a cancelled expansion is never stored
				// or broadcast.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist as it was before expanding; the expanded
					// one is stored next.
					AudioService.onPlaylistExpanded(p);
					if (expandedPlaylist != null) {
						Intent bcast = new Intent();
						bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio621870_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						bcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(bcast);
					}
					// The save runs after the expanded broadcast, so status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and rejects a null current playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist p = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/**
	 * Returns the playlist only when the load is FRESH. If the loader is cancelled without
	 * failing, the status stays LOADING and null is returned, and onHandleIntent reports the
	 * cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist p = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Age is measured from before the load. For example, with a max of 86,400,000 and
				// a timestamp 90,000,000 ms before startTime, age > max gives STALE and null. A
				// timestamp in the future gives a negative age, which also counts as stale.
				final long startTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					final long age = startTime - playlistLoader.timestamp;
					if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						p = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * Saves the playlist under the given filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		// Both the SAVE action and saving after an expansion pass through this check.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);

		// Replacing the field lets onDestroy see this save; it skips cancelling while status is
		// SAVING.
		playlistLoader = new Playlist.PlaylistLoader(p);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers must call setStatus before this; null
	 * filename or ID extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
			Intent bcast = new Intent();
			bcast.setAction(BROADCAST_ERROR);
			bcast.addCategory(Intent.CATEGORY_DEFAULT);
			bcast.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				bcast.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			localBroadcastManager.sendBroadcast(bcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(bcast);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call after it returns sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * The field feeds broadcasts and onDestroy in this instance; the stored copy serves static
	 * readers in any component.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY, status);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish
		if (status != PlaylistStatus.SAVING && playlistLoader != null
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// Only a loader that has not finished is cancelled, and never during a save.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}
