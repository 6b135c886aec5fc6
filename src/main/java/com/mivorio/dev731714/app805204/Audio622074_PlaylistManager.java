/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the step by the intent action in onHandleIntent. Each step records a PlaylistStatus
 * both in a field and in private SharedPreferences, so the static isLoading, isSaving and
 * isExpanding queries read the stored value without touching the service instance. The static
 * currentPlaylist holds the last loaded or expanded playlist, and later expand and save requests
 * read it, so a load or setCurrentPlaylist has to come first. Results go out as local broadcasts
 * carrying the filename, playlist id or status name. A cancel request is acted on in
 * onStartCommand on the main thread, so it can flag a loader or expander that is already running.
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

public class Audio622074_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name here is this prefix plus a suffix, so receivers can build
	 * their filters from getActionPrefix().
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app805204.Audio622074.PlaylistManager.";
	
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Static so it outlives the service instance, which stops once its queue drains; load and
	 * expand write it, and expand, save and the static accessors read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	volatile private boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel work that is running on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name so receivers learn which outcome occurred.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio622074_PlaylistManager() {
		super("Audio622074_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the staleness check in loadPlaylist, unlike the 24-hour default used
	 * when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622074_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and passed the age
	 * check. Otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, and a
	 * cancelled load leaves the caller's LOADING status for onHandleIntent to check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		loader = new Playlist.PlaylistLoader();
		if (null == loader) {
			return null;
		}

		Playlist playlist = null;
		
		try {
		    // Taken before loading, so age is measured from the start of this request.
		    long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
			    long age = now - loader.timestamp;
			    // Example: with max age 86,400,000 ms and a timestamp 90,000,000 ms before now,
			    // age exceeds the limit and the result is STALE. A timestamp later than now gives
			    // a negative age, which also counts as stale. A max age of 0 or less skips the
			    // check.
			    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
			    	setStatus(PlaylistStatus.STALE);
			        return null;
			    }
			    
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores currentPlaylist and sends
				// PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the same preference file and key that putStatus writes, and gives UNKNOWN when nothing
	 * has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev731714.app805204.Audio622074.PlaylistManager", Context.MODE_PRIVATE);
		if (null != preferences && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saving needs a playlist and a non-empty filename, otherwise ERROR_SAVING is broadcast. The
	 * new loader replaces the field, and its SAVING status keeps onDestroy from cancelling it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || null == filename || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Field and preferences are updated together. commit() writes synchronously, so a readStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev731714.app805204.Audio622074.PlaylistManager", Context.MODE_PRIVATE);
		if (null != preferences) {
			SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so setStatus has to run before this. The filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistID) {
			intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(intent);		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Has to be set before any broadcast; onHandleIntent always runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader in the SAVING state is left to finish its write; any other running or pending
		// loader is flagged as cancelled.
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	// Cancel loading if not saving
		}
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
			// When the extra is absent the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
			// day.
			final long maxAge = intent.getLongExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
			if (null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked even when a playlist came back, so a cancel that arrived during loading
			// reports CANCELLED_LOADING instead of PLAYLIST_LOADED.
			if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (null != playlist) {	// not null means playlist is fresh
		        if (null != playlist) {
					final Intent responseIntent = new Intent();
					responseIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is stored before the broadcast, so receivers that call
					// getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					responseIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", filename);
					responseIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(responseIntent);
		        }
		        return;
			} else {
				final Intent responseIntent = new Intent();
				responseIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// A null result still carries the status, such as STALE or NOT_FOUND, so receivers
				// can tell the cases apart.
				responseIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS", status.name());
				responseIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(responseIntent);
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// The pre-expansion playlist is kept in source for AudioService, while currentPlaylist
			// is later replaced by the expanded result.
			final Playlist source = currentPlaylist;
			Playlist playlist = source;
			String playlistID = null;
			if (null != playlist) {
				playlistID = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			final int filesResID = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesResID = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descsResID = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesResID = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			final String filename = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
			// A save happens only when SAVE_AFTER_EXPANDING is true and the filename is not empty.
			final boolean saveWhenExpanded = (!"".equals(filename)
					&& intent.getBooleanExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			// The cancel flag is checked before the resource arrays are read and expansion starts.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				playlist = null;
				return;
			} else if ((null == playlist)) {
				playlist = null;
			} else {
				final Resources resources = getResources();
				if (null != resources){
					// The expander takes id, title, author, description, image URL and link from
					// the source and builds a new playlist from the four parallel string arrays.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (null != expander) {
						final String[] files = resources.getStringArray(filesResID);
						final String[] titles = resources.getStringArray(titlesResID);
						final String[] descriptions = resources.getStringArray(descsResID);
						final String[] trackTypes = resources.getStringArray(trackTypesResID);
						expander.author = playlist.author;
						expander.description = playlist.description;
						expander.imageUrl = playlist.imageUrl;
						expander.link = playlist.link;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
			}

			// Checked after expand() returns, so a cancel during expansion reports
			// CANCELLED_EXPANDING and no result is broadcast.
			if (null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			if (null != playlist) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(source);
		        if (null != playlist) {
					final Intent responseIntent = new Intent();
					responseIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					responseIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(responseIntent);
		        }
		        
				// The save runs after the expanded broadcast, moving the status from EXPANDED
				// through SAVING to SAVED or ERROR_SAVING.
				if (saveWhenExpanded) {
					savePlaylist(playlist, filename);
		        }
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
		        return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// If no playlist is current or the filename is missing, savePlaylist ends in
			// ERROR_SAVING with an error broadcast.
			savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME"));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy, so a cancel reaches the work in
		// progress. The intent is still queued by super and handled later as a no-op.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != loader) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels anything still pending.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
