/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. Progress is kept as a PlaylistStatus in a volatile field and in
 * private SharedPreferences, so other components can query it through readStatus and the
 * isLoading, isExpanding and isSaving helpers. onHandleIntent dispatches on the action: load goes
 * through loadPlaylistFile and then broadcastPlaylistLoaded, expand fills the static
 * currentPlaylist from four string-array resources and can chain into savePlaylist, and save
 * writes currentPlaylist to a file. Cancel requests are handled in onStartCommand before queueing,
 * which flags the active loader or expander at once. The loaded and expanded broadcasts replace
 * the shared static currentPlaylist.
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

public class Audio621923_PlaylistManager extends IntentService {

	/**
	 * Last status set by this instance; broadcastError and the not-loaded broadcast report it,
	 * while the static helpers read the copy persisted by saveStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Also replaced by savePlaylist with a loader that writes, which is why onDestroy checks
	 * status before cancelling it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set by onStartCommand on the main thread and read by the worker thread, so it is volatile.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.action.CANCEL";

	private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.Audio621923.PlaylistManager";

	/**
	 * Returns the prefix shared by the action, broadcast and preference names; the EXTRA_ keys
	 * start with a different string.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.";
	}

	static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR =
			"com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME =
			"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_STATUS =
			"com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";

	static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PAYLOAD_KEY_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives a single intent and service instance; expand and save read
	 * it, and the loaded and expanded broadcasts overwrite it.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist csl) {
		currentPlaylist = csl;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
	 * expansion.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the preferences are missing or hold no status; valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences =
				contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains(PAYLOAD_KEY_STATUS)) {
			final String statusName = preferences.getString(
					PAYLOAD_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * commit writes synchronously on the worker thread, so the status is stored before the
	 * broadcast that usually follows.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if(preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	public Audio621923_PlaylistManager() {
		// The name given to super names the worker thread.
		super("Audio621923_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Fetched here because every broadcast is sent from onHandleIntent, which only runs after
		// onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader is left running while status is SAVING, so a save in progress is not cancelled
		// on destroy; a pending or running expander is always cancelled.
		if(status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylistFile, so this intent accepts a file
	 * of any age.
	 */
	static Intent buildLoadIntent(final Context context,
			String playlistFilename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio621923_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		final String action = intent.getAction();

		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An intent without the extra gets 86,400,000 ms, which is 24 × 60 × 60 × 1000, one
			// day.
			long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000l);

			// A null or empty name ends the request with ERROR_LOADING; the error broadcast then
			// omits the filename when it is null.
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist datPlaylist = loadPlaylistFile(
					filename, maxAgeMillis);

