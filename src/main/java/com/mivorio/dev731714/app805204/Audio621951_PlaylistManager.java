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
 * IntentService that loads, expands and saves one playlist at a time on its worker thread,
 * reporting each step as a PlaylistStatus mirrored into SharedPreferences and as local broadcasts.
 */
public class Audio621951_PlaylistManager extends IntentService {

    /** Status of playlist. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Object to load or save a playlist file. */
    private volatile Playlist.PlaylistLoader loader;

    /** Object to expand a playlist. */
    private volatile Playlist.PlaylistExpander expander;

    /** Whether user has cancelled loading or expanding of playlist. */
    private volatile boolean cancelled;

    /** Current playlist. */
    private static Playlist currentPlaylist;

    /** Broadcast manager, used to send the playlist broadcasts. */
    private LocalBroadcastManager broadcastManager;

    /** Name of action to load playlist. */
    private static final String ACTION_LOAD =
            "com.mivorio.dev731714.app805204.Audio621951.PlaylistManager.action.LOAD";

    /** Name of extra containing filename of playlist to load. */
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";

    /** Name of extra containing playlist id. */
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Name of extra carrying the PlaylistStatus name, sent with NOT_LOADED and ERROR broadcasts so
     * receivers can tell why.
     */
    private static final String EXTRA_STATUS =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";

    /** Name of extra containing maximum age of loaded playlist, in milliseconds. */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Name of action to expand playlist. */
    private static final String ACTION_EXPAND =
            "com.mivorio.dev731714.app805204.Audio621951.PlaylistManager.action.EXPAND";

    /** Name of extra containing array of filenames of tracks in playlist. */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";

    /** Name of extra containing array of track titles of tracks in playlist. */
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";

    /** Name of extra containing array of track descriptions of tracks in playlist. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Name of extra containing array of track types of tracks in playlist. */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Name of extra saying whether to save playlist after expanding it. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Name of action to save playlist. */
    private static final String ACTION_SAVE =
            "com.mivorio.dev731714.app805204.Audio621951.PlaylistManager.action.SAVE";

    /** Name of action to cancel playlist loading or expanding. */
    private static final String ACTION_CANCEL =
            "com.mivorio.dev731714.app805204.Audio621951.PlaylistManager.action.CANCEL";

    /** Name of action to broadcast when playlist loaded. */
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev731714.app805204.Audio621951.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /** Name of action to broadcast when playlist failed to load. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev731714.app805204.Audio621951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /** Name of action to broadcast when playlist loading, expanding or saving is cancelled or results in an error. */
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev731714.app805204.Audio621951.PlaylistManager.broadcast.ERROR";

    /** Name of action to broadcast when playlist finishes expanding. */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev731714.app805204.Audio621951.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /** Name of action to broadcast when playlist is saved. */
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev731714.app805204.Audio621951.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Constructor.
     */
    public Audio621951_PlaylistManager() {
        super("Audio621951_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor because a Context is needed, and every
        // broadcast below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are in the middle of saving the playlist, let it finish,
        // otherwise stop any loading.

        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // Saving is left to finish so the playlist file is not abandoned mid-write; only a
            // load in progress or still pending is marked cancelled.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Stop any expanding.

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is still busy with an earlier load or expand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set before cancelling the workers so onHandleIntent sees the flag even when no
                // loader or expander exists yet.
                cancelled = true;

                // Stop playlist loading.

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Stop playlist expanding.

                if (expander != null) {
                    expander.cancel();
                }

                // The CANCEL intent still reaches the queue through super, where onHandleIntent
                // ignores it.
                stopSelf();
            }
        }

        // Always delegated so the IntentService queue and its redelivery result stay intact.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Create an intent to load a playlist.
     * @param context Activity context.
     * @param filename Name of the playlist file to load.
     * @return Intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio621951_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // Explicit zero overrides the one-day default onHandleIntent applies when this extra is
        // absent.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);  // Zero means no age limit.

