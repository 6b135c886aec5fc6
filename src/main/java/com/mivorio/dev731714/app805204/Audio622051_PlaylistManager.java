/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast carrying the filename, playlist id or status name.
 * A static current playlist links the steps: a load or expansion replaces it, while expand and
 * save read it, so expanding needs a prior load or setCurrentPlaylist. Every step records a
 * PlaylistStatus through setStatus in both a field and shared preferences, so other components can
 * poll it with getStatus and the is-helpers. Cancel requests are handled in onStartCommand on the
 * main thread, setting flags the worker checks after loading or expanding.
 */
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
 * An {@link IntentService} subclass for handling asynchronous Playlist related requests in
 * a service on a separate handler thread.
 *
 * @see IntentService
 */
public class Audio622051_PlaylistManager extends IntentService {
    /**
     * Created in onCreate, before any intent reaches onHandleIntent; every result broadcast goes
     * through it and so stays within the app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
     * onDestroy read them on the main thread to cancel the work in progress.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Mirrors the value last written to preferences by setStatus; the broadcasts take EXTRA_STATUS
     * from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives each service instance; set by a successful load or expansion and by
     * setCurrentPlaylist, read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Only ever set to true, in onStartCommand; nothing here resets it, so once a cancel arrives,
     * later load and expand requests in this instance report cancellation too.
     */
    private volatile boolean cancelled;

    //  Preference keys
    public static final String STATUS_PREFS_NAME = "com.mivorio.dev731714.app805204.Audio622051.PlaylistManager";
    /**
     * Key for the status name in the STATUS_PREFS_NAME file; getStatus parses the stored string
     * back with PlaylistStatus.valueOf.
     */
    private static final String STATUS_PREFS_STATUS = "STATUS"; //  PlaylistStatus

    //  Intent actions
    public static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio622051.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio622051.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio622051.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio622051.PlaylistManager.action.CANCEL";

    //  Intent broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio622051.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio622051.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio622051.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio622051.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.Audio622051.PlaylistManager.broadcast.ERROR";

