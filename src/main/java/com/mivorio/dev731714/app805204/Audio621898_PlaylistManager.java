/*
 * Runs playlist work on the IntentService's single background thread. A load intent reads a saved
 * playlist file and checks its age. An expand intent builds a fuller playlist from four
 * string-array resources on top of the last one, and a save intent writes the last playlist to a
 * file. The static lastPlaylist carries a result from one request to the next, so expand and save
 * only have input after a load, an expand or setLastPlaylist has set it. Every step records its
 * PlaylistStatus in memory and in shared preferences and announces the outcome by local broadcast,
 * while cancel intents are caught on the main thread and raise flags the worker checks.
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

public class Audio621898_PlaylistManager extends IntentService {
    /**
     * Latest status, mirrored to shared preferences by setStatus; volatile because onDestroy reads
     * it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate and used by every broadcast, so results are delivered only inside the app's
     * process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Raised on the main thread when a cancel intent arrives; the load path checks it after
     * reading the file, the expand path before reading resources.
     */
    private volatile boolean cancelled;
    /**
     * The loader and expander currently in use, replaced by each load, save or expand, so that
     * onStartCommand and onDestroy can reach the one in progress.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Shared across requests and with other classes through getLastPlaylist and setLastPlaylist; a
     * successful load or expand replaces it, and ACTION_SAVE writes whatever it holds.
     */
    private static Playlist lastPlaylist;

    /**
     * Actions handled in onHandleIntent, except ACTION_CANCEL, which takes effect in
     * onStartCommand before the intent is queued.
     */
    static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.action.EXPAND";
    static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.action.CANCEL";

    /**
     * For a load this names the file to read; for an expand it names the file to save to
     * afterwards.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Load age limit in milliseconds; a value of 0 or less turns the staleness check off, and a
     * one-day limit applies when the extra is absent.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Carried by not-loaded and error broadcasts as a PlaylistStatus name, which readers can turn
     * back with valueOf.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Shared-preferences file holding the persisted status under the key STATUS.
     */
    private static final String STORAGE = "com.mivorio.dev731714.app805204.Audio621898.PlaylistManager";

    /**
     * Results sent through the local broadcaster, each with CATEGORY_DEFAULT and some of the
     * extras above.
     */
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.broadcast.ERROR";


    /**
     * Builds an intent that loads the given playlist file. A max age of 0
     * disables the staleness check.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio621898_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Putting 0 explicitly keeps the one-day default in onHandleIntent from applying to
        // intents built here.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio621898_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio621898_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, since all the broadcast code reads this field.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the worker thread, one queued intent at a time in arrival order, so load, expand and
     * save never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before reading so that isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with the default 86,400,000 ms, a file written 25 hours earlier
                // (90,000,000 ms) comes back STALE; createLoadIntent passes 0, which accepts any
                // age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 1 day
                Playlist playlist = null;
                // A null or empty name stops here with ERROR_LOADING before any loader is created.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Cancellation is checked only after the load has finished, on the service flag
                // and on the current loader and expander; if any is set, even a loaded playlist is
                // neither stored nor announced, although loadPlaylist has already passed it to
                // AudioService.
                if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {
                    // A null result means the file was missing, stale or failed; the broadcast
                    // carries the status loadPlaylist stored so receivers can tell these apart.
                    if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored only here, after the cancellation check, so a later expand or
                            // save works on this playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no last playlist, expansion ends in ERROR_EXPANDING with neither a file
                // name nor an id in the error broadcast.
                Playlist loader = lastPlaylist;
                String lastPlaylistId = null;
                if (loader != null) {
                    lastPlaylistId = loader.id;

                    // Each of the four ids is passed to getStringArray below, so each must name a
                    // string-array resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveAfterFile = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving afterwards needs the boolean extra and a name other than the empty
                    // string; a null name passes this test and is then rejected by savePlaylist
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveAfterFile) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point ends the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loader.id);
                        return;
                    } else if (loader != null) {

                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Starts from the last playlist's id and title and is stored in the
                            // field so a cancel can reach it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(loader.id, loader.title);
                            if (playlistExpander != null) {

                                final String[] files = resources.getStringArray(filesResId);

                                final String[] titles = resources.getStringArray(titlesResId);

                                final String[] descriptions = resources.getStringArray(descriptionsResId);

                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The list's author, description, image and link carry over to the expanded playlist.
                                playlistExpander.author = loader.author;
                                playlistExpander.description = loader.description;
                                playlistExpander.imageUrl = loader.imageUrl;
                                playlistExpander.link = loader.link;

                                // The arrays go to expand in this order: files, titles,
                                // descriptions, track types; build returns the new playlist.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancel that reached the expander overrides any playlist it produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist that was expanded from, not the new
                        // one.
                        AudioService.onPlaylistExpanded(loader);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces its source, so a later ACTION_SAVE
                            // writes the expanded version.
                            lastPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // before SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveAfterFile);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Writes lastPlaylist; if it is null or the name is null or empty, the result is
                // ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Reads the file through a new PlaylistLoader held in playlistLoader so that it can be
     * cancelled. Returns the playlist only when the load succeeded and is fresh; every other path
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so the age is measured from when loading began.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, fileName);

                // A loader that was cancelled without failing leaves the status at LOADING; the
                // caller then reports CANCELLED_LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // A timestamp in the future gives a negative age, which also counts as stale;
                    // for example, maxAge 86,400,000 and a 30-hour-old file give an age of
                    // 108,000,000, so STALE.
                    long age = (now - playlistLoader.timestamp);
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before the caller's
                        // cancellation check.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe){
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it and broadcasts SAVED on success; a null
     * playlist, a null or empty name, or an IOException all fall through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && ! "".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in playlistLoader; onDestroy leaves it running while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returns early so that the shared error path below runs only on failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect even while the
     * worker is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // signal the loader and the expander to stop
                cancelled = true;
                if (playlistLoader != null) {
                    // The loader is stopped by setting its state directly, the expander through
                    // its cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // After stopSelf, onDestroy makes its own cancellation pass over any loader or
                // expander still running or pending.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The expander has no SAVING exception and is cancelled whenever it is running or pending.
     */
    @Override
    public void onDestroy() {
        // only cancel playlist loader if not saving
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Keeps the field and the stored copy in step; use this instead of assigning status directly
     * so readStatus sees the change.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus("STATUS", newStatus);
    }

    /**
     * commit writes synchronously, so the new status is on disk before this returns and before any
     * broadcast that follows.
     */
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(STORAGE, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the current status, so callers set the status first; a null file name or id is left
     * out of the intent.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }


    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Matches the start of the four action and five broadcast names in this class, but not the
     * extras, which lack the Audio621898 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN until a status has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(
                STORAGE, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            retVal = PlaylistStatus.valueOf(statusName);
        }
        return retVal;
    }

    static Playlist getLastPlaylist(){
        return lastPlaylist;
    }

    static void setLastPlaylist(Playlist playlist){
        lastPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * As the return expressions show, isLoading and isSaving also count EXPANDING, so during an
     * expand all three checks return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
