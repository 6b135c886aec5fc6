/*
 * Loads, expands and saves a playlist on the IntentService worker thread, choosing the work by the
 * action of each incoming intent. Each step records a PlaylistStatus both in the volatile field
 * and in private shared preferences through setStatus, so the static query helpers can report
 * progress to other components through any ContextWrapper. Results go out as local broadcasts that
 * carry the filename, the playlist id or the status name. The loaded or expanded playlist is kept
 * in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or a setCurrentPlaylist
 * call must come first. CANCEL is handled in onStartCommand on the main thread, because queued
 * intents only run after the current one finishes.
 */
package com.mivorio.dev731714.app805204;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

import android.support.v4.content.LocalBroadcastManager;

public class Audio621907_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names begin with this prefix, but the extra keys below do not, because
     * they omit the Audio621907 segment, so matching on this prefix covers actions and broadcasts
     * only.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app805204.Audio621907.PlaylistManager.";

    /**
     * Actions dispatched in onHandleIntent; CANCEL takes effect in onStartCommand and does nothing
     * once it reaches onHandleIntent.
     */
    private static final String LOAD = "com.mivorio.dev731714.app805204.Audio621907.PlaylistManager.action.LOAD";
    private static final String EXPAND = "com.mivorio.dev731714.app805204.Audio621907.PlaylistManager.action.EXPAND";
    private static final String SAVE = "com.mivorio.dev731714.app805204.Audio621907.PlaylistManager.action.SAVE";
    private static final String CANCEL = "com.mivorio.dev731714.app805204.Audio621907.PlaylistManager.action.CANCEL";

    /**
     * Sent through the local broadcaster; ERROR carries the current status name in EXTRA_STATUS,
     * so receivers can tell which stage failed (loading, expanding, saving or a cancellation).
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio621907.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio621907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio621907.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio621907.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.Audio621907.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0 or less disables the staleness check in loadPlaylist; when the extra is absent,
     * LOAD uses a 24-hour default.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file and key that hold the name of the last status, so it outlives this service
     * instance and can be read by the static helpers.
     */
    private static final String STATUS_SHARED_PREFS_ID = "com.mivorio.dev731714.app805204.Audio621907.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Written on the worker thread by setStatus and read on the main thread by onDestroy;
     * broadcastError and the NOT_LOADED broadcast report whatever value it holds when they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The most recent loader and expander, replaced on each load, save or expand, and kept in
     * fields so onStartCommand and onDestroy can cancel them from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it is shared across service instances; a successful LOAD or EXPAND replaces it,
     * and setCurrentPlaylist can set it from outside.
     */
    private static Playlist currentPlaylist;

    /**
     * Set by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio621907_PlaylistManager() {
        super("Audio621907_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, which turns off the staleness check and
     * overrides the 24-hour default that applies when the extra is missing.
     */
    static Intent createLoadIntent(Context context, String playListFilename) {
        Intent intent = new Intent(LOAD, null, context,
                Audio621907_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playListFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh, otherwise null; status
     * becomes STALE, ERROR_LOADING or NOT_FOUND, and a cancelled load leaves LOADING so the caller
     * can set CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String playListFilename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus status;
            try {
                // Taken before the load starts, so the age is measured against the start of the
                // load.
                long now = System.currentTimeMillis();
                loader.load(this, playListFilename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long millisSinceLoaded = now - loader.timestamp;
                    // For example, with a max age of 86,400,000 (24 hours) and a timestamp
                    // 90,000,000 ms before now, the age exceeds the limit, the result is STALE and
                    // null is returned; a negative age (timestamp after now) also counts as stale.
                    if (maxAgeMilliseconds > 0 && (millisSinceLoaded < 0 || millisSinceLoaded > maxAgeMilliseconds)) {
                        // Loaded successfully but stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Loaded successfully and fresh
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // otherwise a missing file would be reported as ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; the stored string always comes from name()
     * in saveStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settingsPrefs = contextWrapper.getSharedPreferences(STATUS_SHARED_PREFS_ID, MODE_PRIVATE);
        if (settingsPrefs != null) {
            if (settingsPrefs.contains(PREFS_STATUS_KEY)) {
                String status = settingsPrefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(status);
            }
        }
        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
     * with an error broadcast; a successful save sets SAVED and then broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String playListFilename) {
        boolean err = playlist == null || playListFilename == null || "".equals(playListFilename);
        if (!err) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, playListFilename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playListFilename);
                } catch (IOException e) {
                    e.printStackTrace();
                    err = true;
                }
            }
        }
        if (err) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playListFilename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Every change goes to both the field and preferences; commit writes synchronously on the
        // worker thread, so other components see the new status as soon as this returns.
        this.status = status;
        // Save in shared prefs
        saveStatus(PREFS_STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String playListFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playListFilename);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(String playlistStatusKey, PlaylistStatus playlistStatus) {
        SharedPreferences settingsPrefs = getSharedPreferences(STATUS_SHARED_PREFS_ID, MODE_PRIVATE);
        if (settingsPrefs != null) {
            SharedPreferences.Editor e = settingsPrefs.edit();
            if (e != null) {
                e.putString(playlistStatusKey, playlistStatus.name());
                e.commit();
            }
        }
    }

    /**
     * Reports the status field as it stands, so callers must call setStatus before calling this.
     */
    private void broadcastError(String playListFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playListFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playListFilename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so a value such as LOADING or EXPANDING written by
     * an instance that stopped mid-work stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method uses it, and onCreate runs before any intent
        // is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless a save is in progress, so
        // destroying the service does not interrupt a save.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playListFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; intents from
                // createLoadIntent always carry 0.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000 /* 24 hours */);
                boolean err = (playListFilename == null || "".equals(playListFilename));
                if (err) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playListFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playListFilename, maxAgeMilliseconds);
                    // Checked after loadPlaylist returns, so a CANCEL that arrives through
                    // onStartCommand during the load is reported as CANCELLED_LOADING even if a
                    // playlist was read.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playListFilename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so receivers that call
                                // getCurrentPlaylist see the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, playListFilename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent statusIntent = new Intent();
                            statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status that loadPlaylist left, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            statusIntent.putExtra(EXTRA_STATUS, status.name());
                            statusIntent.putExtra(EXTRA_FILENAME, playListFilename);
                            broadcaster.sendBroadcast(statusIntent);
                        }
                    }
                }
            } else if (EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get the playlist to expand
                Playlist playlistToExpand = currentPlaylist;
                String fullNameOfPlaylistToExpand = null;
                Playlist expandedPlaylist = null;

                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    fullNameOfPlaylistToExpand = playlistToExpand.id;
                }
                // Get resource ids
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String playListFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test when the flag is set, and savePlaylist then
                // reports ERROR_SAVING; only an empty filename turns saving off.
                boolean saveExpandedPlayList = !"".equals(playListFilename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, fullNameOfPlaylistToExpand);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts with the source id and title; the remaining metadata
                        // is copied below, so the expanded playlist keeps it.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = playlistToExpand.author;
                            expander.description = playlistToExpand.description;
                            expander.imageUrl = playlistToExpand.imageUrl;
                            expander.link = playlistToExpand.link;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel from onStartCommand or onDestroy during expand wins over any result,
                // giving CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, fullNameOfPlaylistToExpand);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers and a later SAVE work
                            // with the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so status then moves on to
                        // SAVED or ERROR_SAVING.
                        if (saveExpandedPlayList) {
                            savePlaylist(expandedPlaylist, playListFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, fullNameOfPlaylistToExpand);
                    }
                }
            } else if (SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String playListFilename = intent.getStringExtra(EXTRA_FILENAME);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, playListFilename);
            } else if (CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, so it can cancel work still running on
        // the worker thread; the intent is still passed to super, which queues it for
        // onHandleIntent.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