    //  Intent extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of 0 or less turns the age check in loadPlaylist off; when the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
    /**
     * These four extras hold string-array resource ids read during expansion; a missing extra
     * yields 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Returns the shared instance as is; null until a load or setCurrentPlaylist supplies one.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Matches the start of the action and broadcast names, but not of the extra keys, which use a
     * different prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev731714.app805204.Audio622051.PlaylistManager.";
    }

    /**
     * Reads preferences instead of the status field so any component can ask, whether or not the
     * service is running; a missing key gives UNKNOWN. Values are stored via name(), so valueOf
     * reads them back as the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS_PREFS_STATUS))
                result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Sets max age 0 so the load skips the staleness check, because loadPlaylist compares the age
     * only when the limit is above zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audio622051_PlaylistManager.ACTION_LOAD, null, context, Audio622051_PlaylistManager.class);
        loadIntent.putExtra(Audio622051_PlaylistManager.EXTRA_FILENAME, filename);
        loadIntent.putExtra(Audio622051_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return loadIntent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads preferences once so both comparisons test the same status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio622051_PlaylistManager() {
        super(Audio622051_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //  Local broadcaster for the results of this service
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
     * effect while an earlier request is still running on the worker. The cancel intent is still
     * passed to super and queued, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // The loader is cancelled by setting its state field directly; the load branch later
            // sees this through isCancelled.
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (playlistExpander != null)
                playlistExpander.cancel();

            //  Stop ourselves
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone so a save in progress is not cut off; a loading
        // loader and any pending or running expander are cancelled as the service goes away.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    /**
     * Returns the loaded playlist, or null when the file is stale, missing or unreadable, or when
     * the loader was cancelled or failed. The first three cases set STALE, NOT_FOUND or
     * ERROR_LOADING; the last two leave the status as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before loading so onStartCommand or onDestroy can cancel it
        // mid-load.
        playlistStore = new Playlist.PlaylistLoader(); //  For possible cancellation
        if (playlistStore == null)
            return null;

        Playlist playlist = null;
        try {
            // Taken before the load so time spent reading the file doesn't count toward the
            // playlist's age.
            final long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                // For example, with the one-day default of 86,400,000 ms and a timestamp
                // 90,000,000 ms before now, age exceeds the limit and the result is STALE; a
                // timestamp after now gives a negative age, also STALE.
                long age = now - playlistStore.timestamp;

                //  Don't load the playlist if it's too old
                if (maxAgeMillis > 0) {
                    if (age < 0 || age > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }

                //  Playlist is still alive and valid. Load it
                playlist = playlistStore.getPlaylist(this);

                //  Playlist is loaded
                setStatus(PlaylistStatus.FRESH);

                //  Set on the AudioService
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first for a
            // missing file to report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Runs on the worker thread, one queued intent at a time, so load, expand and save never
     * overlap within this service; an intent with no action or an unknown one does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                final Playlist playlist;
                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // then omits the filename when it is null.
                if (filename != null && !"".equals(filename))
                    playlist = loadPlaylist(filename, maxAgeMillis);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading, so a cancel that arrived during the load wins over a
                // playlist that was loaded anyway, and the status becomes CANCELLED_LOADING.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) { //  Was this call cancelled?
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers calling getCurrentPlaylist already
                    // see the new playlist.
                    Audio622051_PlaylistManager.currentPlaylist = playlist;
                    responseIntent.putExtra(EXTRA_FILENAME, filename);
                    responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    //  Broadcast the intent
                    broadcastManager.sendBroadcast(responseIntent);
                } else {
                    Intent responseIntent = new Intent();
                    responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status name so receivers can tell STALE, NOT_FOUND and
                    // ERROR_LOADING apart; if the loader failed without an exception, the name is
                    // still LOADING.
                    responseIntent.putExtra(EXTRA_STATUS, status.name());
                    responseIntent.putExtra(EXTRA_FILENAME, filename);

                    //  Broadcast the intent
                    broadcastManager.sendBroadcast(responseIntent);
                }
            } else
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Intent responseIntent;
                // The static field is read once into a local so the rest of this request works on
                // one playlist even if setCurrentPlaylist runs meanwhile.
                final Playlist currentPlaylist = Audio622051_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = currentPlaylist.id;

                //  Get the last few things from the intent
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // "".equals(null) is false, so a null filename with the flag set still makes save
                // true, and savePlaylist then reports ERROR_SAVING.
                final boolean save = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Checked before any resources are read so an already cancelled request does no
                // expansion work.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else
                if (currentPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {

                        // Kept in the field so a cancel from onStartCommand or onDestroy can stop
                        // this expansion.
                        playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title); //  For possible cancellation
                        if (playlistExpander != null) {
                            final String[] allFiles = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The list's author, description, image and link carry over to the expanded playlist.
                            playlistExpander.description = currentPlaylist.description;
                            playlistExpander.author = currentPlaylist.author;
                            playlistExpander.imageUrl = currentPlaylist.imageUrl;
                            playlistExpander.link = currentPlaylist.link;

                            playlist = playlistExpander.expand(allFiles, titles, descriptions, trackTypes).build(); //  If cancelled Expander will fail
                        }
                    }
                }

                // Tested before the result so a cancelled expansion reports CANCELLED_EXPANDING
                // even if expand returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) { //  Was this call cancelled?
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    //  Notify the AudioService about the expanded playlist
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if (playlist != null) {
                        responseIntent = new Intent();
                        responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast, so
                        // receivers and later SAVE requests see it.
                        Audio622051_PlaylistManager.currentPlaylist = playlist;
                        responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        //  Broadcast the intent
                        broadcastManager.sendBroadcast(responseIntent);
                    }

                    // The save runs in this same worker call after the EXPANDED broadcast, so
                    // receivers get EXPANDED first and then SAVED or an error.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the shared playlist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist currentPlaylist = Audio622051_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else
            if (ACTION_CANCEL.equals(action)) {

                //  Cancellation is handled in onStartCommand

            }
        }
    }

    /**
     * On success sets SAVED and broadcasts the filename; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast. The return
     * inside the try is what skips that error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field while status is SAVING, which is what makes onDestroy leave this
            // save running.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
                return;

            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and preferences in step; commit writes synchronously, so getStatus elsewhere
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(STATUS_PREFS_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_FILENAME, filename);

        //  Broadcast the intent
        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * The status name is always included; filename and playlist id only when non-null, so
     * receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent responseIntent = new Intent();
        responseIntent.setAction(BROADCAST_ERROR);
        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
        responseIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) responseIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        //  Broadcast the intent
        broadcastManager.sendBroadcast(responseIntent);
    }

    /**
     * setStatus, the only caller, always passes STATUS_PREFS_STATUS as the key.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(key, status.name());
                sharedPrefsEditor.commit();
            }
        }
    }
}
