/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Progress is kept in the status field and, through
 * setStatus, in a private SharedPreferences file, so static queries such as isLoading can read it
 * without a service instance. A loaded or expanded playlist is stored in the static
 * currentPlaylist. Later expand and save requests read that field, so they depend on an earlier
 * load or expand having succeeded. A cancel intent is acted on in onStartCommand, which flags the
 * current loader or expander and stops the service.
 */
package com.mivorio.dev731714.app805204;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621879_PlaylistManager extends IntentService {

	private static final String KEY_PREFIX = "com.mivorio.dev731714.app805204.Audio621879.PlaylistManager.";
	/**
	 * The single preference key that holds the PlaylistStatus name; it is stored without
	 * KEY_PREFIX.
	 */
	private static final String KEY_STATUS = "STATUS";
	private static final String PREF_FILE_NAME = "com.mivorio.dev731714.app805204.Audio621879.PlaylistManager";

	private static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio621879.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621879.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio621879.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621879.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio621879.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio621879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio621879.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio621879.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.Audio621879.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILE = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
	private static final String EXTRA_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Mirrors the last value written through setStatus. It is volatile because onDestroy reads it
	 * on the main thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once a cancel intent sets this, it stays true for this service instance, so later load and
	 * expand requests on the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives the service instance that set it and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	// broadcast support
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio621879_PlaylistManager() {
		super("Audio621879_PlaylistManager");
	}

	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit;
	 * intents sent without EXTRA_MAX_AGE get one day instead.
	 */
	static Intent newLoadIntent(Context context, String file) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio621879_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE, file);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when loading finishes without being cancelled or failing and
	 * passes the age check. Otherwise it returns null, setting STALE, NOT_FOUND or ERROR_LOADING,
	 * or leaving LOADING in place if the loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Captured before load, so age is measured from the start of the request.
				final long now = System.currentTimeMillis();
				loader.load(this, file);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: with a max age of one day (86,400,000 ms) and a timestamp
					// 90,000,000 ms before now, age exceeds the limit, so the result is STALE with
					// a null playlist.
					final long age = now
							- loader.timestamp;
					// a positive max age rejects playlists that are too old or dated in the future
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reads the status that setStatus persisted and returns UNKNOWN when none was ever written; a
	 * stored string that is not a PlaylistStatus name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(
				PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				status = PlaylistStatus.valueOf(preferences.getString(
						KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty file name gives ERROR_SAVING and an error broadcast.
	 * Otherwise it marks SAVING, writes through a loader that wraps the playlist, and broadcasts
	 * PLAYLIST_SAVED, or an error on IOException.
	 */
	private void savePlaylist(Playlist playlist, String file) {
		if ((playlist == null) || (file == null) || ("".equals(file))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(file, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader here makes the save's loader visible to onDestroy and to cancel;
			// onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, file);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(file);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(file, null);
				}
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Must run before sendError, which copies this.status into the error broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void sendPlaylistSaved(String file) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, file);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		final SharedPreferences preferences = getSharedPreferences(
				PREF_FILE_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after this returns sees
				// the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts the current status together with whichever of the file and the playlist id are
	 * non-null.
	 */
	private void sendError(String file, String id) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (file != null) {
			intent.putExtra(EXTRA_FILE, file);
		}
		if (id != null) {
			intent.putExtra(EXTRA_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here as loading, just as it also counts in isExpanding and
		// isSavingOrExpanding.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	// Service callbacks

	@Override
	public void onCreate() {
		super.onCreate();

		// The send helpers need this manager; onCreate runs before any onHandleIntent call.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy. A load is cancelled by setting the
		// loader state directly, and an expander through cancel.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each request runs on the IntentService worker thread, one after another in arrival
		// order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String file = intent.getStringExtra(EXTRA_FILE);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
						DateUtils.DAY_IN_MILLIS);
				if ((file != null) && (!"".equals(file))) {
					final Playlist playlist = loadPlaylist(file, maxAge);
					// Any of the three cancel flags wins over a result: even a loaded playlist is
					// then dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(file, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILE, file);
							broadcastIntent.putExtra(EXTRA_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
						// LOADING if the loader failed.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILE, file);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty file name is reported as ERROR_LOADING without trying to
					// load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(file, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist left by an earlier load or expand; with none,
				// it fails as ERROR_EXPANDING with no id.
				Playlist template = currentPlaylist;
				if (template != null) {
					final String templateId = template.id;
					// Each of the four array resource ids defaults to 0 when its extra is missing,
					// and getStringArray cannot resolve 0, so all four must be supplied.
					final int filesListRes = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesListRes = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsListRes = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesListRes = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String file = intent.getStringExtra(EXTRA_FILE);
					// A null file passes the empty-string test, so saving can still be requested
					// and then fail in savePlaylist with ERROR_SAVING.
					final boolean save = (!"".equals(file) && (intent
							.getBooleanExtra(EXTRA_SAVE, false)));
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, template.id);
						return;
					} else if (template != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// The new playlist keeps the template's id and title, and the next
							// lines copy its author, image URL, description and link.
							expander = new Playlist.PlaylistExpander(template.id,
									template.title);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesListRes);
								final String[] titles = resources
										.getStringArray(titlesListRes);
								final String[] descriptions = resources
										.getStringArray(descriptionsListRes);
								final String[] trackTypes = resources
										.getStringArray(trackTypesListRes);
								expander.author = template
										.author;
								expander.imageUrl = template
										.imageUrl;
								expander.description = template
										.description;
								expander.link = template
										.link;
								playlist = expander.expand(files,
										titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrived during expand is checked before the result is used.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, templateId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the template, not the expanded playlist.
						AudioService.onPlaylistExpanded(template);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving follows the expanded broadcast, so receivers hear EXPANDED before
						// SAVED or a save error.
						if (save) {
							savePlaylist(playlist, file);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, templateId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid, and reports
				// ERROR_SAVING when there is no current playlist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String file = intent.getStringExtra(EXTRA_FILE);
				savePlaylist(playlist, file);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent would see it only after
		// the running request finishes; the intent is still passed to super, and its queued
		// handling does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which again cancels any loader or expander that is
			// still pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
