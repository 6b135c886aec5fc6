/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Every step goes through setStatus, which keeps the status
 * both in a field and in private shared preferences, so the static helpers can read it from any
 * component. A loaded or expanded playlist is kept in a static field, so a LOAD must come before
 * an EXPAND or a SAVE, which work on whatever that field holds. CANCEL is caught in onStartCommand
 * on the main thread and flags the running loader or expander instead of waiting its turn in the
 * queue.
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

public class Audio622054_PlaylistManager extends IntentService {

    private static final String STATUS = "STATUS";
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * broadcasts copy its name, so it must be set before any broadcast goes out.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives each service instance; LOAD and EXPAND replace it, and SAVE
     * and EXPAND read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Set by a CANCEL in onStartCommand and checked by the worker between steps; nothing clears
     * it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Volatile since the loader and expander are created on the worker but cancelled from the main
     * thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio622054_PlaylistManager() {
        super(Audio622054_PlaylistManager.class.getSimpleName());
    }

    /**
     * Sets a maximum age of 0, which turns off the staleness check in loadPlaylist; without this
     * extra the handler would assume one day (86400000 ms).
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.action.LOAD", null, context, Audio622054_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns the playlist only when the read succeeds, was not cancelled and is fresh enough.
     * Every other path returns null after recording the reason in the status, except a cancel,
     * which leaves the status at LOADING for onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader playlistLoader = this.playlistStore;
        Playlist result = null;
        if (playlistLoader != null) {

            try {
                // Taken before load, so the age is measured from when the request started, not
                // from when the read finished.
                long timeNow = System.currentTimeMillis();

                playlistStore.load(this, fileName);

                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    if (playlistStore.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }

                // Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms old, the age
                // exceeds the limit and STALE is recorded; a timestamp in the future gives a
                // negative age and also counts as stale.
                long playlistAge = timeNow - playlistStore.timestamp;

                if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }

                result = playlistStore.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the playlist before onHandleIntent sends the
                // PLAYLIST_LOADED broadcast.
                AudioService.onPlaylistLoaded(result);

            } catch (FileNotFoundException e) {
                // Caught ahead of the general IOException, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns the last status written by any instance through setStatus, or UNKNOWN when nothing
     * is stored yet; a stored name that is not a PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests act on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio622054_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

	/**
	 * A null playlist or a null or empty file name records ERROR_SAVING and broadcasts an error
	 * without writing anything. Otherwise the status goes to SAVING, then to SAVED with a
	 * PLAYLIST_SAVED broadcast, or to ERROR_SAVING with an error broadcast if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
		
		// The saving loader becomes the object that onDestroy and CANCEL look at; onDestroy leaves
		// it running while the status is SAVING.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null)
            return;

		try {
            playlistStore.save(this, fileName);
        } catch (IOException e) {
			e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVED);

        broadcastPlaylistSaved(fileName);
    }

	/**
	 * The field and the stored copy are updated together, so this instance's broadcasts and
	 * readStatus in other components agree.
	 */
	private void setStatus(PlaylistStatus newValue) {
		status = newValue;
		putStatus(STATUS, newValue);
	}

    private void broadcastPlaylistSaved(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.broadcast.PLAYLIST_SAVED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void putStatus(String prefsKey, PlaylistStatus newValue) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsKey, newValue.name());
                // commit writes synchronously, so a readStatus right after setStatus already sees
                // the new value.
                editor.commit();
            }
        }
    }

	/**
	 * The extras carry the current status name plus whichever of file name and playlist id are
	 * non-null; callers set the failing status first so the receiver sees the reason.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null)
	        errorIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);

        if (playlistId != null)
		    errorIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(errorIntent);
	}

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the stored status, so they report the latest recorded step, which may
     * belong to a request that is no longer running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, and onHandleIntent only runs after onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // On teardown, a load or expansion that is still pending or running is marked cancelled,
        // but the loader is left alone while the status is SAVING so a write in progress can
        // finish.
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to one day (86400000 ms); 0 or less disables the age
                // check.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

				// This local shadows the static field, which is only replaced further down once a
				// playlist has actually been loaded.
				Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);

                // Cancellation is checked before the null result, so a cancelled load is reported
                // as CANCELLED_LOADING with an error broadcast instead of PLAYLIST_NOT_LOADED.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // The broadcast carries the status set in loadPlaylist, such as NOT_FOUND, STALE
                // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                if (loadedPlaylist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }

				if (loadedPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio622054_PlaylistManager.loadedPlaylist = loadedPlaylist;
                    loadedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
				}
            } else if ("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.action.EXPAND".equals(action)) {
                // Works on the static playlist from an earlier LOAD or EXPAND; without one it
                // fails with ERROR_EXPANDING and an error broadcast carrying neither file name nor
                // id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist loadedPlaylist = Audio622054_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so error broadcasts after expansion still name the playlist that was asked
                // for.
                String oldPlaylistId = loadedPlaylist.id;

				// All four resource ids must be supplied: the default 0 is not a valid resource
				// id, and getStringArray throws for it.
				int filesResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
                // Saving needs the flag and a non-empty name; a null name with the flag set still
                // reaches savePlaylist, which then records ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist newPlaylist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the old playlist's id and title and copies its
                        // author, image, description and link, so only the track arrays come from
                        // resources.
                        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (playlistExpander != null) {
                            String[] aFiles = res.getStringArray(filesResId);
                            String[] aTitles = res.getStringArray(titlesResId);
                            String[] aDescriptions = res.getStringArray(descriptionsResId);
                            String[] aTrackTypes = res.getStringArray(trackTypesResId);
                            playlistExpander.author = loadedPlaylist.author;
                            playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                            playlistExpander.description = loadedPlaylist.description;
                            playlistExpander.link = loadedPlaylist.link;
                            newPlaylist = playlistExpander.expand(aFiles, aTitles, aDescriptions, aTrackTypes).build();
                        }
                    }
                }

                // A CANCEL that arrives during expand() is only seen here, afterwards, and the
                // built result is dropped.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                // On success the status becomes EXPANDED, AudioService is told, and the static
                // playlist is replaced and its id broadcast before the optional save. A SAVE
                // queued afterwards therefore writes the expanded list.
                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(loadedPlaylist);

                    if (newPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio622054_PlaylistManager.loadedPlaylist = newPlaylist;
                        expandedIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
			}
			else if ("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.action.SAVE".equals(action)) {
                // Writes the static playlist as it stands, so with no earlier LOAD or EXPAND this
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");

				Playlist playlistToSave = loadedPlaylist;
                savePlaylist(playlistToSave, fileName);
			}
            // CANCEL is handled in onStartCommand
            else "com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.action.CANCEL".equals(action);
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.Audio622054.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (playlistStore != null)
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // Stopping leads to onDestroy, which again cancels anything still pending or
                // running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
