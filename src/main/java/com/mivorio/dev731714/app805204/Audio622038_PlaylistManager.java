/*
 * Processes queued load, expand and save requests for one shared playlist on the IntentService
 * worker thread, one intent at a time. Each step records a PlaylistStatus twice: in a volatile
 * field and in private SharedPreferences, so the static helpers such as isLoading can query
 * progress from any component. A load parses the file and, if it is not too old, publishes the
 * playlist in the static currentPlaylist. An expand then builds a new playlist from that one plus
 * resource string arrays, and may save it. Outcomes go out as local broadcasts; a cancel intent is
 * caught in onStartCommand on the main thread, where it flags the running loader or expander and
 * stops the service.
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
 * Runs in the background to load, expand and save the application's playlist,
 * preparing the Playlist model objects which are used internally to drive the app.
 * <p>
 * Handles requests to load, expand or save the Playlist, as well as cancel the operations.
 * <p>
 * Results are reported through local broadcasts, e.g. {@link #ACTION_REPORT_LOAD_COMPLETE}
 *     or {@link #ACTION_REPORT_LOAD_FAILED}.
 * <p>
 * Cancel Operation: This service can be stopped (which cancels the running
 *     operation) by supplying the intent: {@link #ACTION_CANCEL}
 */
public class Audio622038_PlaylistManager extends IntentService {

    /**
     * Action used to start loading the playlist from a path provided as: {@link #EXTRA_FILENAME}
     */
    public static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.action.LOAD";
    /**
     * Action used to cancel the running operation
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.action.CANCEL";
    /**
     * Action used to start expanding the playlist previously loaded
     */
    public static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.action.EXPAND";
    /**
     * Action used to save the current playlist to {@link #EXTRA_FILENAME}
     */
    public static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.action.SAVE";

    /**
     * Path of the playlist file
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";

    /**
     * Maximum age of the stored playlist; an older one is reported as stale
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Array of track URLs/Files in the playlist
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Array of track titles
     */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Array of track descriptions
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Array of track types
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";


    /**
     * Indicates if playlist should be saved to filename after expansion
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";



    /**
     * Extra carrying the PlaylistStatus enum name in load-failed and error broadcasts.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";

    /**
     * Extra carrying the playlist's id in completion broadcasts and, when one is known, in error
     * broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";


    /**
     * Every report action below is sent through the LocalBroadcastManager with CATEGORY_DEFAULT,
     * so receivers must register with that local manager to get them.
     */
    public static final String ACTION_REPORT_LOAD_COMPLETE = "com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String ACTION_REPORT_LOAD_FAILED = "com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_REPORT_EXPAND_COMPLETE = "com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_REPORT_ERROR = "com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.broadcast.ERROR";

    public static final String ACTION_REPORT_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.broadcast.PLAYLIST_SAVED";


    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, which still fits in int arithmetic. It is the age limit
     * used when a load intent carries no EXTRA_MAX_AGE_MILLISECS extra.
     */
    private static final long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Written on the worker thread and read on the main thread in onStartCommand and onDestroy,
     * hence volatile. savePlaylist also reuses it, so it may hold a loader that is saving rather
     * than loading.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel intent on the main thread. The worker checks it after a load and before an
     * expand.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last value passed to setStatus. broadcastError and the load-failed
     * broadcast read its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio622038_PlaylistManager() {
        // The string becomes the name of the IntentService worker thread.
        super("Audio622038_PlaylistManager");
    }

    /**
     * Loads the file with a fresh loader stored in the field, so a cancel can reach it. It returns
     * the playlist only when the load succeeds and the data is within maxAgeMillis; every other
     * path records a status and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when the request started rather
                // than after parsing.
                long loadStartTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long timeSinceLoad = loadStartTime - loader.timestamp;
                    // A maxAgeMillis of 0 or less disables the check. Example: with the one-day
                    // default of 86,400,000 and a loader timestamp two days before the start,
                    // timeSinceLoad is 172,800,000 and the status becomes STALE. A timestamp later
                    // than the start gives a negative value and counts as stale too.
                    if (maxAgeMillis > 0 && (timeSinceLoad < 0 || timeSinceLoad > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this branch builds the playlist and tells AudioService about it. A
                        // stale load returns null and is reported as a load failure.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // A missing file is kept apart from other I/O errors, so listeners can read
                // NOT_FOUND from the status extra.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Matches the start of the action and broadcast strings, but not of the extra keys, which lack
     * the Audio622038 segment.
     */
    public static String getPrefsPrefix() {
        return "com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.";
    }

