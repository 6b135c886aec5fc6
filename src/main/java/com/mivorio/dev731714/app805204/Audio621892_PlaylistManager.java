/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time. It
 * records progress as a PlaylistStatus in a volatile field and in a private SharedPreferences
 * file, so other components can poll it through the static readStatus helpers. onHandleIntent
 * chooses a path by action. LOAD reads a file through a PlaylistLoader and checks its age. EXPAND
 * builds a new playlist from four string-array resources through a PlaylistExpander. SAVE writes
 * the static currentPlaylist to a file. Results go out as local broadcasts carrying the status,
 * filename or playlist id. CANCEL is handled in onStartCommand on the main thread, which flags the
 * running worker job through shared volatile fields.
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

public class Audio621892_PlaylistManager extends IntentService {

    // The name of SharedPreferences file for storing key/value pairs
    private static final String PREFERENCES = "com.mivorio.dev731714.app805204.Audio621892.PlaylistManager";

    // From intent
    public static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio621892.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio621892.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621892.PlaylistManager.action.EXPAND";
    /**
     * Acted on only in onStartCommand; onHandleIntent has no branch for it, so the queued copy
     * does nothing there.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621892.PlaylistManager.action.CANCEL";

    // From intent
    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    /**
     * Zero or negative turns off the age check in loadPlaylist; createLoadIntent always passes 0,
     * and an absent extra falls back to one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expansion also needs a non-empty filename extra; see the save flag in the
     * EXPAND branch.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // To broadcaster
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio621892.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio621892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio621892.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio621892.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.Audio621892.PlaylistManager.broadcast.ERROR";

    // To broadcaster
    public static final String EXTRA_FILENAME_ERROR = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries status.name(), so receivers can rebuild the value with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";

    // Stored in SharedPreferences
    private static final String PLAYLIST_STATUS = "STATUS";

    // Sends to broadcast receivers
    private LocalBroadcastManager broadcaster;

    // Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The current playlist
    private static Playlist currentPlaylist;

    /**
     * The worker thread writes these, and onStartCommand and onDestroy on the main thread read
     * them to cancel work in progress, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared in this class, so it also affects later
     * intents handled by the same service instance.
     */
    private volatile boolean cancelled;

    public Audio621892_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio621892_PlaylistManager");
    }

    /**
     * Returns the name of the preferences file this class writes to.
     */
    public static String getPreferencesName() {
        return PREFERENCES;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(Audio621892_PlaylistManager.ACTION_LOAD, null, context, Audio621892_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * currentPlaylist is static, so a value set here is seen by every service instance; EXPAND and
     * SAVE both read it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Status
     */

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when no status has been stored yet; Enum.valueOf throws if the stored
        // name matches no constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PLAYLIST_STATUS)) {
                String statusName = preferences.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and also as saving in isSavingOrExpanding, so both
        // checks are true during expansion.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so once setStatus returns, readStatus in other
                // components already sees the new value.
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds EXTRA_STATUS in broadcasts; the stored copy serves the static readers,
        // which have no instance.
        this.status = status;
        storeStatus(PLAYLIST_STATUS, status);
    }

    /**
     * Lifecycle
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any onHandleIntent call; every broadcast method relies on it being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader made for saving is left alone so an in-progress write can finish; a pending or
        // running load is marked cancelled directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker. CANCEL sets
        // flags that the worker checks after loading or expanding. The intent is still passed to
        // super, which queues it.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio621892_PlaylistManager.ACTION_CANCEL.equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, used only when the extra is
                // absent; the product fits in an int.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                Playlist playlist = null;
                // A null or empty filename ends with ERROR_LOADING; broadcastError then omits the
                // filename if it is null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation takes precedence over the result: even a loaded playlist is
                // reported as CANCELLED_LOADING.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result covers the STALE, NOT_FOUND and ERROR_LOADING outcomes;
                // broadcastNotLoaded sends the status so receivers can tell them apart.
                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                } else {
                    broadcastNotLoaded(filename);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist was last loaded, expanded or set through
                // setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent
                            .getBooleanExtra(Audio621892_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        // Each extra must name a string-array resource; the four arrays go to
                        // expand in this order.
                        final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so a CANCEL or onDestroy
                            // during expansion can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                final String playlistAuthor = playlist.author;
                                final String playlistDescription = playlist.description;
                                final String playlistImageUrl = playlist.imageUrl;
                                final String playlistLink = playlist.link;
                                // Id and title go in through the constructor; the remaining
                                // metadata is copied from the source playlist.
                                expander.author = playlistAuthor;
                                expander.imageUrl = playlistImageUrl;
                                expander.description = playlistDescription;
                                expander.link = playlistLink;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist from before expansion;
                        // broadcastExpanded then makes the expanded one current.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(expanded);
                        // The save sends its own SAVED or ERROR_SAVING broadcast after the
                        // EXPANDED one, and the status moves on from EXPANDED.
                        if (save) {
                            savePlaylist(expanded, filename);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                } else {
                    // No current playlist exists, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or an empty filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
                return;
            }
        }
    }

    /**
     * Load
     */

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading the file is not added to the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillis = now - loader.timestamp;
                    // Example: with a max age of 86,400,000 and a file stamped 90,000,000 ms ago,
                    // the age exceeds the limit, giving STALE and a null result. A timestamp in
                    // the future gives a negative age and is also stale.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        // Playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /*
     * Broadcasts
     */

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent playlistIntent = new Intent();
            playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Loaded playlists become current, so later EXPAND and SAVE intents operate on them.
            currentPlaylist = playlist;
            playlistIntent.putExtra(EXTRA_FILENAME, filename);
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(playlistIntent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status set by loadPlaylist tells receivers why nothing was loaded.
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(notLoadedIntent);
    }

    /**
     * Save
     */

    private void savePlaylist(Playlist playlist, String filename) {
        // Saving needs both a playlist and a non-empty filename; otherwise control falls through
        // to the error broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader; with the status at SAVING, onDestroy will not cancel
            // it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // Reached only when save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for invalid arguments or a failed write; every path that does not return early
        // ends here.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Expand
     */

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one, so a following SAVE writes the
            // expanded version.
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(expandedIntent);
        }
    }

    /**
     * Error
     */

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is always included; the filename and id are added only when non-null.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            // This key has the same string value as EXTRA_FILENAME, so error and success
            // broadcasts use one key for the filename.
            errorIntent.putExtra(EXTRA_FILENAME_ERROR, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Getters
     */

    static Playlist getCurrentPlaylist() {
        // Returns null until a playlist has been loaded, expanded or set.
        return currentPlaylist;
    }
}
