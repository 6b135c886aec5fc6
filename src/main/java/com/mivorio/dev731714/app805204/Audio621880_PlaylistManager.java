/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast whose action starts with the shared prefix.
 * Each job moves through PlaylistStatus values, which setStatus keeps both in a volatile field and
 * in private shared preferences, so the static readStatus helpers can answer from any context. A
 * successful load or expansion is published in the static currentPlaylist, which later expand and
 * save commands work on, so those commands depend on a prior load or a call to setCurrentPlaylist.
 * Cancel intents are acted on in onStartCommand on the main thread, which flags the active loader
 * or expander instead of waiting in the queue.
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

public class Audio621880_PlaylistManager extends IntentService {
    /**
     * Name of the preference file, and also the root of every command and broadcast action.
     */
    private static final String PREFS_GROUP = "com.mivorio.dev731714.app805204.Audio621880.PlaylistManager";
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = PREFS_GROUP + ".";

    /**
     * Command actions; onHandleIntent dispatches on them, except cancel, which onStartCommand acts
     * on.
     */
    private static final String ACTION_LOAD_COMMAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND_COMMAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE_COMMAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL_COMMAND = PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    /**
     * Result actions; broadcastError and broadcastPlaylistNotLoaded also attach EXTRA_STATUS, so
     * receivers can tell which failure occurred.
     */
    private static final String BROADCAST_LOADED_RESULT = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED_RESULT = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED_RESULT = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED_RESULT = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR_RESULT = PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or below turns off the age check in loadPlaylist; when absent, onHandleIntent
     * uses 86400000 ms.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives each service instance; set by successful loads and expansions or by
     * setCurrentPlaylist, and read as the input of expand and save commands.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared here, so any later load in this instance
     * reports CANCELLED_LOADING and any expand reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    private static final String STATUS_PREFS_KEY = "STATUS";

    /**
     * The latest loader or expander, kept so a cancel or onDestroy can reach the job in progress;
     * savePlaylist also stores its saving loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates an {@link Audio621880_PlaylistManager}, passing its name through to the base class.
     */
    public Audio621880_PlaylistManager() {
        super("Audio621880_PlaylistManager");
    }

    /**
     * Builds a load command with a max age of 0, so the file is accepted however old it is; the
     * result arrives later as a local broadcast.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_COMMAND, null, context, Audio621880_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel must be caught here because onHandleIntent takes intents one at a time on a
            // worker thread; a cancel queued behind a running load or expand would only be seen
            // after that job ended.
            if (ACTION_CANCEL_COMMAND.equals(action)) {
                cancelled = true;
                // Tell the loader or expander (if one is active) to cancel.
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();

                // Stopping the service leads to onDestroy, which cancels any pending or running
                // loader or expander; the cancel intent still goes on to the base class, and
                // onHandleIntent ignores it.
                stopSelf();
            }
        }
        // Every intent, cancel included, is handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when nothing has been stored; otherwise the stored enum name is turned back
     * into a constant with valueOf. It reads the file setStatus writes, so it gives the last
     * status recorded by any run of the service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_GROUP, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREFS_KEY)) {
                String statusName = prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * All command and broadcast actions begin with this prefix, so receivers can filter on it.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    //region Access methods
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not a live service; onDestroy does not update it, so a
     * job stopped mid-way still reads as LOADING, EXPANDING or SAVING.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code supply the playlist that expand and save commands work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    //endregion

    //region Methods for broadcasting results
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();

        // The action determines what is in the intent
        intent.setAction(BROADCAST_LOADED_RESULT);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the status name at the moment of the call, plus the filename and playlist id only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        // The action determines what is in the intent
        intent.setAction(BROADCAST_ERROR_RESULT);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a load ended without a playlist; EXTRA_STATUS gives the reason, such as NOT_FOUND,
     * STALE or ERROR_LOADING.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();

        // The action determines what is in the intent
        intent.setAction(BROADCAST_NOT_LOADED_RESULT);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like broadcastPlaylistLoaded, replaces currentPlaylist with the expanded playlist before
     * announcing it.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();

        // The action determines what is in the intent
        intent.setAction(BROADCAST_EXPANDED_RESULT);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        // The action determines what is in the intent
        intent.setAction(BROADCAST_SAVED_RESULT);

        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }
    //endregion

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(STATUS_PREFS_KEY, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_GROUP, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns; this runs on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * status goes to SAVING, then either SAVED with a saved broadcast, or ERROR_SAVING with an
     * error broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Create a loader holding the playlist to save
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the file is fresh enough; every other
     * path returns null and leaves the reason in status, except a cancelled load, which leaves the
     * status for the caller to set.
     */
    private Playlist loadPlaylist(String filename, long ageMillisecs) {
        Playlist result = null;

        // Create a PlaylistLoader
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Get the current system time
                long now = System.currentTimeMillis();

                // Attempt a load of the playlist
                loader.load(this, filename);

                // And if it was cancelled or interrupted
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancellation is not an error, so the status is left unchanged and
                    // onHandleIntent records CANCELLED_LOADING.
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    // Return null as the result
                    return result;
                }

