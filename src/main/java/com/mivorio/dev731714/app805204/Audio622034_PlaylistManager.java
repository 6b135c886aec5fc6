/*
 * Handled by IntentService, LOAD, EXPAND and SAVE requests run one at a time on a worker thread,
 * while CANCEL is also acted on at once in onStartCommand on the main thread. The requests share
 * the static loadedPlaylist: LOAD fills it, EXPAND replaces it with the expanded result, and SAVE
 * writes whatever it holds, so a successful LOAD must come first. Each step goes through setStatus
 * into a volatile field and a private preferences file, which lets the static status helpers
 * answer without a service instance. Results leave as local broadcasts carrying the filename,
 * playlist id or status name.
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

// Loads, expands and saves playlists in the background and reports the result
// through local broadcasts. The EXPAND action can also save the expanded playlist.
public class Audio622034_PlaylistManager extends IntentService {

    public static final String PKG_PREFIX = "com.mivorio.dev731714.app805204.";
    public static final String ACTION_PREFIX = "Audio622034.PlaylistManager.";

    public final static String ACTION_LOAD = PKG_PREFIX + ACTION_PREFIX + "action.LOAD",
            ACTION_SAVE = PKG_PREFIX + ACTION_PREFIX + "action.SAVE",
            ACTION_EXPAND = PKG_PREFIX + ACTION_PREFIX + "action.EXPAND",
            ACTION_CANCEL = PKG_PREFIX + ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_STATUS = PKG_PREFIX + "PlaylistManager.extra.STATUS",
            EXTRA_PLAYLIST_ID = PKG_PREFIX + "PlaylistManager.extra.PLAYLIST_ID",
            EXTRA_FILENAME = PKG_PREFIX + "PlaylistManager.extra.FILENAME",
            EXTRA_MAX_AGE_MILLISECS = PKG_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS",
            EXTRA_FILES_RES_ID = PKG_PREFIX + "PlaylistManager.extra.FILES_RES_ID",
            EXTRA_TITLES_RES_ID = PKG_PREFIX + "PlaylistManager.extra.TITLES_RES_ID",
            EXTRA_DESCRIPTIONS_RES_ID = PKG_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            EXTRA_TRACK_TYPES_RES_ID = PKG_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID",
            EXTRA_SAVE_AFTER_EXPANDING = PKG_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public final static String BROADCAST_PLAYLIST_LOADED =
            PKG_PREFIX + ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED =
                    PKG_PREFIX + ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_SAVED =
                    PKG_PREFIX + ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
            BROADCAST_PLAYLIST_EXPANDED =
                    PKG_PREFIX + ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
            BROADCAST_ERROR =
                    PKG_PREFIX + ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Preferences file that mirrors the latest status under the key STATUS; it is read back
     * through the static helpers below.
     */
    private static final String PREFS_NAME = PKG_PREFIX + "Audio622034.PlaylistManager";

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread; its
     * name is also sent with NOT_LOADED and ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set only from onStartCommand when CANCEL arrives and never reset, so after that every LOAD
     * and EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so cancellation from the main thread can reach the current worker objects;
     * savePlaylist also reuses loader for the save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty; getLoadedPlaylist and setLoadedPlaylist reach it from outside.
     */
    private static Playlist loadedPlaylist;

    public Audio622034_PlaylistManager() {
        super("Audio622034_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit, unlike
     * the one-day default that onHandleIntent uses when the extra is absent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio622034_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when loading finishes uncancelled, without failure and within the
     * age limit. Otherwise it returns null and status says why, except for a cancelled or failed
     * loader, which leaves status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long playlistMaxAgeInMilliseconds) {
        Playlist basePlaylist = null;

        // Stored in the field before loading starts so a CANCEL or onDestroy on the main thread
        // can mark this loader cancelled mid-load.
        Playlist.PlaylistLoader pl = loader = new Playlist.PlaylistLoader();
        if (pl != null) {
            try {
                // The time is taken before the load, so time spent loading is not counted against
                // the age limit.
                long now = System.currentTimeMillis();
                pl.load(this, filename);
                if (!pl.isCancelled() && !pl.hasFailed()) {
                    // First check to see whether the loaded items are fresh or stale.
                    long elapsed = now - pl.timestamp;
                    // A limit of 0 or less turns the check off. Example: with a limit of
                    // 86,400,000 and a timestamp 90,000,000 ms before now, elapsed is 90,000,000,
                    // so the result is STALE; a timestamp later than now gives a negative elapsed
                    // and is STALE too.
                    if (playlistMaxAgeInMilliseconds > 0 && (elapsed < 0 || elapsed > playlistMaxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                        return basePlaylist;
                    }

                    basePlaylist = pl.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService learns of the playlist before onHandleIntent sends the LOADED
                    // broadcast.
                    AudioService.onPlaylistLoaded(basePlaylist);
                }
            } catch (FileNotFoundException e) {
                // The FileNotFoundException catch comes before its parent IOException, so a
                // missing file is reported as NOT_FOUND, without a stack trace, rather than as
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return basePlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN until the first setStatus; setStatus stores the constant's name, which
     * valueOf maps back.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * Like isExpanding, these helpers read the stored preference, so they reflect the last status
     * written rather than a live service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    public static String getActionPrefix() {
        return PKG_PREFIX + ACTION_PREFIX;
    }

    /**
     * commit writes synchronously, so the new status is stored before the worker thread goes on to
     * the broadcast that follows.
     */
    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Keeps the in-memory field, used for broadcasts and onDestroy, in step with the stored
     * preference, used by the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here on the main thread because onHandleIntent would only reach it
            // after the running request finishes.
            if (Audio622034_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which cancels any loader or expander that is still
                // pending or running.
                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still handed to IntentService for queuing; a queued
        // CANCEL does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            String filename, playlistId;
            Playlist basePlaylist, expandedPlaylist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, 86,400,000 ms, when the extra is missing.
                long playlistMaxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    basePlaylist = loadPlaylist(filename, playlistMaxAgeInMilliseconds);
                    // Any of the three cancellation signals turns the result into
                    // CANCELLED_LOADING, even if a playlist was returned.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (basePlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Only a successful load replaces the shared playlist; a failed one
                            // leaves the previous playlist in place.
                            loadedPlaylist = basePlaylist;

                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, basePlaylist.id);

                            localBroadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers whether the file was stale, missing or
                            // unreadable.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                            localBroadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                playlistId = null;
                // Expands whatever LOAD or an earlier EXPAND left in the shared field; if it is
                // empty, the request ends in ERROR_EXPANDING with no filename or id.
                basePlaylist = loadedPlaylist;
                expandedPlaylist = null;
                if (basePlaylist != null) {
                    playlistId = basePlaylist.id;

                    // A missing extra reads as resource id 0, so callers supply all four array
                    // ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set the save is still
                    // attempted, and savePlaylist then reports ERROR_SAVING.
                    boolean saveFilesAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // This runs before the expander exists, so only onStartCommand can have
                    // signalled cancellation at this point.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, basePlaylist.id);
                        return;
                    } else {
                        if (basePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Assigned to the field before expanding so CANCEL or onDestroy
                                // can stop it.
                                expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                                if (expander != null) {
                                    String files[] = res.getStringArray(filesResId);
                                    String titles[] = res.getStringArray(titlesResId);
                                    String descriptions[] = res.getStringArray(descriptionsResId);
                                    String trackTypes[] = res.getStringArray(trackTypesResId);

                                    // The list's author, description, image and link carry over to the expanded playlist.
                                    expander.author = basePlaylist.author;
                                    expander.description = basePlaylist.description;
                                    expander.imageUrl = basePlaylist.imageUrl;
                                    expander.link = basePlaylist.link;

                                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Cancellation during expansion wins over any result expand returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService receives the base playlist, while the shared field
                            // below switches to the expanded one.
                            AudioService.onPlaylistExpanded(basePlaylist);

                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Later SAVE and EXPAND requests now work on the expanded playlist.
                            loadedPlaylist = expandedPlaylist;

                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            localBroadcastManager.sendBroadcast(expandedIntent);

                            // Saving happens after the EXPANDED broadcast, so receivers get
                            // EXPANDED before SAVED or ERROR.
                            if (saveFilesAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendErrorBroadcast(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                basePlaylist = loadedPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing is loaded, or the filename is null or empty, savePlaylist ends in
                // ERROR_SAVING.
                savePlaylist(basePlaylist, filename);
            } else if (Audio622034_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Reports one outcome per call: SAVED with the filename, or ERROR_SAVING for a null playlist,
     * a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist; onDestroy leaves it alone
            // while status is SAVING.
            Playlist.PlaylistLoader pl = loader = new Playlist.PlaylistLoader(playlist);
            if (pl != null) {
                try {
                    pl.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                    // Returning here skips the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so teardown does not interrupt a save,
        // but loading work is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(saved);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent err = new Intent();
        err.setAction(BROADCAST_ERROR);
        err.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets one ERROR action cover cancelled and failed loading, expanding and
        // saving; filename and id are added only when known.
        err.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            err.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            err.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(err);
    }
}
