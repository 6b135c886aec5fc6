/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string. Each step records progress through setStatus,
 * which keeps the status in a volatile field and also commits it to private SharedPreferences, so
 * the static isLoading, isExpanding and isSavingOrExpanding checks can read it from any
 * ContextWrapper. Results leave as local broadcasts carrying the status, filename or playlist id.
 * A loaded or expanded playlist becomes the static currentPlaylist, which later expand and save
 * requests read. A cancel intent is caught in onStartCommand on the main thread and flags the
 * running loader or expander through the volatile fields.
 */
package com.mivorio.dev731714.app805204;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio621868_PlaylistManager extends IntentService {

    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app805204.PlaylistManager.extra.";
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app805204.Audio621868.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev731714.app805204.Audio621868.PlaylistManager.broadcast.";
    /**
     * Broadcast actions that receivers must register for; they go out only through the
     * LocalBroadcastManager, so they reach receivers in this process only.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    /**
     * Static, so it outlives each service instance and is shared with the static accessors; load
     * and expand results and setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast in this class goes through it, so no handler may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the status; the persisted copy that readStatus sees is written alongside
     * it by setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent; the load branch checks it after loading and the expand branch before
     * expanding.
     */
    private volatile boolean cancelled;

    public Audio621868_PlaylistManager() {
        super("Audio621868_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
     * extra gets a one-day limit from onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio621868_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Returns a playlist only when the loader finished without being cancelled or failing and the
     * data is young enough; otherwise returns null after setting STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves the status as the caller set it when the loader was cancelled or
     * failed.
     */
    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        PlaylistStatus errorStatus;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load starts, so the time the load itself takes is not counted
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Despite its name this is the age of the saved data: with now 10000 and
                    // timestamp 4000 it is 6000, which is STALE under a 5000 limit; a negative age
                    // means a timestamp in the future and is also STALE, and a limit of 0 or less
                    // skips the check.
                    long loadedAtMillis = now - playlistLoader.timestamp;
                    if (maxAgeMillisecs > 0 && (loadedAtMillis < 0 || loadedAtMillis > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    }
                    loadedPlaylist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent stores
                    // it in currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                }
                return loadedPlaylist;
            } catch (FileNotFoundException e) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from the catch blocks, because every path through the try returns.
            setStatus(errorStatus);
        }
        return loadedPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; success sets SAVED and then sends the saved broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces playlistLoader, so a cancel arriving during the save
            // targets it, while onDestroy leaves it alone as long as the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status field at send time, so callers set the status first.
     */
    private void sendErrorBroadcast(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    private void sendSavedBroadcast(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The field and the preference are both updated; commit in storeStatus writes synchronously,
     * so readers in other components see the new value before the next step runs.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gives UNKNOWN when nothing has been stored yet; the preference file name must match the one
     * in storeStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev731714.app805204.Audio621868.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so callers see one busy state across both phases.
     */
    static boolean isLoading(final ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the shared stem of ACTION_PREFIX and BROADCAST_PREFIX, without their action or
     * broadcast segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app805204.Audio621868.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while an
     * earlier intent is still being handled; the cancel intent is still passed to super and
     * queued, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is cancelled by setting its state directly, while the expander
                    // has its own cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader writing a save is not cancelled here, so a save can finish during teardown.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    private void storeStatus(final String name, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app805204.Audio621868.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the intent carries no max age; createLoadIntent
                // always passes 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading and wins over the result, so even a
                    // successfully loaded playlist is reported as CANCELLED_LOADING and not
                    // stored.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        // The NOT_LOADED broadcast carries whatever status loadPlaylist left:
                        // STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the loader was
                        // cancelled or failed.
                        if (loadedPlaylist == null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            if (loadedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting, so receivers that call
                                // getCurrentPlaylist already get the new playlist.
                                currentPlaylist = loadedPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Expansion works on the playlist that is current when the request starts; with
                // none, the request ends in ERROR_EXPANDING with no id in the broadcast.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each of these four ids is passed to getStringArray, so the caller must
                    // supply all of them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename that is not empty; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a cancel received earlier skips
                    // the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the current playlist's id, title,
                                // author, description, image and link; only the tracks come from
                                // the four resource arrays.
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.link = playlist.link;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during expansion wins over the result and is reported
                    // with the original playlist id.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist; the optional save below writes this same expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set again inside savePlaylist when the inputs are valid, and is
                // overwritten by ERROR_SAVING when they are not.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