                // Calculate the age of the loaded file
                long fileAge = now - loader.timestamp;
                // now was taken before load ran, so load time does not add to the age. Example:
                // now 10000 and timestamp 4000 give fileAge 6000; with ageMillisecs 5000 the file
                // is STALE, with 0 it is FRESH. A timestamp later than now gives a negative age,
                // which is STALE unless ageMillisecs is 0 or below.
                if (ageMillisecs <= 0 || (fileAge >= 0 && fileAge <= ageMillisecs)) {
                    // The age of the file is okay, so attempt to create a Playlist from the loader data
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, before onHandleIntent sends
                    // the loaded broadcast.
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled; every broadcast helper uses it, and its
        // broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, and only a pending or running load is cancelled;
        // an expansion is cancelled whatever the status.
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

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_COMMAND.equals(action)) {
                // Set the current status
                setStatus(PlaylistStatus.LOADING);

                // Get the filename to load from
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours; it applies only when the extra is absent, since
                // createLoadIntent always supplies 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                // A missing or empty filename fails with ERROR_LOADING before any loader is
                // created.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first, so once a cancel has arrived the result is
                    // CANCELLED_LOADING with an error broadcast, even if a playlist was loaded.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_COMMAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Work on the current playlist
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Saved before the local playlist is replaced, so error broadcasts name the
                    // original playlist.
                    String unmodifiedPlaylistId = playlist.id;

                    // Missing IDs default to 0, which is not a resource ID, so callers need to
                    // supply all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test; a save is then still attempted, and
                    // savePlaylist reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Catches a cancel that arrived before the expander existed; later cancels
                    // reach the expander through onStartCommand.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filesList = resources.getStringArray(filesResId);
                                String[] titlesList = resources.getStringArray(titlesResId);
                                String[] descriptionsList = resources.getStringArray(descriptionsResId);
                                String[] trackTypesList = resources.getStringArray(trackTypesResId);
                                // The list's author, description, image and link carry over to the expanded playlist.
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.imageUrl = playlist.imageUrl;
                                expander.link = playlist.link;
                                // Repeat and shuffle modes carry over as well.
                                expander.repeatMode = playlist.repeatMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                // expand takes the four parallel resource arrays, and build
                                // produces the new playlist, which replaces the local reference.
                                playlist = expander.expand(filesList, titlesList, descriptionsList, trackTypesList).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Checked before the result, so a cancel during expansion reports
                    // CANCELLED_EXPANDING even if expand still returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unmodifiedPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        broadcastPlaylistExpanded(playlist);
                        // The save runs only after the expanded broadcast, so receivers see
                        // EXPANDED first; the save then sends its own saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unmodifiedPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, and the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_COMMAND.equals(action)) {
                // savePlaylist sets SAVING again or overrides it with ERROR_SAVING, depending on
                // its own checks.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_COMMAND.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
}
