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
 * IntentService runs each start intent one at a time on a single worker thread, but onStartCommand
 * and onDestroy run on the main thread, so fields they share with the worker are volatile.
 */
public class Audio621920_PlaylistManager extends IntentService  {

    /**
     * Prefix for action and broadcast names; getActionPrefix returns it so receivers can match
     * these broadcasts.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app805204.Audio621920.PlaylistManager.";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * An intent action for loading the playlist
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * An intent action for expanding the playlist
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * An intent action for saving the current playlist
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * An intent action for cancelling any operation in progress
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * This prefix differs from ACTION_PREFIX, so extra names must always be built from
     * EXTRA_PREFIX and never from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app805204.PlaylistManager.";

    /**
     * Name of the extra for specifying the filename for both loading and saving the playlist
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Name of the extra for specifying a playlist ID
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Name of the extra for specifying the resource ID of an array of file paths for
     * each playlist entry
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Name of the extra for specifying the resource ID of an array of titles for
     * each playlist entry
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Name of the extra for specifying the resource ID of an array of descriptions for
     * each playlist entry
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Name of the extra for specifying the resource ID of an array of track types for
     * each playlist entry
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Name of the extra for indicating whether a playlist should be saved after expanding the new file data
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the extra for specifying a playlist status
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Name of the extra for specifying cached playlist maximum age
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Status is kept in private shared preferences so getStatus can report it from any context,
     * even when no service instance is running.
     */
    private static final String PREF_FILENAME = "com.mivorio.dev731714.app805204.Audio621920.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Static, so the loaded or expanded playlist outlives the service instance, which is destroyed
     * once its intent queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * The in-memory copy of the last status; setStatus always writes the preference as well, so
     * the two stay in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by ACTION_CANCEL on the main thread and never reset, so every later intent handled by
     * this instance sees the cancel.
     */
    private volatile boolean cancelled;

