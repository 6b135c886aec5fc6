/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast that carries a filename and/or playlist id. Each
 * step records a PlaylistStatus both in the volatile field and in private SharedPreferences, so
 * the static readStatus/isLoading/isSaving helpers can check progress without a service instance.
 * A successful load or expand replaces the static currentPlaylist, which a later EXPAND or SAVE
 * works on. A CANCEL intent is acted on in onStartCommand, on the main thread, by flagging the
 * running loader or expander; the worker thread then sees the flag and reports the cancellation.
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

public class Audio621900_PlaylistManager extends IntentService {
	/**
	 * Name of the preferences file that holds only the "STATUS" key, shared by every caller of
	 * readStatus.
	 */
	private static final String PREFS = "com.mivorio.dev731714.app805204.Audio621900.PlaylistManager";
	public static String getActionPrefix() { return "com.mivorio.dev731714.app805204.Audio621900.PlaylistManager."; }

	private LocalBroadcastManager localBroadcaster;
	
	/**
	 * The next four fields are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives a single service run; it is replaced only after a successful LOAD or
	 * EXPAND, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

    /**
     * EXPANDING counts as both loading and saving, so either check reports busy while an expand
     * runs.
     */
    static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

    static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}

    /**
     * Returns UNKNOWN when no status has been stored yet; the stored string is always an enum
     * name() written by putStatusPref, so valueOf gets a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
		SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS"))
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public Audio621900_PlaylistManager() {
		super("Audio621900_PlaylistManager");
	}

    /**
     * Intents that lack the max-age extra fall back to the 24-hour default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio621900_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the age check
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Must be set before onHandleIntent runs, since every branch ends in a broadcast.
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so the file write can finish; an active
		// expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // Default 24 hours
				Playlist playlist = null;
				// A null or empty filename is rejected before any file access and reported as
				// ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can arrive through the flag or through the loader or expander
					// state, so all three are checked.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so receivers calling getCurrentPlaylist
								// already see the new playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", filename);
								loadedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								localBroadcaster.sendBroadcast(loadedIntent);
								
							}
						}
						else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", filename);
							localBroadcaster.sendBroadcast(notLoadedIntent);
						}
					}
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// A local snapshot, so a concurrent setCurrentPlaylist cannot swap the playlist
				// partway through the expand.
				final Playlist p = currentPlaylist;
				if (p != null) {
					playlistId = p.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String instancePlaylistFilename = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
					// Saving needs the save flag and a non-empty filename; a null filename passes
					// this test but savePlaylist then rejects it with ERROR_SAVING.
					final boolean shouldSave = !"".equals(instancePlaylistFilename) && intent.getBooleanExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else {
						final Resources res = getResources();
						if (p != null && res != null) {
							// Kept in the field so a CANCEL arriving on the main thread can reach
							// it; the metadata is copied from the snapshot so the expanded
							// playlist keeps it.
							expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descs = res.getStringArray(descsResId);
								final String[] types = res.getStringArray(typesResId);
								expander.author = p.author;
								expander.description = p.description;
								expander.imageUrl = p.imageUrl;
								expander.link = p.link;
								// The four resource arrays are passed as parallel lists of files,
								// titles, descriptions and track types.
								playlist = expander.expand(files, titles, descs, types).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(p);
							if (playlist != null) {
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
								currentPlaylist = playlist;

								expandedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								localBroadcaster.sendBroadcast(expandedIntent);
							}

							// Runs after the EXPANDED broadcast, so the status moves on to SAVING
							// and then SAVED or ERROR_SAVING.
							if (shouldSave) {
								savePlaylist(playlist, instancePlaylistFilename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// Without a current playlist there is nothing to expand, so the error
					// broadcast carries no filename or id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String instancePlaylistFilename = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(currentPlaylist, instancePlaylistFilename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Store the newest status
		status = newStatus;
		
		// Also store in a place that all instances can access
		putStatusPref("STATUS", newStatus);
	}

	/**
	 * Success needs a non-null playlist, a non-empty filename and a save that throws no
	 * IOException; any other case sends ERROR_SAVING with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Stored in the field as well; onDestroy leaves it running because the status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;

			try {
				loader.save(this, filename);
				success = true; 
				setStatus(PlaylistStatus.SAVED);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (success) {
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(saved);
		
	}

	/**
	 * The current status travels as an extra so receivers can tell which failure happened; the
	 * filename and id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			notLoadedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			notLoadedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcaster.sendBroadcast(notLoadedIntent);
	}
	
	private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(key, value.name());
				// commit writes synchronously, so a readStatus right after setStatus returns sees
				// the new value.
				e.commit();
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onHandleIntent handles queued intents one at a time, so a CANCEL waiting in that queue
		// would reach the running job too late; here it flags the job at once, and the call to
		// super still queues the intent, which onHandleIntent then ignores.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();

			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
				
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before loading, so the time spent reading the file does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With the 24-hour default of 86,400,000 ms, a file stamped 25 hours ago gives
					// an age of 90,000,000 ms and becomes STALE; a timestamp in the future gives a
					// negative age and is also stale; a limit of 0 accepts any age.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so it must be caught first to get
				// NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
}