    private static final String PREF_PLAYLIST_STATUS = "STATUS";

    /**
     * Reads the same preferences file that saveStatus writes, so it returns the last status set by
     * any instance. It returns UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev731714.app805204.Audio622038.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_PLAYLIST_STATUS)) {
            storedStatus = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }


    /** Stores the current playlist reference
     *
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist that later ACTION_EXPAND and ACTION_SAVE requests work on.
        currentPlaylist = playlist;
    }


    /**
     * Saves through a loader that wraps the playlist and broadcasts PLAYLIST_SAVED on success. A
     * null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {

            // Set before the loader field is replaced. onDestroy skips cancellation while the
            // status is SAVING, so this save keeps running.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    // reset status
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // The status is set first because broadcastError copies the current status
                    // into the broadcast.
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the persisted copy in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_PLAYLIST_STATUS, status);
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_REPORT_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.mivorio.dev731714.app805204.Audio622038.PlaylistManager", MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus from another component sees the new
                // value as soon as this returns. The worker thread waits for the write.
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Sends ACTION_REPORT_ERROR with the current status name. filename and playlistId are added
     * only when non-null, so receivers must allow for either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_REPORT_ERROR);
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so it works from any component, not only inside this
        // service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus storedStatus = readStatus(context);
        // EXPANDING also counts as loading.
        return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus storedStatus = readStatus(context);
        // EXPANDING also counts as saving, since an expand may end with a save.
        return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Static, so it outlives each service instance between intents. It is written by a successful
     * load or expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an intent that makes this service load the playlist from the given file.
     *
     * @see IntentService
     */

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio622038_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a successful load from
        // this intent never reports STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent reaches onHandleIntent, because every report goes through
        // it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running. Only a pending or running load is cancelled, by
        // setting the loader state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending()
            || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread; requests queued in the meantime wait until this returns.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // reset status to loading
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is one day; createLoadIntent always supplies 0,
                // which disables the limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading. If a cancel intent set the flag or
                    // marked the loader or expander during the load, the result becomes
                    // CANCELLED_LOADING, even when a playlist was built.
                    if (! cancelled && (loader == null || ! loader.isCancelled()) && (expander == null || ! expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_REPORT_LOAD_COMPLETE);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Published before sending, so a receiver that calls
                                // getCurrentPlaylist on the broadcast sees the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // Reached when loadPlaylist returned null. The status extra is STALE,
                            // NOT_FOUND or ERROR_LOADING, as set inside loadPlaylist.
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_REPORT_LOAD_FAILED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local, so the whole expand works on one playlist even if the
                // static field changes.
                final Playlist current = currentPlaylist;
                if (current != null) {
                    Playlist playlist = null;
                    final String id = current.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; in that case savePlaylist later reports
                    // ERROR_SAVING.
                    boolean saveAfterExpand = ! "".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point ends the expand without reading any
                    // resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else {
                        if (current != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // expand with the arrays from the resources
                                expander = new Playlist.PlaylistExpander(current.id, current.title);
                                if (expander != null) {
                                    String[] files = resources
                                            .getStringArray(filesResId);
                                    String[] titles = resources
                                            .getStringArray(titlesResId);
                                    String[] descriptions = resources
                                            .getStringArray(descriptionsResId);
                                    String[] trackTypes = resources
                                            .getStringArray(trackTypesResId);
                                    // The list's author, description, image and link carry over to the expanded playlist.
                                    expander.author = current.author;
                                    expander.description = current.description;
                                    expander.imageUrl = current.imageUrl;
                                    expander.link = current.link;
                                    playlist = expander.expand(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked before the result, so a cancel during the expand wins over a
                    // playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // hand the playlist that was expanded to the audio service
                            AudioService.onPlaylistExpanded(current);
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_REPORT_EXPAND_COMPLETE);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one, so a later
                                // ACTION_SAVE or ACTION_EXPAND uses it.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                            // now save to filename if necessary
                            if (saveAfterExpand) {
                                // Runs after the expand broadcast, so listeners learn of the
                                // expansion before any save result or save error.
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    // There is no loaded playlist, so the error carries neither an id nor a
                    // filename.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // Saves whichever playlist is shared at this moment, either the loaded one or the
                // expanded one.
                Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

			}	else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread for each intent before IntentService queues it. A cancel
        // therefore takes effect while the worker is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // cancel action - stop any running work and the service
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which again cancels a loader or expander that is still
            // pending or running.
            stopSelf();
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