        return i;
    }

    /**
     * Load a playlist from a saved file.
     * @param filename Name of the playlist file to load.
     * @param maxAgeMillis Maximum age, in milliseconds, of playlist to load.  A value of zero indicates
     *                     that the playlist should never be considered stale.
     * @return Playlist object, or null if the playlist was not found, or could not be loaded, or was stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Start loading playlist.

        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;

        try {
            // Time is taken before loading, so a slow load does not add to the measured age.
            final long currentTimeMillis = System.currentTimeMillis();

            // Load playlist from the file.
            // This method will throw an IOException if it can't load the playlist.

            loader.load(this, filename);

            // If the loading was cancelled or failed, we can't retrieve the playlist.

            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return playlist;

            // Example: now 1,000,000 and timestamp 400,000 give age 600,000 ms; with a max age of
            // 500,000 that playlist is stale.
            final long playlistAge = currentTimeMillis - loader.timestamp;

            if (maxAgeMillis > 0) {
                // This playlist is stale if it is too old or its timestamp is in the future.

                if (playlistAge < 0 || playlistAge > maxAgeMillis) {
                    // A stale playlist returns null, so the caller sends NOT_LOADED with status
                    // STALE.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }

            // Loading has finished.  Extract playlist and return it.

            playlist = loader.getPlaylist(this);
            // Status is set before handing the playlist on, so readers of the preference see FRESH
            // once the audio service has it.
            setStatus(PlaylistStatus.FRESH);

            // Pass the loaded playlist to the audio service.

            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass; reversed, this branch could
            // never run.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day age limit; createLoadIntent always passes zero,
                // meaning no limit.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // An empty or absent name is reported as a load error without touching the file
                // system.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Checked after loading, since a cancel can arrive from onStartCommand at any
                // point during the load.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    // Broadcast intent to notify recipients that playlist has been loaded.

                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers calling getCurrentPlaylist() get
                    // this playlist.
                    currentPlaylist = playlist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(i);
                } else {
                    // Broadcast intent to notify recipients that playlist could not be loaded.

                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries why loading failed: STALE, NOT_FOUND or ERROR_LOADING as set by
                    // loadPlaylist.
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist newPlaylist = null;

                // Get the current playlist.

                final Playlist playlist = currentPlaylist;
                // Expanding works on whatever an earlier LOAD or setCurrentPlaylist left; with
                // none there is nothing to expand.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Expand the playlist, populating all the track strings.

                final String playlistId = playlist.id;
                // Zero is the default for each missing resource id and is not a valid resource, so
                // getStringArray would throw rather than return empty arrays.
                final  int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a filename that is not empty; a null filename
                // passes here and is rejected later by savePlaylist.
                final boolean saveAfterExpanding = !"".equals(filename) &&
                                                   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it while
                        // expand() runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] trackTitles = res.getStringArray(titlesResId);
                            final String[] trackDescriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.link = playlist.link;
                            newPlaylist = expander.expand(files, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }
                }

                // If the expansion was cancelled, broadcast an error.

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Pass the original playlist to the audio service.

                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast the new playlist

                    if (newPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting so receivers fetching the current playlist
                        // get the expanded copy.
                        currentPlaylist = newPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                    }

                    // Should we save the playlist?
                    if (saveAfterExpanding) {
                        // Save the expanded playlist.
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Save the playlist.

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Save a playlist status in the playlist status SharedPreferences entry.
     * @param key Name of the SharedPreferences entry.
     * @param status Status to save.
     */
    private void saveStatusPref(String key, PlaylistStatus status) {
        // Get the playlist status preferences entry and save the playlist status in it.

        SharedPreferences pref = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call right after sees the new
                // status.
                ed.commit();
            }
        }
    }

    /**
     * Save a playlist.  Send a PLAYLIST_SAVED broadcast on success or ERROR_SAVING status on failure.
     * @param playlist Playlist to save.
     * @param filename Name of the playlist file to save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Prepare the playlist for saving.

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {

            // Save playlist to the file.
            // This method will throw an IOException if it can't save the playlist.

            loader.save(this, filename);

            setStatus(PlaylistStatus.SAVED);
            // Broadcast only after save() returns without an IOException.
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Return whether in the process of expanding a playlist.
     * @param context Activity context.
     * @return true if we're expanding, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether in the process of loading or expanding a playlist.
     * @param context Activity context.
     * @return true if we're loading or expanding, otherwise false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Return whether in the process of saving or expanding a playlist.
     * @param context Activity context.
     * @return true if we're saving or expanding, otherwise false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Read the playlist status from the playlist status SharedPreferences entry.
     * @param context Activity context.
     * @return Playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN when no status was ever saved.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                // valueOf throws if the stored string is not a constant name, such as after a
                // constant is renamed.
                status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Set the status and save it in a SharedPreferences entry so that it can be
     * read with readStatus().
     * @param status Status to set.
     */
    private void setStatus(PlaylistStatus status) {
        // Kept in memory for broadcast extras and persisted for the static status readers; both
        // must change together.
        this.status = status;
        saveStatusPref("STATUS", status);
    }

    /**
     * Return the prefix used for this class's actions and broadcasts.
     * @return Prefix as a single string.
     */
    public static String getActionPrefix() {
        // Ends with a dot; callers cutting the last character rely on that.
        return "com.mivorio.dev731714.app805204.Audio621951.PlaylistManager.";
    }

    /**
     * Return the current playlist.
     * @return Current playlist, or null if none is set.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Set the playlist as the current playlist.
     * @param playlist Playlist to set.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Broadcast PLAYLIST_SAVED intent.
     * @param filename Name of playlist file that was saved.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast ERROR intent.
     * @param filename Name of playlist file that was not successfully loaded or saved.
     * @param playlistId Unique playlist identifier.
     */
    private void broadcastError(String filename, String playlistId) {
        // Carries the current status so receivers can tell cancellation from failure and which
        // step failed.
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(i);
    }
}
