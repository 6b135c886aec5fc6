/*
 * Loads, saves and expands playlists one request at a time on the IntentService worker thread, and
 * reports each result as a local broadcast. Every step is written through setStatus, which keeps
 * the status in memory and also commits it to private SharedPreferences, so readStatus and the is*
 * helpers can report progress without a running instance. The static currentPlaylist is shared by
 * all instances; a successful load or expand replaces it, and expand and save work from it. Cancel
 * requests are handled on the main thread in onStartCommand, which raises flags and cancels the
 * active loader or expander, and onHandleIntent checks those flags once the work returns.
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

public class Audio621909_PlaylistManager extends IntentService {

    /**
     * PREFIX is a compile-time constant, so it already has its value when the static initializers
     * below call this during class initialization.
     */
    static public String getActionPrefix() {
        return PREFIX + '.';
    }
    /**
     * Also names the SharedPreferences file where the status is stored.
     */
    static private final String PREFIX = "com.mivorio.dev731714.app805204.Audio621909.PlaylistManager";
    // Extras use a shorter prefix than actions and broadcasts
    static private final String EXTRA_PREFIX = "com.mivorio.dev731714.app805204.PlaylistManager.";
    /**
     * Each action and broadcast name is PREFIX, a dot, then a suffix, for example PREFIX +
     * ".broadcast.PLAYLIST_LOADED".
     */
    static public final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static public final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static public final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static public final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static public final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    static public final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static public final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static public final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static public final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static public final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static public final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static public final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static public final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static public final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static public final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Key for the stored PlaylistStatus name inside the PREFIX preferences file.
     */
    static private final String STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any single service instance and can be read through
     * getCurrentPlaylist by code that never binds to the service.
     */
    static private Playlist currentPlaylist;

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing shown clears it while this instance lives.
     */
    private volatile boolean cancelled;

    /**
     * Holds the loader of the current load or save so that onStartCommand and onDestroy can cancel
     * it from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Last value given to setStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio621909_PlaylistManager() {
        super("Audio621909_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a readable file always
     * loads; without this extra the default is one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio621909_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it rebuilds the enum from the
     * stored name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                String statusName = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
                ret = PlaylistStatus.valueOf(statusName);
            }
        }
        return ret;
    }

    /**
     * Checks the stored status, not an instance field, so the answer reflects the last status any
     * instance committed.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio621909_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio621909_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio621909_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must run before onHandleIntent, because every broadcast helper sends through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running so the file write is not cut off; a load is cancelled
        // by setting the loader state directly.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the request being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                this.stopSelf();
            }
        }

        // Cancel intents are still queued through super, and onHandleIntent ignores them when they
        // arrive.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when the extra is
                // missing.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, so a load cancelled
                    // part-way reports CANCELLED_LOADING even if a playlist came back.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A null playlist means loadPlaylist did not build one; the NOT_LOADED
                        // broadcast carries the status it left, such as STALE or NOT_FOUND, so
                        // receivers can tell why.
                        if (playlist != null)
                            broadcastPlaylistLoaded(playlist, filename);
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else
                if (ACTION_EXPAND.equals(action)) {
                    setStatus(PlaylistStatus.EXPANDING);
                    // Expansion always starts from the static current playlist; the intent
                    // supplies only resource IDs and an optional filename.
                    Playlist playlist = Audio621909_PlaylistManager.getCurrentPlaylist();
                    if (playlist != null) {
                        String playlistId = playlist.id;
                        // Callers must supply all four array resource IDs, because each is passed
                        // straight to getStringArray below.
                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        String filename = intent.getStringExtra(EXTRA_FILENAME);
                        // An empty filename turns off saving; a null filename does not, since
                        // "".equals(null) is false, and savePlaylist then ends with ERROR_SAVING.
                        boolean saveAfter = !"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                        Resources resources = null;
                        Playlist newPlaylist = null;
                        // A cancel that arrived before expansion starts skips all the work.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                            return;
                        }
                        else {
                            if (playlist != null) {
                                resources = getResources();
                                if (resources != null) {
                                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                                    if (expander != null) {
                                        String[] filenames = resources.getStringArray(filesResId);
                                        String[] titles = resources.getStringArray(titlesResId);
                                        String[] descriptions = resources.getStringArray(descsResId);
                                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                                        // The list's author, description, image and link carry over to the expanded playlist.
                                        expander.author = playlist.author;
                                        expander.description = playlist.description;
                                        expander.imageUrl = playlist.imageUrl;
                                        expander.link = playlist.link;
                                        expander.repeatMode = playlist.repeatMode;
                                        expander.shuffleMode = playlist.shuffleMode;

                                        // The expander is assigned to the field before expand
                                        // runs, so a cancel arriving meanwhile can reach it.
                                        newPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
                                    }
                                }
                            }
                        }
                        // Cancellation wins over a result, so a playlist built after a cancel is
                        // thrown away.
                        if ((expander != null) && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else {
                            if (newPlaylist != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                AudioService.onPlaylistExpanded(playlist);
                                // This also makes newPlaylist the current playlist before the
                                // optional save.
                                broadcastPlaylistExpanded(newPlaylist);
                                if (saveAfter)
                                    savePlaylist(newPlaylist, filename);
                            }
                            else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
                else
                    if (ACTION_SAVE.equals(action)) {
                        // Saves the current playlist; a null playlist or a null or empty filename
                        // ends in ERROR_SAVING inside savePlaylist.
                        setStatus(PlaylistStatus.SAVING);
                        savePlaylist(Audio621909_PlaylistManager.getCurrentPlaylist(),
                                intent.getStringExtra(EXTRA_FILENAME));
                    }
                    else
                        if (ACTION_CANCEL.equals(action)) {
                            // Done in onStartCommand()
                        }
        }
    }

    /**
     * Sets SAVING again because the expand path calls this after setting EXPANDED; with SAVING
     * set, onDestroy leaves the loader running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        try {
            if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null)
                    return;
                // Any IOException from here skips SAVED and the saved broadcast and goes to the
                // catch below.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before the broadcast goes out, so a receiver that
            // calls getCurrentPlaylist sees the new one.
            Audio621909_PlaylistManager.setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio621909_PlaylistManager.setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Receivers learn the reason for the error from EXTRA_STATUS; the filename and playlist ID are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null unless the file loads, is neither cancelled nor failed, and is fresh; a
     * cancelled or failed load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        PlaylistStatus newStatus;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    boolean isObsolete = false;
                    long millis = loader.timestamp;
                    millis = now - millis;
                    // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms old, the
                    // playlist is stale. A timestamp later than now, which gives a negative age,
                    // is stale too. A maxAge of 0 or less skips the check.
                    if ((maxAgeInMillisecs > 0) && ((millis < 0) || (millis > maxAgeInMillisecs)))
                        isObsolete = true;
                    if (isObsolete)
                        setStatus(PlaylistStatus.STALE);
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }

        return playlist;
    }

    /**
     * Keeps the in-memory status and the stored status in step; broadcasts read the field, and the
     * static helpers read the stored value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status can be read through readStatus as
                // soon as this returns.
                editor.commit();
            }
        }
    }

}
