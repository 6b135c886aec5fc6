/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. The current playlist lives in the static
 * loadedPlaylist, so it outlives any one service instance: a load stores it, an expand reads it
 * and replaces it only on success, and a save writes it to a file. Every status change goes
 * through setStatus, which keeps it in a volatile field and also persists it to shared
 * preferences, so readStatus and the is* helpers can query it from other components. A CANCEL
 * intent is acted on in onStartCommand on the main thread, while the worker may still be busy. It
 * sets the cancelled flag and cancels the current loader and expander.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio621886_PlaylistManager extends IntentService {

    /**
     * Actions accepted by onHandleIntent; CANCEL reaches it too but does its work in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.action.SAVE";

    private static final String EXTRA_ACTION_PREFIX = "com.mivorio.dev731714.app805204.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_ACTION_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ACTION_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_ACTION_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_ACTION_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ACTION_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ACTION_PREFIX + "TRACK_TYPES_RES_ID";

    private static final String BROADCAST_ACTION_PREFIX = "com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.broadcast.";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with this process's
     * LocalBroadcastManager get them; ERROR carries EXTRA_STATUS plus a filename and/or playlist
     * id when known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String EXTRA_STATUS = EXTRA_ACTION_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_ACTION_PREFIX + "PLAYLIST_ID";

    /**
     * setStatus stores the status name under STATUS_KEY in this preferences file, and readStatus
     * reads it back.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.mivorio.dev731714.app805204.Audio621886.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Boolean EXPAND extra; when true and EXTRA_FILENAME is not empty, the expanded playlist is
     * saved after the EXPANDED broadcast.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ACTION_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Written on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Last status set; broadcasts copy its name into EXTRA_STATUS, so set it before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * The worker thread creates these for each expand, load or save, and the main thread reads
     * them in onStartCommand and onDestroy to cancel work in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static, so it stays set when the service stops and is recreated; the static accessors let
     * other classes read or replace it.
     */
    private static Playlist loadedPlaylist;

    public Audio621886_PlaylistManager() {
        super("Audio621886_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, so none may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the one savePlaylist made for writing, so it is left alone
        // and the save can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when maxAgeMillis > 0.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        final Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio621886_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return serviceIntent;
    }

    /**
     * Matches the start of each ACTION_* constant, e.g. prefix + "action.LOAD" equals ACTION_LOAD.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app805204.Audio621886.PlaylistManager.";
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
                // intents from createLoadIntent always carry 0 instead.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that was read in
                    // full is still thrown away once CANCEL has arrived; CANCELLED_LOADING
                    // replaces the ERROR_LOADING that loadPlaylist set.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so a receiver calling getLoadedPlaylist sees the
                        // new playlist.
                        loadedPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        // loadPlaylist returned null and has already set STALE, NOT_FOUND or
                        // ERROR_LOADING, which is passed on as EXTRA_STATUS.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Get 'loaded playlist' but don't unload it until success
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Each id must name a string array resource; 0, the default, names none, and
                    // Resources.getStringArray then throws a NotFoundException that nothing here
                    // catches.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveFile = !"".equals(saveFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before the long-running expand so that
                            // onStartCommand or onDestroy can cancel it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Reads the volatile field once, so the metadata copy and expand
                                // use one expander.
                                final Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.author = playlist.author;
                                currentExpander.description = playlist.description;
                                currentExpander.imageUrl = playlist.imageUrl;
                                currentExpander.link = playlist.link;
                                // Builds a new playlist from the four parallel arrays and carries
                                // over the old playlist's author, description, image URL and link.
                                newPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expand wins over a playlist that was already
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // The save runs after the EXPANDED broadcast, and moves status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveFile) {
                            savePlaylist(newPlaylist, saveFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No playlist has been loaded, so the error carries no filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null loadedPlaylist or an empty filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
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

    /**
     * Puts a new loader in the field so that a cancel can reach it, then returns a playlist only
     * when loading neither failed nor was cancelled and the file is fresh enough; otherwise it
     * returns null, and the status says why.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so the time spent reading does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, playlistFileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // a cancel is reported by the caller, which replaces this status
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    long age = now - loader.timestamp;
                    // Example: maxAgeMillis 86,400,000 with a timestamp 90,000,000 ms before now
                    // gives age > max, so the result is STALE and null; a timestamp later than now
                    // makes age negative and also counts as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // stale file
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for fresh loads, not for stale or failed
                        // ones.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file gets its
                // own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Wraps the playlist in a loader stored in the field and writes it. Success gives SAVED and a
     * SAVED broadcast. A null playlist, a null or empty filename, or an IOException falls through
     * to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error reporting below.
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            // Returns UNKNOWN when no status was ever written; valueOf throws
            // IllegalArgumentException if the stored text is not a PlaylistStatus name.
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows it is sent.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * Includes only the identifiers that are non-null; the status comes from the field, so callers
     * set it first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio621886_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving here, just as it counts as loading in isLoading below.
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
}