			// The cancel flags are checked after the synchronous load returns, so a cancel during
			// loading gives CANCELLED_LOADING even if a playlist was read.
			if(!cancelled && (loader == null || !loader.isCancelled()) &&
					(expander == null || !expander.isCancelled())) {
				// Null covers stale, not found and failed loads; the not-loaded broadcast carries
				// the status that loadPlaylistFile set, for example STALE, so receivers can tell
				// which case occurred.
				if(datPlaylist != null) {
					broadcastPlaylistLoaded(datPlaylist, filename);
				}
				else {
					// The playlist could not be loaded
					final Intent payloadIntent = new Intent();
					payloadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					payloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					payloadIntent.putExtra(EXTRA_STATUS, status.name());
					payloadIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(payloadIntent);
				}
			}
			else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		}
		else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist sourcePlaylist = getCurrentPlaylist();

			if(sourcePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			final String playlistId = sourcePlaylist.id;
			// The four ids default to 0, and getStringArray throws Resources.NotFoundException for
			// an invalid id, so callers must supply all four.
			final int filesResourceId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
			final int titlesResourceId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResourceId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResourceId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables saving; a null filename does not, and savePlaylist then
			// rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);

			final Playlist expandedPlaylist;

			// A cancel that arrived before the work started is reported without creating an
			// expander.
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylist.id);
				expandedPlaylist = null;
				return;
			}
			else if(sourcePlaylist != null) {
				final Resources resources = getResources();
				if(resources == null) {
					expandedPlaylist = null;
				}
				else {
					// Stored in the field so onStartCommand or onDestroy can cancel it during
					// expand; the source's author, description, image and link are copied so the
					// expanded playlist keeps them.
					expander = new Playlist.PlaylistExpander(
							sourcePlaylist.id, sourcePlaylist.title);
					if(expander != null) {
						final String[] files = resources.getStringArray(filesResourceId);
						final String[] titles = resources.getStringArray(titlesResourceId);
						final String[] descriptions = resources.getStringArray(descriptionsResourceId);
						final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
						expander.author = sourcePlaylist.author;
						expander.description = sourcePlaylist.description;
						expander.imageUrl = sourcePlaylist.imageUrl;
						expander.link = sourcePlaylist.link;
						final Playlist.PlaylistExpander expanded =
								expander.expand(
										files, titles, descriptions, trackTypes);
						expandedPlaylist = expanded.build();
					}
					else {
						expandedPlaylist = null;
					}
				}
			}
			else {
				expandedPlaylist = null;
			}

			// Report a cancelled expansion, otherwise its result
			if((expander == null || !expander.isCancelled())) {

				if(expandedPlaylist != null) {
					// It worked, update status
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the source playlist, not the expanded one, before the
					// broadcast replaces currentPlaylist.
					AudioService.onPlaylistExpanded(sourcePlaylist);

					// After this, currentPlaylist is the expanded playlist, so a later ACTION_SAVE
					// writes the expanded version.
					broadcastPlaylistExpanded(expandedPlaylist);

					if(saveAfterExpanding) {
						// savePlaylist handles broadcasting status if save
						// was successful
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					// Expansion failed somehow, update status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Only the filename comes from the intent; the playlist saved is always the shared
			// currentPlaylist.
			Playlist exportPlaylist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(exportPlaylist, filename);
		}
		else if(ACTION_CANCEL.equals(action)) {
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier intent; stopSelf then ends the service, and its
	 * onDestroy repeats the cancellation. The queued cancel intent reaches an empty branch.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns a playlist only for a fresh, uncancelled, successful load. Otherwise it returns null
	 * with status STALE, NOT_FOUND or ERROR_LOADING, or leaves LOADING when the loader was
	 * cancelled.
	 */
	private Playlist loadPlaylistFile(final String filename,
			final long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader == null) return playlist;

		boolean error = false;
		// Stays LOADING unless a failure replaces it, so only a reported failure or the catch
		// blocks decide the error status.
		PlaylistStatus errorStatus = PlaylistStatus.LOADING;
		try {
			// Taken before load, so the time spent loading does not count toward the playlist's
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(!loader.isCancelled() && !loader.hasFailed()) {
				// Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before now,
				// the age exceeds the limit and the playlist is STALE; a timestamp in the future
				// gives a negative age, which is also STALE.
				long playlistAge = now - loader.timestamp;
				if(maxAgeMillisecs > 0 &&
						(playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					// Returns before the error flag is set, so STALE is the status left for the
					// not-loaded broadcast.
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService learns of the playlist here, before onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
			else if(!loader.isCancelled()) {
				error = true;
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		catch(final FileNotFoundException e) {
			error = true;
			errorStatus = PlaylistStatus.NOT_FOUND;
		}
		catch(final IOException e) {
			e.printStackTrace();
			error = true;
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}

		if(error) {
			setStatus(errorStatus);
		}

		return playlist;
	}

	/**
	 * Validates the input, writes through a loader that wraps the playlist, then broadcasts either
	 * saved or error. Replacing the loader field while status is SAVING keeps onDestroy from
	 * cancelling the write.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		boolean error = false;
		PlaylistStatus errorStatus = PlaylistStatus.SAVING;
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
		}
		catch(final IOException e) {
			e.printStackTrace();
			error = true;
			errorStatus = PlaylistStatus.ERROR_SAVING;
		}

		if(error) {
			setStatus(errorStatus);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
	}

	/**
	 * The field is set first because broadcastError reads it; persisting afterwards updates what
	 * readStatus returns.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PAYLOAD_KEY_STATUS, status);
	}

	private void broadcastPlaylistLoaded(
			final Playlist playlist, final String filename) {
		if(playlist == null) return;

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// currentPlaylist is assigned before sending, so a receiver calling getCurrentPlaylist
		// finds the loaded playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if(playlist == null) return;

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reports the status most recently passed to setStatus, so callers set the status before
	 * calling; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename,
			String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
}
