/*
 * Runs playlist requests one at a time on an IntentService worker thread: loading a playlist file,
 * expanding the loaded playlist with four resource string arrays, and saving a playlist to a file.
 * Each step records a PlaylistStatus in a volatile field and in private shared preferences, so
 * other components can query progress through the static helpers, and results are announced
 * through local broadcasts. The current playlist sits in a static field shared with the rest of
 * the app, and expand and save read it, so a load (or setLoadedPlaylist) has to come first. Cancel
 * intents are handled in onStartCommand on the main thread, so they can reach a loader or expander
 * that is still working on the worker thread.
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

public class Audio622067_PlaylistManager extends IntentService {

    /**
     * Returns the same text as ACTION_PREFIX, so code outside this class can build or match this
     * service's action and broadcast names.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app805204.Audio622067.PlaylistManager.";
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app805204.Audio622067.PlaylistManager.";
    /**
     * Extra keys use this prefix, which lacks the Audio622067 segment that ACTION_PREFIX has, so
     * callers must build extras from these constants and not from getActionPrefix().
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app805204.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    /**
     * Every broadcast below is sent with CATEGORY_DEFAULT through the local broadcaster, so only
     * receivers registered in this process with these actions get them.
     */
    private static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Status is persisted under this preference file and key so that getStatus can read it from
     * any ContextWrapper, even when no service instance exists.
     */
    private static final String STATUS_PREFS = "com.mivorio.dev731714.app805204.Audio622067.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum file age for a load intent that carries no max-age extra.
     */
    private static final long ONE_DAY_MILLISECS = 86400000; // 1000 * 60 * 60 * 24

    /**
     * Last value passed to setStatus; the error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Replaced by each load and each save, so at any moment it holds whichever loader ran last.
     */
    private volatile Playlist.PlaylistLoader storage; // may be accessed from another thread via cancel intents
    private volatile Playlist.PlaylistExpander expander; // may be accessed from another thread via cancel intents
    /**
     * Only set to true, in onStartCommand; once set, every later load or expand handled by this
     * instance takes its cancelled branch.
     */
    private volatile boolean cancelled;


    // currently loaded playlist, shared with the rest of the app
    private static Playlist loadedPlaylist = null;



    public Audio622067_PlaylistManager() {
        // The name is passed to IntentService for its worker thread.
        super("Audio622067_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every send helper depends on it being set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancel while still on the main thread, before the worker thread handles the queued intents
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service regardless of other start
                // requests, so onDestroy also runs and cancels any unfinished loader or expander.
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

                // load playlist file with specified filename
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the file may be at most one day old; createLoadIntent passes
                // 0, which turns the age check in loadPlaylist off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING; the error
                // broadcast then carries no filename extra.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The service flag and the loader's own state are both checked, because a
                    // cancel can arrive while loadPlaylist is running and the loader may finish
                    // without noticing it.
                    if (!cancelled && ((storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled()))) {
                        if (playlist != null) {
                            // loaded successfully
                            if (playlist != null) {
                                // notify receivers that playlist is loaded
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending so that a receiver calling
                                // getLoadedPlaylist on receipt sees the new playlist.
                                loadedPlaylist = playlist; // share playlist with receivers of the broadcast
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // playlist was not loaded from the file
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so receivers can tell why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            // loadedPlaylist is left unchanged
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Any result from a cancelled load is dropped and the shared playlist is
                        // not replaced.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // notify (other threads) of error
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // notify (other threads) of error
                    sendErrorBroadcast(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // build the full playlist from the resource arrays and the loaded playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot of the static field, so the whole expansion works on one playlist
                // even if the static is replaced meanwhile.
                final Playlist loadedPlaylist = Audio622067_PlaylistManager.loadedPlaylist;
                if (loadedPlaylist != null) {
                    final String playlistId = loadedPlaylist.id;

                    // All four ids default to 0, which is not a valid resource id, so callers must
                    // supply every one of them for getStringArray to succeed.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that arrived before expansion started: nothing is built and the
                    // error broadcast names the loaded playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {

                        final Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so that a cancel intent or onDestroy can cancel it
                            // while expand is running.
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {

                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // get playlist-wide values
                                expander.author = loadedPlaylist.author;
                                expander.description = loadedPlaylist.description;
                                expander.link = loadedPlaylist.link;
                                expander.imageUrl = loadedPlaylist.imageUrl;

                                // combine resources and loaded playlist
                                playlist = expander.expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }


                    // Cancellation is checked first, so a playlist built by an expander that was
                    // cancelled part way is discarded.
                    if (expander != null && expander.isCancelled()) {

                        // notify (other threads) of the cancellation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (playlist != null) {

                        // notify (other threads) with the expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion; the
                        // static field is only replaced below.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the shared one before the broadcast,
                            // so receivers and any later save see it.
                            Audio622067_PlaylistManager.loadedPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Runs on the same worker thread after the expanded broadcast;
                        // savePlaylist sends its own SAVED or error broadcast.
                        if (saveAfterExpand) {
                            // save the expanded playlist if requested
                            savePlaylist(playlist, filename);
                        }
                    } else {

                        // notify (other threads) of error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    // Expand needs a playlist from an earlier load or setLoadedPlaylist; without
                    // one it reports ERROR_EXPANDING with no filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // save expanded playlist to new playlist file with specified filename
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the last load, expand or setLoadedPlaylist left in the static
                // field; a null playlist ends as ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand
            }
        }
    }

    /**
     * The field feeds the broadcasts of this instance and the preference feeds the static queries
     * used by other components; both are written on every change.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        saveStatus(STATUS_KEY, _status);
    }

    /**
     * Reads the persisted status, e.g. after setStatus(SAVING) it returns SAVING; if the key was
     * never written it returns UNKNOWN. Only names written by saveStatus are stored, so valueOf
     * receives a real constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * True while a load or expansion is recorded as in progress, by reading the persisted status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code supply the playlist that expand and save work on without loading a file.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a getStatus call that runs after setStatus
                // returns sees the new value; setStatus is only called from the worker-thread
                // paths.
                editor.commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        // While saving, storage holds the save loader created in savePlaylist, so it is left to
        // finish rather than marked cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            // cancel unfinished playlist loading
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            // cancel unfinished playlist expansion
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * fresh enough; otherwise returns null, with the reason in status. Example: start 10,000,000
     * and timestamp 9,000,000 give an age of 1,000,000 ms, within the one-day default of
     * 86,400,000; a timestamp later than start gives a negative age and counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // A new loader for each call, stored in the field so a cancel intent can mark it while
        // load runs.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before loading, so the file age is measured from when the request started.
                final long start = System.currentTimeMillis();
                storage.load(this, filename);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    final long fileAge = start - storage.timestamp;
                    // maxAgeMillis of 0 or less disables the check, which is how createLoadIntent
                    // accepts files of any age.
                    if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
                        // the file is too old
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;

            } catch (FileNotFoundException e) {
                // Caught before IOException, of which it is a subclass, so a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }

        return result;
    }

    /**
     * Ends in exactly one of two outcomes: SAVED with a saved broadcast, or ERROR_SAVING with an
     * error broadcast; a null playlist or a null or empty filename goes straight to the error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces storage with a loader wrapping the playlist; this is why onDestroy checks
            // for SAVING before cancelling storage.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    // notify (other threads) that playlist file has been saved
                    sendSavedBroadcast(filename);

                } catch (IOException e) {
                    e.printStackTrace();
                    // flow through to set error status
                }
            }
        }

        if (!saved) {
            // notify (other threads) of error
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void sendSavedBroadcast(String filename) {
        // notify (other threads) that playlist file has been saved
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra comes from the field, so setStatus must run before this; filename and
     * playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service; passing a max age of 0 makes the load accept the file
        // regardless of its age.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio622067_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
