/*
 * An IntentService that loads, expands and saves a single playlist on its worker thread, one
 * queued intent at a time, and reports each outcome by local broadcast. Every step records a
 * PlaylistStatus in a volatile field and also in private SharedPreferences, so the static
 * readStatus, isLoading, isSaving and isExpanding helpers can query progress from other
 * components. The working playlist is kept in a static field: a load or an expand replaces it, and
 * a save writes it out. Cancel intents are caught in onStartCommand on the main thread, which sets
 * a flag and cancels the active loader or expander while the worker may still be busy.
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

public class Audio621945_PlaylistManager extends IntentService {

    /**
     * Key under which setStatus stores the status name in the PREFS_NAME preferences; readStatus
     * reads the same key back.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Latest status in memory; the broadcasts copy its name into EXTRA_STATUS. It is volatile
     * because onDestroy and onStartCommand read it on the main thread while onHandleIntent writes
     * it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * The most recent loader and expander are kept so the main-thread cancel paths in
     * onStartCommand and onDestroy can reach the job running on the worker.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and checked after a load and before an expand.
     */
    private volatile boolean cancelled;

    private static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.action.SAVE";
    private static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * 1000 ms × 60 × 60 × 24 = 86,400,000 ms, or one day; used when a load intent carries no
     * max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Zero turns off the age check, because loadPlaylist applies it only when the maximum is
     * positive.
     */
    private static final long NO_MAXIMUM_AGE = 0;

    private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.Audio621945.PlaylistManager";

    /**
     * Static, so the playlist outlives a single intent and service instance and can be read
     * through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;


    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio621945_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // NO_MAXIMUM_AGE makes the load accept the file whatever its age, unlike the one-day
        // default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_MAXIMUM_AGE);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the most recent status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String value = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts here and in isSaving, since an expand can end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /*
     * Loads the playlist from the given file. Returns null when the file is older
     * than maxAgeMillisecs (if that is positive) or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        this.loader = new Playlist.PlaylistLoader();

        if (this.loader == null) {
            return null;
        }
        Playlist list = null;

        try {
            // The time is taken before the read, so a slow load does not add to the measured age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);

            // On cancellation no status is set; onHandleIntent then sees loader.isCancelled() and
            // reports CANCELLED_LOADING.
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            long lastModified = this.loader.timestamp;
            long age = now - lastModified;

            // A negative age means a timestamp later than now, and that counts as stale too.
            if (maxAgeMillisecs > 0
                    && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            list = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the new list before onHandleIntent broadcasts it.
            AudioService.onPlaylistLoaded(list);
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return list;
    }

    /**
     * Writes the playlist through a PlaylistLoader that wraps it. A missing playlist or an empty
     * filename gives ERROR_SAVING and an error broadcast; success gives SAVED and a saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);

        if (this.loader == null) {
            return;
        }

        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.";
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field and the preference are updated together, and commit() writes synchronously, so
        // other components read the new value as soon as this returns.
        this.status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }

    public Audio621945_PlaylistManager() {
        super("Audio621945_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so every broadcast method has it before the first onHandleIntent call.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only pending or running loads and expansions are
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (this.loader != null
                    && (this.loader.isPending() || this.loader.isRunning())) {
                // The loader is cancelled by setting its state field directly, which its
                // isCancelled check later reports.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null
                && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to the one-day default; createLoadIntent always puts
                // 0.
                final long maxAgeAllowed = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeAllowed);

                // Tested before the null check, so a cancelled load is reported as
                // CANCELLED_LOADING through an error broadcast rather than as NOT_LOADED.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The broadcast carries the status set by loadPlaylist (STALE, NOT_FOUND or
                // ERROR_LOADING), so receivers can tell why nothing was loaded.
                if (playlist == null) {
                    Intent anyIntent = new Intent();
                    anyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    anyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    anyIntent.putExtra(EXTRA_STATUS, status.name());
                    anyIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(anyIntent);
                    return;
                }
                if (playlist != null) {
                    Intent anyIntent = new Intent();
                    anyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    anyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is assigned before the broadcast goes out, so receivers
                    // calling getCurrentPlaylist see the new list.
                    currentPlaylist = playlist;
                    anyIntent.putExtra(EXTRA_FILENAME, filename);
                    anyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(anyIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Rebuilds the current playlist from four string-array resources whose ids arrive
                // as extras, keeping its id, title and metadata.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist original = currentPlaylist;
                Playlist playlist = null;
                String id = null;
                boolean saveAfterExpand = false;

                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                id = original.id;

                // An absent extra defaults to 0, which is not a valid resource id, so all four ids
                // are expected.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                // Both the flag and a non-empty name are required. A null name passes this test
                // ("".equals(null) is false), and savePlaylist then rejects it with ERROR_SAVING.
                saveAfterExpand = (!"".equals(filenameToSave)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if (original != null) {
                    String[] files = null, titles = null, descriptions = null, trackTypes = null;
                    Resources res = getResources();

                    if (res != null) {
                        this.expander = new Playlist.PlaylistExpander(original.id,
                                original.title);

                        if (this.expander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);

                            // The metadata fields are copied from the original; expand returns a
                            // builder, and build() produces the new playlist.
                            this.expander.description = original.description;
                            this.expander.author = original.author;
                            this.expander.imageUrl = original.imageUrl;
                            this.expander.link = original.link;

                            playlist = this.expander.expand(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation during the expand overrides any result it built.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the original playlist, while currentPlaylist and the
                    // broadcast get the expanded one.
                    AudioService.onPlaylistExpanded(original);
                    if (playlist != null) {
                        Intent anyIntent = new Intent();
                        anyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        anyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        anyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(anyIntent);
                    }
                    // savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING,
                    // so after expand-and-save the status no longer reads EXPANDED.
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filenameToSave);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {

        // Create a new Intent to broadcast to the app
        Intent anyIntent = new Intent();
        anyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        anyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anyIntent.putExtra(EXTRA_FILENAME, filename);

        // Broadcasts the Intent
        broadcaster.sendBroadcast(anyIntent);
    }

    /**
     * The current status goes into every error broadcast so receivers know which step failed. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent anyIntent = new Intent();
        anyIntent.setAction(BROADCAST_ERROR);
        anyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        anyIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            anyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            anyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(anyIntent);
    }

    /**
     * Stores the status's enum name under the given key in the PREFS_NAME preferences.
     */
    private void saveStatus(final String prefName, final PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        if (prefs != null) {
            editor = prefs.edit();

            if (editor != null) {
                editor.putString(prefName, status.name());
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any pending or
                // running loader or expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
