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
 * A service implementation that handles loading, expanding, and saving a playlist
 * on a background thread.
 * Messages are passed to this service via intents. These messages describe what
 * actions to take. Typical use:
 *
 * 1) Start the service via {@link Context#startService(Intent)} with a LOAD
 * intent to load the playlist from the file specified by filename.
 * 2) Check for the PLAYLIST_LOADED broadcast. Process initial playlist here.
 * 3) Start the service via {@link Context#startService(Intent)} with an EXPAND
 * intent. Pass the resource ids of the new item arrays via intent extras.
 * 4) Check for the PLAYLIST_EXPANDED broadcast. Process playlist here.
 * 5) Optionally call {@link Context#startService(Intent)} with a SAVE intent to
 * save the current playlist to the file specified by filename.
 * 6) Check for the PLAYLIST_SAVED broadcast.
 *
 * Other components can use the static accessor methods to get the currently
 * loaded playlist or to determine the state of the playlist manager.
 */
public class Audio621884_PlaylistManager extends IntentService {

    public Audio621884_PlaylistManager() {
        super("Audio621884_PlaylistManager");
    }

    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev731714.app805204.Audio621884.PlaylistManager.";

    private static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio621884.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621884.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio621884.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621884.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio621884.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio621884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio621884.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio621884.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev731714.app805204.Audio621884.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";

    private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.Audio621884.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000, used when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 86400000L;   // default max age = 1 day

    private static Playlist loadedPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Returns an intent used to load the playlist stored in the file specified
     * by {@code filename}. The intent sets no maximum age, so the age of the
     * stored playlist is not checked.
     *
     * @param context the context used to create the intent
     * @param filename the name of the file containing the playlist
     * @return an intent used to load the playlist stored in the file
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio621884_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, because any value <= 0 skips it.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from the given file and hands it to AudioService.
     * Should only be called on a non-UI thread.
     *
     * @param filename the filename to load
     * @param maxAgeMillisecs if positive, the maximum age in milliseconds that
     *                        the playlist can be before it is considered stale
     *
     * @return the playlist loaded from the file, or null if loading was stopped,
     * the playlist was stale, the file did not exist or could not be read
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus result;
        // This field is volatile so onStartCommand and onDestroy on the main thread can cancel the
        // loader that this worker thread is using.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before init, so the age is measured from when this load
                // started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // An example: with a max age of 86400000 and a last load 90000000 ms ago, the
                    // age is over the limit and the status becomes STALE.
                    long age = now - playlistLoader.timestamp;
                    // A negative age (last load time after now) counts as stale unless the limit
                    // is off.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // set new playlist in AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                // When the loader was cancelled or failed without an exception, this returns null
                // and the status stays as the caller set it.
                return playlist;
            } catch (FileNotFoundException e) {
                result = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                result = PlaylistStatus.ERROR_LOADING;
            }
            // This is only reached after an exception, so the status names the reason for the null
            // result.
            setStatus(result);
        }
        return playlist;
    }

    /**
     * Returns the current playlist status.
     * This is a static method so the status of the service associated with the
     * provided context can be obtained.
     *
     * @param context the ContextWrapper object from which the playlist status
     *                will be obtained
     * @return the current playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            String status = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * Returns the prefix used by the playlist manager's action and broadcast
     * names.
     *
     * @return the prefix for the playlist manager
     */
    public static String getPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }

    /**
     * Sets the loaded playlist. Components that need to set the loaded playlist
     * call this method.
     *
     * @param playlist a new loaded playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves the provided playlist to the given file name. Should only be run
     * on a non-UI thread.
     *
     * @param playlist the playlist to save
     * @param filename the file name to save the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status of the playlist manager.
     *
     * @param status the new status of the playlist manager
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is stored in shared preferences so the static readers (readStatus, isBusy,
        // isLoading) can see it outside this service.
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Broadcasts an intent to listeners telling them a playlist has been saved.
     *
     * @param filename the filename the playlist was saved to
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves a status value using the provided name and value. These key values
     * are stored and retrieved using a standard Android shared preference file.
     *
     * @param name the name used to lookup the shared preference value
     * @param value the status to save
     */
    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an intent to listeners telling them an error occurred.
     *
     * @param filename the file involved with the last error, if one was provided
     * @param playlistId the playlistId involved with the last error, if one
     *                   was provided
     */
    private void broadcastError(String filename, String playlistId) {
        // create intent
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the loaded playlist.
     * This is a static method so the loaded playlist associated with this
     * implementation can be obtained.
     *
     * @return the loaded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Determines if a playlist is currently being expanded.
     * This is a static method so the status of the service associated with the
     * provided context can be obtained.
     *
     * @param context the ContextWrapper object from which the playlist status
     *                will be obtained
     * @return true if a playlist is currently being expanded or false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if a playlist is currently being loaded.
     * This is a static method so the status of the service associated with the
     * provided context can be obtained.
     *
     * @param context the ContextWrapper object from which the playlist status
     *                will be obtained
     * @return true if a playlist is currently being loaded or false otherwise
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the playlist manager is currently busy saving or expanding
     * a playlist.
     * This is a static method so the status of the service associated with the
     * provided context can be obtained.
     *
     * @param context the ContextWrapper object from which the playlist status
     *                will be obtained
     * @return true if the playlist manager is currently saving or expanding,
     * false otherwise
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not cancelled, so the write in progress can finish.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                // Cancelling here lets the EXPAND branch report CANCELLED_EXPANDING if it is still
                // running.
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent without the extra gets the one-day default. createLoadIntent always
                // sets 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist;
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins even when a playlist was read, so receivers get an error
                    // broadcast rather than PLAYLIST_LOADED.
                    if (cancelled
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent success = new Intent();
                                success.setAction(ACTION_PLAYLIST_LOADED);
                                success.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static field is set before the broadcast, so receivers can
                                // call getLoadedPlaylist right away.
                                loadedPlaylist = playlist;
                                success.putExtra(EXTRA_FILENAME, filename);
                                success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(success);
                            }
                        } else {
                            Intent error = new Intent();
                            error.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells the reason: STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING when the loader stopped without an exception.
                            error.putExtra(EXTRA_STATUS, status.name());
                            error.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(error);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final String playlistId;
                // The static field is read once so the rest of this branch works on one consistent
                // playlist.
                final Playlist oldPlaylist = loadedPlaylist;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                // 0 is the default for a missing extra. getStringArray(0) throws
                // Resources.NotFoundException, so all four ids must be supplied.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check. savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // oldPlaylist cannot be null here because of the early return above.
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The list's author, description, image and link carry over to the expanded playlist.
                            playlistExpander.author = oldPlaylist.author;
                            playlistExpander.description = oldPlaylist.description;
                            playlistExpander.imageUrl = oldPlaylist.imageUrl;
                            playlistExpander.link = oldPlaylist.link;
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expand takes priority over the built result.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // This is called with the old playlist, before loadedPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (playlist != null) {
                        Intent success = new Intent();
                        success.setAction(ACTION_PLAYLIST_EXPANDED);
                        success.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        success.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(success);
                    }
                    // The save happens only after the EXPANDED broadcast, so a save failure
                    // changes the status afterwards to ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist also sets SAVING, or ERROR_SAVING for a null playlist or an empty
                // filename.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // This flag is never cleared, so EXPAND intents still queued on this instance are
            // reported as cancelled.
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
