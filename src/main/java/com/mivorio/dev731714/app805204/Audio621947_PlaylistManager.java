/*
 * Runs playlist work on a background worker, one queued intent at a time. LOAD reads a saved
 * playlist file and checks its age. EXPAND builds a larger playlist from the shared one plus
 * string-array resources. SAVE writes the shared playlist to a file. Results reach other
 * components through a static shared playlist and through local broadcasts that carry the
 * filename, playlist id or status. Each step records a status both in a field and in shared
 * preferences, which the static isLoading, isBusy and isExpanding helpers read. CANCEL is acted on
 * as soon as it arrives, through volatile state that the worker checks.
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

public class Audio621947_PlaylistManager extends IntentService {

    public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public final static String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.action.LOAD";
    public final static String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.action.CANCEL";

    public final static String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
    public final static String KEY_STATUS = "STATUS";

    public final static String MY_PREFS = "com.mivorio.dev731714.app805204.Audio621947.PlaylistManager";
    public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.broadcast.ERROR";
    /**
     * Twenty-four hours: 24 × 3,600,000 ms = 86,400,000 ms. LOAD uses it when the intent has no
     * max-age extra.
     */
    public final static long DEFAULT_MAX_AGE_MILLIS = 24L * 3600000L;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker, and they put these objects into a cancelled state
     * mid-run.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * This is static so the playlist outlives one service instance. LOAD and EXPAND results are
     * stored here before their broadcasts go out, and EXPAND and SAVE read it as their input.
     */
    private static Playlist sharedPlaylist;
    /**
     * Holds the last value passed to setStatus. broadcastError and broadcastPlaylistNotLoaded send
     * its name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this. LOAD checks it after loading, and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;

    public Audio621947_PlaylistManager() {
        super("Audio621947_PlaylistManager");
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * Reads the status persisted through setStatus, or returns UNKNOWN when no key is stored.
     * valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * True for LOADING and also for EXPANDING. Every other status, including FRESH and STALE,
     * gives false.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        return loading;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.";
    }

    /**
     * True while a save or an expansion is recorded. A plain LOADING does not count as busy here.
     */
    static boolean isBusy(ContextWrapper context) {
        boolean busy = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            busy = true;
        }
        return busy;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Lets other code supply the input for a later SAVE or EXPAND intent without running a LOAD
     * first.
     */
    static void setSharedPlaylist(Playlist playlist) {
        Audio621947_PlaylistManager.sharedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * IntentService calls this on the main thread as each intent arrives, while onHandleIntent
     * works through the queue on a worker. A CANCEL handled here therefore reaches a load or
     * expansion that is already running. The cancel intent is still passed to super, so it is also
     * queued, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // Setting the loader's state to CANCELLED lets loadPlaylist and onHandleIntent
                    // see isCancelled() once load returns.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save also keeps its writer in playlistLoader. The SAVING check stops a save in
        // progress from being marked cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before any work, so readStatus callers see LOADING while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load returns, by any of three routes: the
                    // service flag, a cancelled loader or a cancelled expander. A cancelled load
                    // is reported through BROADCAST_ERROR with status CANCELLED_LOADING.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(filename, playlist);
                        }
                    } else {
                        // This branch is reached for a missing file, an I/O error, a stale copy,
                        // or a loader that failed without throwing. The broadcast carries whatever
                        // status loadPlaylist left: NOT_FOUND, ERROR_LOADING or STALE, or LOADING
                        // in the last case.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist playlistExpanded = null;
                // EXPAND needs a playlist already in sharedPlaylist, set by a LOAD or by
                // setSharedPlaylist. Without one it ends as ERROR_EXPANDING and broadcasts no id.
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    // Kept so that error broadcasts can name the playlist that was being expanded.
                    String origId = playlist.id;
                    int itemsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so saveAfter can be true.
                    // savePlaylist then reports ERROR_SAVING instead of writing.
                    boolean saveAfter = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title, and expand
                            // reads the resource arrays. A zero resource id from a missing
                            // extra makes getStringArray throw.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(itemsResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] desc = res.getStringArray(descResId);
                                final String[] types = res.getStringArray(typesResId);
                                // Metadata that the expander constructor does not take is copied
                                // across so the built playlist keeps it.
                                playlistExpander.author = playlist.author;
                                playlistExpander.description = playlist.description;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.link = playlist.link;
                                playlistExpanded = playlistExpander.expand(files, titles, desc, types).build();
                            }
                        }
                    }
                    // An expander cancelled while expand ran wins over any built result, so that
                    // result is neither broadcast nor saved.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origId);
                    } else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlistExpanded != null) {
                            // broadcastPlaylistExpanded also puts the expanded playlist into
                            // sharedPlaylist, where a later SAVE or EXPAND will find it.
                            broadcastPlaylistExpanded(playlistExpanded);
                        }
                        if (saveAfter) {
                            // The save reports through its own SAVED or ERROR_SAVING status and
                            // broadcast, after the expanded broadcast has already gone out.
                            savePlaylist(playlistExpanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds. If it holds nothing, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Stores a fresh loader in the field so a CANCEL can reach it, then reads the file. It returns
     * the playlist only when the stored copy is young enough. It returns null for a missing file
     * (NOT_FOUND), an I/O error (ERROR_LOADING) or a stale copy (STALE). It also returns null for
     * a loader that was cancelled or failed, in which case no status is set here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so time spent inside load does not add to the
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.timestamp;
                    // A non-positive max age accepts a copy of any age.
                    if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about playlists that passed the age check.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is stored before sending so a receiver can fetch it with getSharedPlaylist.
        // The broadcast itself carries only the filename and id.
        sharedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell a cancel from a failure, and which step it happened
        // in.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sharedPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING. Otherwise it wraps
     * the playlist in a new loader, keeps that loader in playlistLoader and writes it. Only
     * IOException is caught.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void writeStatus(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(MY_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows, and a receiver calling readStatus sees it.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field used in broadcasts and the persisted
     * copy read by the static helpers stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }

    static Intent createLoadIntent(final Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio621947_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the saved copy however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
