/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file through Playlist.PlaylistLoader, EXPAND rebuilds the current playlist from four
 * string-array resources with Playlist.PlaylistExpander, and SAVE writes the current playlist
 * through a loader. Results go out as local broadcasts (loaded, not loaded, expanded, saved,
 * error). Each status change is also written to private SharedPreferences, so the static query
 * methods can read it from any Context without a service instance. The static currentPlaylist is
 * shared state: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out. CANCEL is
 * acted on in onStartCommand, on the main thread, so it can flag the running loader or expander
 * while the worker is busy.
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

public class Audio621873_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD   = "com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.action.CANCEL";

    private static final String ACTION_BROADCAST_PLAYLIST_LOADED              = "com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED              = "com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED            = "com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED               = "com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_ERROR   = "com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PARAM_FILENAME              = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM_FILES_RES_ID          = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID         = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID   = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID    = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING  = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PARAM_PLAYLIST_ID  = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PARAM_STATUS        = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREFS_NAME                        = "com.mivorio.dev731714.app805204.Audio621873.PlaylistManager";
    private static final String PREF_STATUS                       = "STATUS";

    /**
     * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
     * while the worker thread may be changing it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared in this class, so once true,
     * every later LOAD or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue drains;
     * LOAD, EXPAND and SAVE all go through it, and outside code may set it directly.
     */
    private static Playlist   currentPlaylist = null;

    /**
     * Holds the loader of the current LOAD or, after savePlaylist, a loader wrapping the playlist
     * being saved; onStartCommand and onDestroy both cancel through it.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Expander of the latest EXPAND; it is kept after finishing, so a later LOAD still checks
     * whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager localBroadcastManager;

    public Audio621873_PlaylistManager() {
        super("Audio621873_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit, so
     * any successfully read file is accepted; without this extra the one-day default applies.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio621873_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever no usable playlist was produced; status then holds STALE, NOT_FOUND or
     * ERROR_LOADING unless the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus result;
            try {
                // Taken before the read so the age is measured from the request, not from the end
                // of a slow load.
                final long requestTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Both values are in milliseconds; for example, a request at 1,000,000 and a
                    // timestamp of 400,000 give an age of 600,000.
                    final long contentAge = requestTime - loader.timestamp;
                    // A limit of 0 or less accepts any age; otherwise the age must lie in 0..max.
                    // With the one-day default, an age of 600,000 passes and 90,000,000 becomes
                    // STALE, as does a negative age from a timestamp later than the request.
                    if ((maxAgeMilliSecs <= 0) || ((contentAge >= 0) && (contentAge <= maxAgeMilliSecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Null marks that status is already set, so the final block leaves FRESH
                        // in place.
                        result = null;
                        // AudioService hears of the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        result = PlaylistStatus.STALE;
                    }
                } else if (loader.isCancelled()) {
                    // Cancelled loads return without touching status, so the caller's
                    // cancellation check decides what is reported.
                    return null;
                } else {
                    result = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file reports NOT_FOUND
                // instead of ERROR_LOADING.
                result = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                result = PlaylistStatus.ERROR_LOADING;
            }
            if (result != null) {
                setStatus(result);
            }
        }
        return playlist;
    }

    /**
     * Reads the stored status, not an instance field, so callers without a service see the last
     * state any run recorded; UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                // valueOf needs an exact constant name, which saveStatusPref always stores via
                // name().
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PREFS_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read SharedPreferences on every call, so they reflect a status from the worker
     * thread as soon as its commit returns.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here because onHandleIntent and the broadcast helpers all send through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses the loader field, so during SAVING that field holds the saver and is
        // left alone.
        if (status != PlaylistStatus.SAVING) { // Cancel loading, but not saving
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Cancels by writing the loader's state field directly, the same way
                // onStartCommand does.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before any work so isLoadingOrExpanding is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                // A null or empty filename skips loading and ends as ERROR_LOADING; for null, the
                // error broadcast has no filename extra.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading returns: a CANCEL during the load, or a cancelled
                    // loader or latest expander, overrides whatever loadPlaylist set with
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Null here means STALE, NOT_FOUND or ERROR_LOADING; the broadcast carries that
                // status name so receivers can tell them apart.
                if (playlist == null) {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    if (playlist != null) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers calling getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                return;
            } else {
                if (ACTION_EXPAND.equals(action)) {
                    // Set first so isExpanding and both combined checks are true throughout, even
                    // when there is nothing to expand.
                    setStatus(PlaylistStatus.EXPANDING);
                    Playlist expandedPlaylist = null;
                    // Read once so the whole expansion works on one snapshot even if
                    // currentPlaylist is replaced elsewhere meanwhile.
                    final Playlist originalPlaylist = currentPlaylist;
                    final String playlistID = (originalPlaylist != null)?originalPlaylist.id:null;
                    if (originalPlaylist != null) {
                        // Missing IDs default to 0, which is not a valid resource, so callers must
                        // pass all four array IDs.
                        final int filesResID = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                        final int titlesResID = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                        final int descriptionsResID = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResID = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                        final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                        // A null filename passes this test; savePlaylist then rejects it. For
                        // example, flag true with no filename gives saveAfterExpanding true, then
                        // ERROR_SAVING after the expanded broadcast.
                        final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                        expandedPlaylist = null;
                        // A CANCEL received earlier stops the expansion before any resource is
                        // read.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, originalPlaylist.id);
                            return;
                        } else {
                            if (originalPlaylist != null) {
                                final Resources resources = getResources();
                                if (resources != null) {
                                    expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                                    if (expander != null) {
                                        // The four arrays are read and passed to expand in the
                                        // same order.
                                        final String[] fileNames = resources.getStringArray(filesResID);
                                        final String[] titles = resources.getStringArray(titlesResID);
                                        final String[] descriptions = resources.getStringArray(descriptionsResID);
                                        final String[] trackTypesStrings = resources.getStringArray(trackTypesResID);
                                        // Fields the expander constructor does not take are copied
                                        // from the original onto the expander before building.
                                        expander.author = originalPlaylist.author;
                                        expander.description = originalPlaylist.description;
                                        expander.imageUrl = originalPlaylist.imageUrl;
                                        expander.link = originalPlaylist.link;
                                        expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypesStrings).build();
                                    } else {
                                        expandedPlaylist = null;
                                    }
                                } else {
                                    // No resources
                                    expandedPlaylist = null;
                                }
                            } else {
                                // There is no originalPlaylist
                                expandedPlaylist = null;
                            }
                        }
                        // Cancellation during expand wins even if a playlist was built, and
                        // currentPlaylist then stays the original.
                        if (expander != null && expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistID);
                            return;
                        }
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the original playlist, before currentPlaylist is
                            // replaced by the expanded one.
                            AudioService.onPlaylistExpanded(originalPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent expandedIntent = new Intent();
                                expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                expandedIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
                                localBroadcastManager.sendBroadcast(expandedIntent);
                            }
                            // Saving runs within this same call, so status moves from EXPANDED to
                            // SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // Never managed to generate an expanded playlist
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    } else {
                        // There is no playlist to expand
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else if (ACTION_SAVE.equals(action)) {
                    // SAVING is set even when savePlaylist will reject the input, so a null
                    // currentPlaylist briefly shows SAVING, then ERROR_SAVING.
                    setStatus(PlaylistStatus.SAVING);
                    final Playlist playlist = currentPlaylist;
                    final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    savePlaylist(playlist, filename);
                } else if (ACTION_CANCEL.equals(action)) {
                    // Cancellation is handled in onStartCommand
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs at once on the main thread, while
            // onHandleIntent would see CANCEL only after the current job ends.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued for onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every status change goes through here so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PREF_STATUS, status);
    }

    /**
     * Each error broadcast carries the current status name; filename and playlist ID are added
     * only when not null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistID);
        }
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
        localBroadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Replaces loader with one wrapping the playlist, so a CANCEL during the save reaches it
     * through onStartCommand, while onDestroy skips it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    saved = true;
                } catch (IOException e) {
                    // An IOException leaves saved false, so the failure is reported below.
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void saveStatusPref(String prefName, PlaylistStatus prefValue) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, prefValue.name());
                // commit blocks until written, which is acceptable on the worker thread and makes
                // the new status visible to getStatus before the next step.
                editor.commit();
            }
        }
    }
}
