/*
 * Background service that loads, expands and saves playlists one request at a time on the
 * IntentService worker thread, and reports each outcome as a local broadcast. Every step goes
 * through setStatus, which keeps the status both in a volatile field and in SharedPreferences, so
 * the static getStatus, isLoading and isSaving helpers can answer without a service instance. The
 * static currentPlaylist is shared across instances. A successful load or expand replaces it, and
 * EXPAND and SAVE work on it, so a load, an expand or setCurrentPlaylist must come first. CANCEL
 * is handled in onStartCommand on the main thread, so it can stop work already running in
 * onHandleIntent.
 */
package com.mivorio.dev731714.app805204;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev731714.app805204.Playlist.PlaylistExpander;
import com.mivorio.dev731714.app805204.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621875_PlaylistManager extends IntentService {

    public static final String PREFERENCES_NAME = "com.mivorio.dev731714.app805204.Audio621875.PlaylistManager";

    // Actions
    public static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621875.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio621875.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621875.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio621875.PlaylistManager.action.SAVE";

    // Broadcast Intent Keys
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio621875.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio621875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio621875.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio621875.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.Audio621875.PlaylistManager.broadcast.ERROR";

    // Extra Intent Field Keys
    public static final String EXTRA_STATUS="com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME ="com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID="com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID="com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID="com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID="com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID="com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS="com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * This is 86,400,000 ms, and the product fits in an int before it widens to long. It is used
     * when a LOAD intent carries no max-age extra.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24;   // 24 hours

    /**
     * Last status passed to setStatus. broadcastError and the not-loaded broadcast send its name
     * as the reason, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it survives between service instances, since an IntentService stops itself once
     * its queue is empty.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent. The LOAD path checks it after loading and the EXPAND path
     * checks it before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread. Each new load or save replaces the loader, so a cancel reaches only
     * the latest one.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, so this intent never yields
     * STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio621875_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // 0 disables the age check.
        return intent;
    }

    public Audio621875_PlaylistManager() {
        super("Audio621875_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, unlike onHandleIntent, so a cancel
        // reaches the loader and expander of the job in progress. The CANCEL intent is still
        // passed to super and queued, where onHandleIntent does nothing with it.
        if (intent!=null && Audio621875_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            // cancel loading/expanding/saving
            cancelled = true;
            if (playlistLoader!=null)
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander!=null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the extra is absent. A value of 0 or less disables
                // the age check.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);

                Playlist playlist = null;
                // A null or empty filename stops here with ERROR_LOADING. A null filename is left
                // out of the error broadcast.
                if (filename!=null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation wins over any result. Even a playlist already loaded is neither
                // broadcast nor made current, though loadPlaylist may already have passed it to
                // AudioService.onPlaylistLoaded.
                if (cancelled || (playlistLoader!=null && playlistLoader.isCancelled()) || (playlistExpander!=null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist!=null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // Here status still holds what loadPlaylist set, such as STALE or NOT_FOUND,
                    // and that value is sent as the reason. If the loader failed without throwing,
                    // it is ERROR_LOADING.
                    broadcastPlaylistNotLoaded(status, filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static playlist, so a concurrent setCurrentPlaylist cannot
                // change it during the expansion.
                final Playlist pl = currentPlaylist;
                String plId = null;
                if (pl!=null) {
                    plId = pl.id;
                    // Resource-id extras that are missing default to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this check. If the flag is set, savePlaylist
                    // then rejects the null filename and reports ERROR_SAVING after the expanded
                    // broadcast.
                    if (!"".equals(filename))
                        saveAfterExpanding=intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    Playlist newPl = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl!=null) {
                        Resources res = getResources();
                        if (res!=null) {
                            // The expander takes the id, title, author, description, image URL and
                            // link of the current playlist. It builds a new playlist from the four
                            // string-array resources named in the intent.
                            playlistExpander = new PlaylistExpander(pl.id,pl.title);
                            if (playlistExpander!=null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.author = pl.author;
                                playlistExpander.description = pl.description;
                                playlistExpander.imageUrl = pl.imageUrl;
                                playlistExpander.link = pl.link;
                                newPl = playlistExpander.expand(files,titles,descriptions,trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if newPl was built.
                    if (playlistExpander!=null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    } else if (newPl!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, and the
                        // broadcast below makes newPl current.
                        AudioService.onPlaylistExpanded(pl);
                        broadcastPlaylistExpanded(newPl);
                        // Saving sets SAVING and then SAVED or ERROR_SAVING, so afterwards the
                        // stored status no longer reads EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(newPl, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist. A null playlist, or a null or empty filename,
                // ends in ERROR_SAVING.
                final Playlist pl = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(pl, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand();
            }

		}
	}

	private void savePlaylist(Playlist pl, String filename) {
		// Only a completed save returns early. A null playlist, a null or empty filename, or an
		// IOException all fall through to ERROR_SAVING and an error broadcast.
		if (pl!=null && filename!=null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so a CANCEL can reach it. onDestroy leaves it running while
            // status is SAVING.
            playlistLoader = new PlaylistLoader(pl);
            if (playlistLoader==null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The reason sent is the current status, so callers set the failure status first. The filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        if (filename!=null)
            intent.putExtra(EXTRA_FILENAME,filename);
        if (playlistId!=null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so getStatus reads the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatusPref("STATUS",status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor!=null) {
				editor.putString(key,status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads the persisted value rather than the field, so it works without a running service. It
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
		if (prefs!=null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

    // Prefix shared by this service's actions and broadcasts.
    public static String getPrefix() {
        return "com.mivorio.dev731714.app805204.Audio621875.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion
     * isExpanding, isLoading and isSaving are all true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * This is the playlist that EXPAND and SAVE act on, and the load and expand broadcasts also
     * replace it.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private void broadcastPlaylistExpanded(Playlist pl) {
        if (pl!=null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before sending, so a receiver that calls getCurrentPlaylist gets the
            // expanded playlist.
            currentPlaylist = pl;
            intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoaded(Playlist pl, String filename) {
        if (pl!=null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expansion, it is set before sending so receivers can fetch it with
            // getCurrentPlaylist.
            currentPlaylist = pl;
            intent.putExtra(EXTRA_FILENAME,filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status parameter hides the field of the same name, and only its name goes into the
     * broadcast.
     */
    private void broadcastPlaylistNotLoaded(PlaylistStatus status, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        intent.putExtra(EXTRA_FILENAME,filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left to finish. Any other running or pending
        // loader, and any running or pending expander, is cancelled before the service goes away.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader !=null &&
                (playlistLoader.isRunning() || playlistLoader.isPending()))
                playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander!=null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * The result is set only on the FRESH path, and every other outcome returns null with the
     * reason in status. The age is ts, taken before loading, minus the loader's timestamp. With
     * the default limit of 86,400,000 ms, a file stamped 90,000,000 ms earlier gives STALE, and
     * one stamped 3,600,000 ms earlier gives FRESH. A timestamp later than ts gives a negative
     * age, which is also STALE unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader!=null) {
            try {
                long ts = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = ts - playlistLoader.timestamp;
                    if (maxAgeMillisecs <= 0 || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass, so a missing file becomes
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

}
