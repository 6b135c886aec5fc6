/*
 * An IntentService that loads, expands and saves the shared playlist one request at a time on its
 * worker thread, and reports each result as a local broadcast. Load and save go through
 * Playlist.PlaylistLoader, and expand goes through Playlist.PlaylistExpander. The static
 * currentPlaylist carries the result of one request to the next, so expand and save act on
 * whatever the last successful load, expand or setCurrentPlaylist left there. Every status change
 * goes into the volatile field and into SharedPreferences, so the static readStatus helpers can
 * query progress from other components. Cancel intents are acted on in onStartCommand on the main
 * thread, which sets flags that the worker checks after each step.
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

public class Audio622079_PlaylistManager extends IntentService {

    /**
     * onHandleIntent handles the load, expand and save actions; the cancel action only takes
     * effect in onStartCommand.
     */
    static final String ACTION_LOAD_PLAYLIST =
            "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST =
            "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL_PLAYLIST =
            "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager.action.CANCEL";
    static final String ACTION_SAVE_PLAYLIST =
            "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager.action.SAVE";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    static final String BCAST_ERROR =
            "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager.broadcast.ERROR";
    static final String BCAST_PLAYLIST_LOADED =
            "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BCAST_PLAYLIST_SAVED =
            "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * These extra keys use a different prefix from the action strings, so getActionPrefix does not
     * match them.
     */
    static final String EXTRA_FILENAME =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";

    /**
     * Key under which updateStatus persists the status enum's name.
     */
    static final String PREF_STATUS_KEY = "STATUS";

    /**
     * Static, so the playlist outlives a single service instance and can be reached by the static
     * getter and setter from other classes in the process.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a cancel intent sets this, and nothing here resets it, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each load and each save, so it refers to whichever loader ran most recently.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    
    public Audio622079_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio622079_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; onCreate runs before the first onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the loader created in savePlaylist, so it is not marked
        // cancelled here.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86,400,000 ms, which is 24 hours; buildLoadIntent passes 0 instead,
                // which skips the age check.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty filename fails at once with ERROR_LOADING and never touches
                // storage.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checks the service flag and the cancelled state of both the loader and the
                    // expander; any one of them wins over a returned playlist.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on a successful load, so failures
                            // leave the previous playlist in place.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else {
                        final Intent i = new Intent();
                        i.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is what loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once so the rest of the branch works on one consistent
                // playlist.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlist.id;
                    // Each id defaults to 0, which is not a valid resource id, so callers must
                    // supply all four or getStringArray throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion starts ends the request here, before
                    // an expander is created.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field rather than a local so that onStartCommand and
                            // onDestroy can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                // The four arrays are passed by position, so each resource array
                                // must list its tracks in the same order.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist the expansion started from, before
                        // currentPlaylist is replaced with the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction(BCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding) {
                            // The save runs on the same worker thread, after the expanded
                            // broadcast, and sends its own saved or error broadcast.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as the intent arrives, so it can reach a load or
            // expansion already running on the worker thread.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even while other intents are
                // queued, so onDestroy then cancels any helper still running.
                stopSelf();
            }
        }
        // The cancel intent is still queued to the worker, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Builds a load intent with a max age of 0, which makes loadPlaylist accept a file of any age.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        final Intent i =
                new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio622079_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh. Every other outcome sets a
     * status and returns null, except cancellation, which leaves LOADING for the caller to detect.
     * For example, with a max age of 86,400,000 and a file stamped 2 hours ago, age is 7,200,000,
     * which gives FRESH. A timestamp in the future gives a negative age, which gives STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                long age;
                if (loader.isCancelled()) {
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                	age = now - loader.timestamp;
                    if (maxAgeMillis <= 0
                            || (age >= 0 && age <= maxAgeMillis)) {
                        final Playlist line = loader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(line);
                        return line;
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    @SuppressWarnings({"MagicCharacter"})
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences statusSettings =
                context.getSharedPreferences(
                        "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (statusSettings != null && statusSettings.contains(
                PREF_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(
                    statusSettings.getString(PREF_STATUS_KEY,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of every action and broadcast string above, but not the extra keys.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager.";
    }

    /**
     * Lets other components provide the playlist that a later expand or save will use, without
     * loading one.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Succeeds only when the playlist is non-null, the filename is non-empty and save throws no
     * IOException. Anything else ends in ERROR_SAVING and an error broadcast carrying the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Overwrites the loader field, which is why onDestroy checks for SAVING before
            // cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                success = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (success) {
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void updateStatus(PlaylistStatus newStatus) {
        // The field serves broadcasts from this instance, and the preference serves the static
        // readers.
        status = newStatus;
        storeStatus(PREF_STATUS_KEY, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent i = new Intent();
        i.setAction(BCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    @SuppressWarnings({"MagicCharacter"})
    private void storeStatus(String key, PlaylistStatus value) {
        final SharedPreferences statusSettings =
                getSharedPreferences(
                        "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (statusSettings != null) {
            final SharedPreferences.Editor editor = statusSettings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns; the write runs on the worker or main thread, never on a UI callback
                // here.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name lets receivers tell which kind of failure or cancellation
        // happened.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it works without a reference to the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // Also returns true while expanding.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // Also returns true while expanding.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

}
