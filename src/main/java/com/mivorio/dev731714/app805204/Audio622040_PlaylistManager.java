/*
 * Runs playlist load, save and expand jobs on the IntentService worker thread and reports each
 * outcome as a local broadcast. Each status change goes through setStatus, which stores it in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static readStatus helpers. The last loaded or expanded playlist sits in a static field shared
 * across service instances. SAVE and EXPAND both read that field, so a LOAD (or setLoadedPlaylist)
 * must come first. A CANCEL is acted on in onStartCommand on the main thread, which flags the
 * running loader or expander without waiting in the intent queue.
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

public class Audio622040_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app805204.Audio622040.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app805204.PlaylistManager.extra.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent replaces and uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so getLoadedPlaylist still returns the last result after this service instance has
     * stopped.
     */
    private static Playlist loadedPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true. Once a CANCEL arrives, any later LOAD or EXPAND handled by this same
     * instance also ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Drops the trailing dot of ACTION_PREFIX, so the preferences file is named after the prefix
     * without its final separator.
     */
    public static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    public static final String PREFS_STATUS = "STATUS";

    public Audio622040_PlaylistManager() {
        super("Audio622040_PlaylistManager");
    }

    /**
     * Builds an explicit intent aimed at this service, so it skips the one-day default age limit
     * that applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audio622040_PlaylistManager.ACTION_LOAD, null,
                context, Audio622040_PlaylistManager.class);
        loadIntent.putExtra(Audio622040_PlaylistManager.EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check
        loadIntent.putExtra(Audio622040_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // read the max age from the intent, and default to 1 day
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            // A missing or empty filename fails at once with ERROR_LOADING. broadcastError then
            // leaves out the filename extra when it is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Checked after loadPlaylist returns, so it catches a cancel that arrived
                // mid-load. An expander flagged as cancelled by an earlier EXPAND also makes this
                // load report CANCELLED_LOADING.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(Audio622040_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = playlist;
                    loadedIntent.putExtra(Audio622040_PlaylistManager.EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(Audio622040_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the last load or expand left in the static field. If there is none,
            // savePlaylist broadcasts ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = loadedPlaylist;
            if (playlist != null) {
                Playlist expandedPlaylist = null;

                String playlistId = playlist.id;
                // Each id defaults to 0 when its extra is absent, so callers must supply all four
                // string-array resource ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns the save off here. A null filename still passes, and
                // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before any expansion work starts; the return skips every broadcast below
                // except this cancellation error.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // get the expander and set its params from the loaded playlist
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (expander != null) {
                            String[] files;
                            String[] titles;
                            String[] descriptions;
                            String[] trackTypes;

                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descsResId);
                            trackTypes = res.getStringArray(typesResId);
                            // set some extra params for the expander
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.author = playlist.author;
                            expander.link = playlist.link;

                            // expand the playlist
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        // tell the world that the playlist has been expanded
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the loaded playlist, so a later plain SAVE writes the expanded
                        // version.
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(Audio622040_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        // save the playlist to a file on disk if caller requests it
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so receivers see EXPANDED first
                            // and then SAVED or ERROR.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // There was no loaded playlist to expand, so the error carries neither a filename
                // nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_CANCEL.equals(action)) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because IntentService queues intents in order; in onHandleIntent a
            // CANCEL would wait behind the very job it should stop. The intent is still passed to
            // super below and reaches the empty CANCEL branch.
            if (ACTION_CANCEL.equals(action)) {
                // this method gets called from the main thread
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
        // The superclass queues the intent for onHandleIntent and supplies the start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
        Playlist playlist = null;

        // A fresh loader per call, kept in the field so onStartCommand and onDestroy can cancel
        // it.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Sampled before loading, so the age is measured from the start of this request.
                long systemTime = System.currentTimeMillis();

                loader.load(this, filename);

                // allow caller to cancel load
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                } else {
                    // Example: systemTime 100,000,000 and timestamp 10,000,000 give age
                    // 90,000,000, which is above 86,400,000, so the result is STALE. A negative
                    // age (a timestamp in the future) is STALE too. A max age of 0 or less skips
                    // the check.
                    long playlistAge = systemTime - loader.timestamp;
                    if (maxAgeMillisec > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // update the service's playlist
                        AudioService.onPlaylistLoaded(playlist);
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

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips straight to the ERROR_SAVING tail.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader from a previous load. While status is SAVING, onDestroy leaves
            // this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps the error tail for the failure paths only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
                // fall through to error broadcast below
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds EXTRA_STATUS in broadcasts; the preferences copy serves readStatus in other
     * components. So setStatus must come before broadcastError.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // make sure all readers see this value
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the service has never written a status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, status.name()));
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist pl) {
        loadedPlaylist = pl;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Treats EXPANDING as busy loading as well.
     */
    static boolean isBusyLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also counts EXPANDING, since an expand can end with a save.
     */
    static boolean isBusySaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // get the local broadcast manager for this context
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // ensure that the resources are released if we are killed
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
}