    /**
     * Creates an intent that makes this service load the playlist in the background, accepting
     * cached data of any age. If the background load succeeds, the {@link #BROADCAST_PLAYLIST_LOADED}
     * broadcast will be sent out. Otherwise, {@link #BROADCAST_PLAYLIST_NOT_LOADED} or
     * {@link #BROADCAST_ERROR} will be broadcasted.
     *
     * @param context  The context to use to start the {@code Service}
     * @param filePath The path to the playlist file
     * @return The load intent
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent result = null;
        result = new Intent(ACTION_LOAD, null, context, Audio621920_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filePath);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a cached file of any
        // age is accepted.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Retrieves the saved playlist loading status
     *
     * @param context The context to use
     * @return A {@linkplain PlaylistStatus} value
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(PREF_KEY_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string does not name a
                // PlaylistStatus constant.
                result = PlaylistStatus.valueOf(settings.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Retrieves the prefix used by playlist loader action names and broadcasts
     *
     * @return The prefix used by playlist loader action names and broadcasts
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist
     *
     * @param playlist The playlist to set as current
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Indicates whether the playlist manager is currently expanding a playlist
     *
     * @param context The context to use
     * @return True if the playlist manager is expanding a playlist, false otherwise
     */
    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the playlist manager is currently loading or expanding a playlist
     *
     * @param context The context to use
     * @return True if the playlist manager is currently loading or expanding a playlist, False otherwise.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether the playlist manager is currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Retrieves the current playlist
     *
     * @return The current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Creates an instance of the class
     */
    public Audio621920_PlaylistManager() {
        super("Audio621920_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Get a local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loader in the process
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel any expander in the process
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread; each branch sets a status first, so getStatus shows the work as
     * in progress before it finishes.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String playlistId;
        String filePath;
        long maxAgeMilliSecs;
        String action;
        Intent result;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                playlist = null;
                setStatus(PlaylistStatus.LOADING);
                filePath = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra given, cached data older than one day, 1000 * 60 * 60 * 24 =
                // 86,400,000 ms, is treated as stale.
                maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty path gives up at once with ERROR_LOADING; loadPlaylist is never
                // called.
                if ((filePath != null) && (!"".equals(filePath))) {
                    playlist = loadPlaylist(filePath, maxAgeMilliSecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                    return;
                }
                // Checked after loading, so a cancel that came in during the load wins over a
                // playlist that loaded anyway.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast is sent, so receivers
                        // that call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        result.putExtra(EXTRA_FILENAME, filePath);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(result);
                    }
                    return;
                } else {
                    result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra tells receivers why nothing loaded, for example STALE or
                    // NOT_FOUND as set by loadPlaylist.
                    result.putExtra(EXTRA_STATUS, status.name());
                    result.putExtra(EXTRA_FILENAME, filePath);
                    broadcastManager.sendBroadcast(result);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = null;
                // Expanding needs an existing playlist; with none the branch fails with
                // ERROR_EXPANDING and no playlist ID.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    playlistId = oldPlaylist.id;
                    // A missing resource ID reads as 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null path passes this test, but savePlaylist then refuses it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filePath)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descs = r.getStringArray(descsResId);
                                String[] types = r.getStringArray(typesResId);
                                // The list's author, description, image and link carry over to the expanded playlist.
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                playlistExpander.link = oldPlaylist.link;
                                playlistExpander.repeatMode = oldPlaylist.repeatMode;
                                playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
                                playlist = playlistExpander.expand(files, titles, descs, types).build();
                            }
                        }
                    }
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told with the old playlist before currentPlaylist
                        // is swapped below.
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if (playlist != null) {
                            result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filePath);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filePath = intent.getStringExtra(EXTRA_FILENAME);
                // If nothing has been loaded, currentPlaylist is null and savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filePath);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            // Cancel is handled here on the main thread, because an intent queued behind running
            // work would reach onHandleIntent too late to stop it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued to onHandleIntent; its action matches no branch there,
        // so it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from the provided file
     *
     * @param filePath            The playlist file path
     * @param maxFreshAgeMilliSec The maximum fresh age of data (0 for don't care)
     * @return The loaded playlist, or null
     */
    private Playlist loadPlaylist(final String filePath, final long maxFreshAgeMilliSec) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is read before loading, so the age is measured against the moment the
                // load began.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filePath);
                if ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed())) {
                    result = null;
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long dataAge = now - playlistLoader.timestamp;
                    // A negative age means a timestamp in the future, and it counts as stale too.
                    // Example: maxAge 86,400,000 and age 90,000,000 gives STALE.
                    if ((maxFreshAgeMilliSec > 0) && ((dataAge < 0) || (dataAge > maxFreshAgeMilliSec))) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is not an error broadcast; the caller sends PLAYLIST_NOT_LOADED
                // with NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Saves the provided playlist to the specified file path
     *
     * @param playlist The playlist to save
     * @param filePath The file to save the playlist to
     */
    private void savePlaylist(final Playlist playlist, final String filePath) {
        // A null playlist, a null path or an empty path all fall through to ERROR_SAVING below.
        if ((playlist != null) && (filePath != null) && (!"".equals(filePath))) {
            setStatus(PlaylistStatus.SAVING);
            // The saver is stored in playlistLoader, so onDestroy can see it while the status is
            // SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filePath);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filePath);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on bad input or an IOException; a good save returns earlier.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filePath, null);
    }

    /**
     * Saves the current playlist loading status to the specified preference key
     *
     * @param key   The preference key to use
     * @param value The status to save
     */
    private void putStatusPreference(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes at once, before the status is read back or broadcast; apply would
                // write later.
                editor.commit();
            }
        }
    }

    /**
     * Updates the playlist loading status and saves the new value to persistent storage
     * for later retrieval
     *
     * @param newStatus The new status to set
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        putStatusPreference(PREF_KEY_STATUS, newStatus);
    }

    /**
     * Broadcasts a {@link #BROADCAST_ERROR} local intent message.
     *
     * @param filePath   The playlist file name, if applicable
     * @param playlistId The playlist ID, if applicable
     */
    private void broadcastError(final String filePath, final String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status, so receivers can tell a cancel from an error.
        result.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            result.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Broadcasts a {@link #BROADCAST_PLAYLIST_SAVED} local intent message.
     *
     * @param filePath The playlist file name
     */
    private void broadcastSaved(String filePath) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filePath);
        broadcastManager.sendBroadcast(result);
    }
}
