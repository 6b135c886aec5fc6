/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast whose action starts with BROADCAST_PREFIX.
 * Each step records a PlaylistStatus in the volatile status field and in private shared
 * preferences, so the static getStatus, isLoading, isSaving and isExpanding can read the last
 * recorded state from any context without a service instance. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which the expand and save branches read, so they depend on
 * an earlier successful load or on setCurrentPlaylist. Cancel intents are caught in onStartCommand
 * on the main thread, which sets the cancelled flag and marks the running loader and expander; the
 * worker checks these after each step.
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

/**
 * Manages playlists - loading, expanding and saving
 */
public class Audio621939_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix; broadcast names add a suffix such
     * as "PLAYLIST_LOADED" or "ERROR" to BROADCAST_PREFIX.
     */
    final private static String ACTION_PREFIX = "com.mivorio.dev731714.app805204.Audio621939.PlaylistManager.";
    final public static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    final private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    final public static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    final private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use a different prefix from ACTION_PREFIX, so receivers must read extras through
     * these constants rather than build the keys from the action prefix.
     */
    final public static String INTENT_EXTRA_PREFIX = "com.mivorio.dev731714.app805204.PlaylistManager.extra.";

    final public static String INTENT_EXTRA_FILENAME = INTENT_EXTRA_PREFIX + "FILENAME";
    final public static String INTENT_EXTRA_STATUS = INTENT_EXTRA_PREFIX + "STATUS";
    /**
     * Maximum file age in milliseconds; 0 or less turns off the staleness check in loadPlaylist,
     * and an intent without this extra gets one day.
     */
    final public static String INTENT_EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * The four LINK extras are resource IDs of string arrays read by the expand branch; a missing
     * extra reads as 0.
     */
    final public static String INTENT_EXTRA_LINK_FILES_RES_ID = INTENT_EXTRA_PREFIX + "FILES_RES_ID";
    final public static String INTENT_EXTRA_LINK_TITLES_RES_ID = INTENT_EXTRA_PREFIX + "TITLES_RES_ID";
    final public static String INTENT_EXTRA_LINK_DESCRIPTIONS_RES_ID = INTENT_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    final public static String INTENT_EXTRA_LINK_TRACK_TYPES_RES_ID = INTENT_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    final private static String INTENT_EXTRA_PLAYLIST_ID = INTENT_EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Name of the private preferences file; the status is stored under PREF_KEY_STATUS as the enum
     * constant's name.
     */
    final private static String PREF_PREFIX = "com.mivorio.dev731714.app805204.Audio621939.PlaylistManager";
    final private static String PREF_KEY_STATUS = "STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives one service instance and can be read through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio621939_PlaylistManager() {
        super("Audio621939_PlaylistManager");
    }

    // Creates an Intent to load the playlist that is in the specified file
    static Intent createLoadIntent(Context context, String filename) {
        final Intent ret = new Intent(ACTION_LOAD, null, context, Audio621939_PlaylistManager.class);
        ret.putExtra(INTENT_EXTRA_FILENAME, filename);
        ret.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
        return ret;
    }

    /**
     * Returns the playlist or null; on null the status field holds the reason, except after
     * cancellation, when no status is set here. The loader is kept in a field so onStartCommand
     * and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null)
            return null;

        try {
            // The time is taken before loading, so the file age is measured from when the request
            // began.
            final long currentTime = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled load returns null without setting a status; a failed load sets
            // ERROR_LOADING. onHandleIntent checks for cancellation afterwards.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (!playlistLoader.isCancelled())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            long fileAge = currentTime - playlistLoader.timestamp;
            // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms before currentTime,
            // fileAge exceeds maxAge and the result is STALE; a timestamp later than currentTime
            // gives a negative age and is also STALE.
            if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            final Playlist ret = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told here, but currentPlaylist is only set by onHandleIntent after
            // the cancellation check.
            AudioService.onPlaylistLoaded(ret);
            return ret;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return null;
    }

    // Gets the persisted playlist status
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREF_PREFIX, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS))
            ret = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input ends as ERROR_SAVING with an error broadcast. Otherwise the status moves
     * from SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING when the write
     * throws. While the status is SAVING, onDestroy does not cancel the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
            return;

        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Both copies are updated together: broadcastError and onDestroy read the field, and getStatus
     * in other components reads the preference, which commit writes synchronously before the next
     * step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        // Notify any listeners that the playlist was saved
        final Intent broadcast = new Intent();
        broadcast.setAction(Audio621939_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio621939_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_PREFIX, MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null)
            return;

        prefsEditor.putString(key, status.name());
        prefsEditor.commit();
    }

    /**
     * The STATUS extra is taken from the status field, so callers must call setStatus before
     * calling this method. The filename and playlist ID extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        // Notify any listeners that the operation failed
        final Intent broadcast = new Intent();
        broadcast.setAction(Audio621939_PlaylistManager.BROADCAST_PREFIX + "ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio621939_PlaylistManager.INTENT_EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(Audio621939_PlaylistManager.INTENT_EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(Audio621939_PlaylistManager.INTENT_EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    /**
     * True for EXPANDING as well as LOADING.
     */
    static boolean isLoading(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True for EXPANDING as well as SAVING, since an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent, so every broadcast helper can rely on this
        // being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel loading the playlist, except while saving it
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        // Cancel expanding the playlist
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Shared by the load and expand branches to hold the resulting playlist.
        Playlist playlist = null;

        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            // The default of one day applies only when the extra is absent; createLoadIntent
            // always sends 0.
            final long maxAge = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAge);

            // If canceled or interrupted, broadcast error and return
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // If the playlist was not loaded, report error loading
            if (playlist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(Audio621939_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is the reason set by loadPlaylist: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra(INTENT_EXTRA_STATUS, status.name());
                broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }

            // Copy the playlist to a common location
            if (playlist != null) {
                final Intent broadcast = new Intent();
                broadcast.setAction(Audio621939_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on success, so a failed or cancelled load keeps the
                // previous playlist.
                currentPlaylist = playlist;
                broadcast.putExtra(INTENT_EXTRA_FILENAME, filename);
                broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The source playlist is the static currentPlaylist, not anything carried in the
            // intent.
            final Playlist currentPlaylist = Audio621939_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = currentPlaylist.id;
            // The caller must supply all four IDs: a missing one is 0, and getStringArray throws
            // Resources.NotFoundException for an ID it cannot resolve.
            final int filesResId = intent.getIntExtra(INTENT_EXTRA_LINK_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(INTENT_EXTRA_LINK_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_LINK_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_LINK_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            // True only when the SAVE_AFTER_EXPANDING extra is true and the filename is not ""; a
            // null filename passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(INTENT_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

            // If canceled, broadcast error and return
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }

            if (currentPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The expander is stored in a field so cancellation can reach it; the
                    // constructor takes only the ID and title, so the other metadata is copied
                    // from the source playlist.
                    playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                    if (playlistExpander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        playlistExpander.description = currentPlaylist.description;
                        playlistExpander.imageUrl = currentPlaylist.imageUrl;
                        playlistExpander.author = currentPlaylist.author;
                        playlistExpander.link = currentPlaylist.link;

                        // The four arrays are passed in parallel, and build produces a new
                        // playlist; the source playlist is not replaced until expansion succeeds.
                        playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // If expansion was interrupted, broadcast error and return
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the source playlist from before expansion; the static
                // field is replaced with the expanded one just after.
                AudioService.onPlaylistExpanded(currentPlaylist);
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(Audio621939_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // After this, a later ACTION_SAVE writes the expanded playlist.
                    Audio621939_PlaylistManager.currentPlaylist = playlist;
                    broadcast.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // The save runs after the PLAYLIST_EXPANDED broadcast, so listeners get that
                // broadcast before PLAYLIST_SAVED or the save error.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist replaces this with ERROR_SAVING when there is no current playlist or
            // the filename is null or empty.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
            savePlaylist(Audio621939_PlaylistManager.currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent. The cancel intent is still passed to super, and
     * later reaches onHandleIntent as a no-op.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set a flag to ensure that no new notifications are sent when the task is cancelled
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // Signal the thread to stop
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistExpander != null)
                playlistExpander.cancel();

            // Shutdown the service
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
