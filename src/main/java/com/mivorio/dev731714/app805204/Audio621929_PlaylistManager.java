/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * request at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the action: LOAD goes through loadPlaylist, EXPAND builds a new playlist from four
 * string-array resources plus the static currentPlaylist, and SAVE writes currentPlaylist. Each
 * step records a PlaylistStatus through setStatus, which also commits it to shared preferences so
 * that readStatus and the is* helpers can query it from other components. A CANCEL command is
 * handled in onStartCommand on the main thread, where it flags the loader or expander and stops
 * the service; the worker checks those flags once the work returns.
 */
package com.mivorio.dev731714.app805204;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621929_PlaylistManager extends IntentService
{
	/**
	 * Base of the action and broadcast names below; getActionPrefix returns it.
	 */
	static final String PREFIX = "com.mivorio.dev731714.app805204.Audio621929.PlaylistManager.";
	/**
	 * Preferences file that holds the last status under the key "STATUS".
	 */
	static final String PREFS_NAME = "com.mivorio.dev731714.app805204.Audio621929.PlaylistManager";
	static final String EXTRA_PREFIX = "com.mivorio.dev731714.app805204.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	static final String ACTION_PREFIX = PREFIX + "action.";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	/**
	 * Static, so it outlives each service instance. broadcastLoaded, broadcastExpanded and
	 * setCurrentPlaylist set it; EXPAND and SAVE read it.
	 */
	static private Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set when CANCEL arrives; the LOAD and EXPAND branches check it after their work.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates a playlist manager.
	 */
	public Audio621929_PlaylistManager() {
		super("Audio621929_PlaylistManager");
	}

	/**
	 * @return an intent to perform a load.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(
			ACTION_LOAD,
			null,
			context,
			Audio621929_PlaylistManager.class
		);
		if (intent != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
			// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
			// is accepted; without this extra, onHandleIntent would default to one day.
			intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		}
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status is stored; valueOf throws IllegalArgumentException if the
	 * stored text matches no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE
		);
		if (
			(preferences != null) &&
			(preferences.contains("STATUS"))
		) {
			return PlaylistStatus.valueOf(preferences.getString(
				"STATUS",
				PlaylistStatus.UNKNOWN.name()
			));
		}
		return status;
	}

	public static String getActionPrefix() {return PREFIX;}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While status is SAVING, loader holds the saver built in savePlaylist, so it is left
		// alone; a pending or running load is marked cancelled.
		if (
			status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.isPending() || loader.isRunning())
		) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (
			expander != null &&
			(expander.isPending() || expander.isRunning())
		) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onStartCommand runs at once, while onHandleIntent would queue
			// the request behind the job it is meant to stop. The intent still goes to super, so
			// it is queued as well and later reaches the empty CANCEL branch.
			if (ACTION_CANCEL.equals(action)) {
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
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();
			Playlist playlist;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is one day, used only when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					86400000L
				);
				playlist = null;
				if (
					filename == null ||
					"".equals(filename)
				) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				// Any cancellation (the flag, the loader or the expander) overrides the outcome,
				// so a playlist that loaded and was marked FRESH is still reported as
				// CANCELLED_LOADING.
				if (
					!cancelled &&
					(
						loader == null ||
						!loader.isCancelled()
					) &&
					(
						expander == null ||
						!expander.isCancelled()
					)
				) {
					if (playlist != null) {
						broadcastLoaded(filename, playlist);
					} else {
						// The broadcast carries the status that loadPlaylist set, such as STALE or
						// NOT_FOUND.
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				if (currentPlaylist != null) {
					// Each id must name a string-array resource, because getStringArray is called
					// on all four; a missing extra leaves 0.
					int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID,
						0
					);
					int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID,
						0
					);
					int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,
						0
					);
					int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID,
						0
					);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set savePlaylist later
					// reports ERROR_SAVING right after EXPANDED is broadcast.
					boolean saveAfterExpanding = (
						!"".equals(filename) &&
						intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false
						)
					);
					// Captured before expansion so that error broadcasts can name the playlist.
					String playlistId = currentPlaylist.id;
					if (cancelled) {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (
							currentPlaylist != null &&
							getResources() != null
					) {
						expander = new Playlist.PlaylistExpander(
							currentPlaylist.id,
							currentPlaylist.title
						);
						if (expander != null) {
							String[] files = getResources().getStringArray(
								filesResId
							);
							String[] titles = getResources().getStringArray(
								titlesResId
							);
							String[] descriptions = getResources().getStringArray(
								descriptionsResId
							);
							String[] trackTypes = getResources().getStringArray(
								trackTypesResId
							);
							// These fields are copied so that the built playlist keeps the current
							// playlist's metadata.
							expander.author = currentPlaylist.author;
							expander.description = currentPlaylist.description;
							expander.imageUrl = currentPlaylist.imageUrl;
							expander.link = currentPlaylist.link;
							playlist = expander.expand(
								files,
								titles,
								descriptions,
								trackTypes
							).build();
						}
					}
					// Cancellation is checked before the result, so an expansion that returned a
					// playlist but was cancelled is reported as CANCELLED_EXPANDING.
					if (
						expander != null &&
						expander.isCancelled()
					) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// At this point currentPlaylist is still the playlist before expansion;
						// broadcastExpanded replaces it with the expanded one on the next line.
						AudioService.onPlaylistExpanded(currentPlaylist);
						broadcastExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		Playlist playlist = null;
		PlaylistStatus errorStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so a file's age counts from the request. For
				// example, with maxAgeMillis 86400000 and a timestamp two days earlier, fileAge is
				// about 172800000, which is over the limit, so the status is STALE. A timestamp in
				// the future gives a negative age, which is also STALE when the limit is positive.
				long fileTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = (fileTime - loader.timestamp);
					// A positive maximum age rejects files that are older than it
					if (
						maxAgeMillis <= 0 ||
						(
							fileAge >= 0 &&
							fileAge <= maxAgeMillis
						)
					) {
						// The status becomes FRESH only after getPlaylist returns, and
						// AudioService is then notified with the result.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						errorStatus = PlaylistStatus.STALE;
					}
				} else if (!loader.isCancelled()) {
					// A failed load that was not cancelled becomes ERROR_LOADING; a cancelled load
					// is left for onHandleIntent to report.
					errorStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// FRESH is set inside the try. A cancelled load that throws nothing sets no status
			// here, so LOADING stays.
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a PlaylistLoader and replaces the loader field, which onDestroy
	 * inspects.
	 */
	private void savePlaylist(final Playlist _playlist, final String filename) {
		Playlist playlist = _playlist;
		if (
			playlist == null ||
			filename == null ||
			"".equals(filename)
		) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before loader is replaced, so onDestroy, which checks status first, does
		// not cancel the save.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and the stored copy together, so readStatus sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus aStatus)
	{
		status = aStatus;
		saveStatus("STATUS", status);
	}

	private void saveStatus(final String name, final PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
			PREFS_NAME,
			Context.MODE_PRIVATE
		);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(
					name,
					status.name()
				);
				// commit writes synchronously and blocks the worker thread until the file is
				// written.
				editor.commit();
			}
		}
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	private void broadcastSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastLoaded(final String filename, final Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is updated as part of the broadcast, before any receiver handles the
		// intent.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(final Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(
		final String filename,
		final String playlistId
	) {
		// The status is always included; the filename and id extras are added only when they are
		// non-null.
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

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts here and also in isSaving.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
}
