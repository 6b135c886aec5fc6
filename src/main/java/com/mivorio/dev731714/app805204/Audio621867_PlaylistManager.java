/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a field and
 * in private SharedPreferences, so the static isLoading, isBusy and isExpanding checks can read it
 * from any component, and it outlives a restarted service. The static currentPlaylist links the
 * requests: a load or an expand replaces it, and expand and save work on whatever it holds. Cancel
 * requests are caught in onStartCommand on the calling thread, so they can flag the loader or
 * expander while a queued request is still running.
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

public class Audio621867_PlaylistManager extends IntentService {
	
	/**
	 * Name of the SharedPreferences file that holds the persisted status under the key "STATUS".
	 */
	private static final String PLAYLIST_MGR_PREFS = "com.mivorio.dev731714.app805204.Audio621867.PlaylistManager";
	
	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app805204.Audio621867.PlaylistManager.";
	}
	private static final String ACTION_PREFIX = getActionPrefix();
	/**
	 * Each action is the full prefix plus a suffix; for example, ACTION_LOAD is the prefix
	 * followed by "action.LOAD".
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	// extras leave out the "Audio621867" part of the prefix
	private static final String EXTRA_PREFIX = ACTION_PREFIX.replace(".Audio621867.", ".");

	/**
	 * With the shortened prefix, this key is
	 * "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME".
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * The four RES_ID extras carry the string-array resource ids that an expand request reads, and
	 * all four must be set, because the default 0 is not a valid resource.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Broadcast actions keep the full prefix, unlike the extras.
	 */
	private static final String INTENT_PREFIX = getActionPrefix();
	
	private static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";
	
	// get intent to load a playlist
	static Intent createLoadIntent(Context context, final String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio621867_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero makes the maxAgeMillis > 0 test in loadPlaylist false, so the loader's timestamp is
		// never compared.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always load afresh
		return intent;
	}
	
	/**
	 * These are volatile because onStartCommand and onDestroy read and cancel them on the main
	 * thread while onHandleIntent drives them on the worker thread; once set, cancelled is never
	 * cleared in this instance.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled;	

	
	/**
	 * Returns the loaded playlist, or null with the reason in status: STALE, NOT_FOUND or
	 * ERROR_LOADING. If the loader ends cancelled or failed without throwing, nothing is set here
	 * and the caller's LOADING status stays.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// The loader goes in the field, not a local, so a cancel arriving on the main thread can
		// reach it.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the loaded data. With the default limit of 86,400,000 ms, a timestamp
					// two days old gives 172,800,000 and is STALE; a negative age, from a
					// timestamp later than now, is stale too.
					long spentTime = now - loader.timestamp;
					if(maxAgeMillis > 0 && (spentTime < 0 || spentTime > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						final Playlist playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					}
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Returns UNKNOWN when the key was never written. The stored text must be a PlaylistStatus
	 * constant name, which is how saveStatus writes it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences playlistPrefs = context.getSharedPreferences(PLAYLIST_MGR_PREFS, MODE_PRIVATE);
		if(playlistPrefs != null){
			String key = "STATUS";
			if(playlistPrefs.contains(key)){
				status = PlaylistStatus.valueOf(playlistPrefs.getString(key, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	// the playlist being processed
	private static Playlist currentPlaylist = null;
	
	/**
	 * Lets other components replace the playlist that later expand and save requests work on.
	 */
	static void setCurrentPlaylist(final Playlist playlist)
	{
		Audio621867_PlaylistManager.currentPlaylist = playlist;
	}
	


	/**
	 * Saves only with a non-null playlist and a non-empty filename; every other case, an
	 * IOException included, ends in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if(playlist != null && filename != null && !"".equals(filename)){
			setStatus(PlaylistStatus.SAVING);
			// The wrapping loader goes into the shared field, and onDestroy leaves it alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(!saved){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Counts EXPANDING as loading too, whereas isBusy counts SAVING and EXPANDING but not LOADING.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusy(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio621867_PlaylistManager() {
		super("Audio621867_PlaylistManager");
		// status should persist. It should not be reset as the Service can be killed
		// and then restarted and the status can get messed up
	}

	/**
	 * In-memory copy of the last status. broadcastError and the not-loaded broadcast read its
	 * name, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Updates the field and persists the value; commit writes synchronously, so a readStatus
	 * straight after sees it.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		saveStatus("STATUS", status);
}

	private LocalBroadcastManager broadcastManager;

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	private void saveStatus(String key, PlaylistStatus status){
		final SharedPreferences playlistPrefs = getSharedPreferences(PLAYLIST_MGR_PREFS, MODE_PRIVATE);
		if(playlistPrefs != null){
			final SharedPreferences.Editor editor = playlistPrefs.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

private void broadcastError(String filename, String playlistId) {
	final Intent intent = new Intent();
	intent.setAction(BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_STATUS, status.name());
	if(filename != null)
		intent.putExtra(EXTRA_FILENAME, filename);
	if(playlistId != null)
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	broadcastManager.sendBroadcast(intent);
}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any request is handled, since every broadcast path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// When the service is destroyed, a save in progress is not flagged cancelled, while load
		// and expand work is.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null) {
				if(loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;

		final String action = intent.getAction();
		
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, the age limit is 1000*60*60*24 = 86,400,000 ms.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
			if(filename == null || "".equals(filename)){
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel flag on the service, loader or expander turns the result into
				// CANCELLED_LOADING, even when a playlist was loaded.
				if(!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())){
					if(playlist != null)
					{
						if(playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared currentPlaylist that later
							// expand and save requests use.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		}
		else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expands whatever the last load, expand or setCurrentPlaylist left; if that is null,
			// the status becomes ERROR_EXPANDING.
			final Playlist playlistToExpand = currentPlaylist;
			if(playlistToExpand != null){
				final String playlistId = playlistToExpand.id;
				Playlist playlist = null;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else {
					if(playlistToExpand != null) {
						Resources res = getResources();
						if(res != null){
							// The expander starts from the current playlist's id and title and
							// copies its author, description, image URL and link before the
							// resource arrays are added.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.author = playlistToExpand.author;
								expander.description = playlistToExpand.description;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.link = playlistToExpand.link;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				// Cancellation is checked before the result, so a cancelled expander is reported
				// as CANCELLED_EXPANDING even if a playlist was built.
				if(expander != null && expander.isCancelled()){
					// means it was cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else {
					if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist that was expanded, while
						// currentPlaylist and the broadcast switch to the newly built one.
						AudioService.onPlaylistExpanded(playlistToExpand);
						if(playlist != null){
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on this same worker thread, so SAVED or ERROR_SAVING
						// follows EXPANDED.
						if(saveAfterExpanding)
							savePlaylist(playlist, filename);
					}
					// expanding produced no playlist, notify the listeners
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else {
				// no playlist to expand, notify the listeners
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if(ACTION_SAVE.equals(action)) {
			// Saves whatever currentPlaylist holds; a null playlist ends in ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		}
		else if(ACTION_CANCEL.equals(action)) {
			
		}

	}

	/**
	 * Runs on the main thread before the request is queued, which lets a cancel reach a load or
	 * expand already running in onHandleIntent. The cancel intent still goes on to super and is
	 * queued, and it does nothing further in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null){
			final String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	

}
