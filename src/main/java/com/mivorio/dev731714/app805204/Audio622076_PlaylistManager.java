/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Each step writes a status both to a volatile
 * field and to private shared preferences, so static helpers elsewhere can read the last status
 * without a service instance. A loaded or expanded playlist is kept in a static field that
 * outlives the service and is the input for later expand and save requests. A cancel request is
 * handled on the main thread as soon as it arrives: it sets flags that the worker checks between
 * steps, then stops the service.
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

public class Audio622076_PlaylistManager extends IntentService {

    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile.
     * Once set it stays set for this instance; load and expand check it, save does not.
     */
    private volatile boolean cancelled;

    /**
     * Mirrors the last value passed to setStatus. sendErrorBroadcast and the not-loaded broadcast
     * copy its name, so the status must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it survives between service instances; replaced after a successful load or expand,
     * and read by expand and save.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Replaced by each load and save, and kept so that onDestroy and a cancel request, both on the
     * main thread, can mark the running operation cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Created by each expand and kept for the same reason as playlistLoader.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio622076_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio622076_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All results go through this in-process broadcaster, so only receivers registered inside
        // the same app see them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so destroying the service does not mark a save in
        // progress as cancelled; an unfinished expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
            (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while an earlier request is still running on the worker instead of
            // waiting behind it.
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
        // The cancel intent is still queued by the superclass; onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 86,400,000 ms, which is 24 hours; a value of zero or less turns
                // the age check off in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked after loading because a cancel may arrive while loadPlaylist runs;
                    // any one of the three signals discards the result.
                    if (!cancelled &&
                        (playlistLoader == null || !playlistLoader.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled()))
                    {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so that receivers calling
                            // getSharedPlaylist see the new playlist.
                            sharedPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        } else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason loadPlaylist recorded, for example NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist left by an earlier load or expand; with none,
                // the request fails at once with ERROR_EXPANDING.
                final Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    String plid = playlist.id;
                    // Each extra names a string-array resource. A missing extra gives 0, which is
                    // never a valid resource id, so getStringArray throws
                    // Resources.NotFoundException.
                    int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int playlistDescsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int playlistTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs a non-empty file name and the save flag. A null name passes
                    // this first test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !("".equals(fileName));

                    saveAfterExpanding =
                        saveAfterExpanding &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (!cancelled) {
                        if (playlist != null) {
                            Resources resMgr = getResources();
                            if (resMgr != null) {
                                // Stored in the field before expanding so that a cancel arriving
                                // during expand can reach it.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null) {
                                    String[] files = resMgr.getStringArray(playlistFilesResId);
                                    String[] titles = resMgr.getStringArray(playlistTitlesResId);
                                    String[] descs = resMgr.getStringArray(playlistDescsResId);
                                    String[] types = resMgr.getStringArray(playlistTypesResId);
                                    // The constructor takes only the id and title, so the rest of
                                    // the source metadata is copied across here.
                                    playlistExpander.description = playlist.description;
                                    playlistExpander.author = playlist.author;
                                    playlistExpander.link = playlist.link;
                                    playlistExpander.imageUrl = playlist.imageUrl;
                                    expandedPlaylist = playlistExpander.expand(files, titles, descs, types)
                                        .build();
                                }
                            }
                        }
                    } else {
                        // A cancel seen before the expander exists ends the request without
                        // reading any resources.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    }
                    // The expander may be cancelled while expand runs, so this check comes before
                    // anything is published.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, plid);
                        return;
                    }
                    if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the shared playlist here means a later ACTION_SAVE writes
                            // the expanded version.
                            sharedPlaylist = expandedPlaylist;
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }

                        // The save runs in the same worker call, so its SAVED or ERROR_SAVING
                        // status follows EXPANDED and a separate saved or error broadcast is sent.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, plid);

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static playlist holds at this moment; savePlaylist handles a
                // null playlist or name.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Reads what the last setStatus wrote, so it works from any context without a running service,
     * and gives UNKNOWN when nothing is stored. A stored name that matches no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrap) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            ctxWrap.getSharedPreferences("com.mivorio.dev731714.app805204.Audio622076.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                String statusStr =
                    prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }
        return result;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
            getSharedPreferences("com.mivorio.dev731714.app805204.Audio622076.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the new value is stored
                // before the broadcast that follows, and a receiver calling readStatus sees it.
                ed.commit();
            }
        }
    }

    /**
     * The status name is always included; the file name and playlist id are added only when
     * non-null, so receivers must allow either one to be absent.
     */
    private void sendErrorBroadcast(String filename, String plid) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (plid != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, plid);
        broadcastManager.sendBroadcast(errorIntent);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty name, gives ERROR_SAVING without touching storage.
        if (playlist == null || filename == null || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);

        } else {

            setStatus(PlaylistStatus.SAVING);

            // The new loader replaces playlistLoader; because the status is already SAVING,
            // onDestroy does not mark it cancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {

                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }

            }
        }
    }

    /**
     * Returns the playlist only when the file loads without cancellation or failure and is fresh
     * enough; otherwise it returns null, and the status says why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {

            try {

                // The time is taken before loading so that the load's own duration does not count
                // toward the age.
                final long nowMs = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                // A loader that was cancelled but did not fail sets no status here; onHandleIntent
                // then sees it cancelled and reports CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    // Example: a timestamp 3,600,000 ms before nowMs with the default maximum of
                    // 86,400,000 is in range, so the result is FRESH. A timestamp later than nowMs
                    // gives a negative age, which is STALE unless the check is turned off.
                    final long ageMs = nowMs - playlistLoader.timestamp;

                    if (maxAgeMillis <= 0 || (ageMs >= 0 && ageMs <= maxAgeMillis)) {

                        result = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);

                    } else {

                        setStatus(PlaylistStatus.STALE);
                    }

                } else if (playlistLoader.hasFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                }

            } catch (FileNotFoundException e) {

                // FileNotFoundException extends IOException, so it has to be caught first; a
                // missing file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }
        return (result);
    }

    public static String getActionPrefix() {
        // The static initializers below build every action and broadcast name from this prefix, so
        // receivers filtering on those names must match it exactly.
        return ("com.mivorio.dev731714.app805204.Audio622076.PlaylistManager.");
    }

    static Playlist getSharedPlaylist() {
        return (sharedPlaylist);
    }

    static void setSharedPlaylist(Playlist sharedPlaylist) {
        Audio622076_PlaylistManager.sharedPlaylist = sharedPlaylist;
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent(
            ACTION_LOAD, null, ctx, Audio622076_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the freshness check, so a load started this way accepts a
        // file of any age.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return (loadIntent);
    }

    /**
     * These compare the persisted status, so they reflect the last status written by any instance,
     * even one that is no longer running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrap) {
        PlaylistStatus status = readStatus(ctxWrap);
        return
            (status == PlaylistStatus.LOADING ||
             status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctxWrap) {
        PlaylistStatus status = readStatus(ctxWrap);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrap) {
        PlaylistStatus status = readStatus(ctxWrap);
        return
            (status == PlaylistStatus.SAVING ||
             status == PlaylistStatus.EXPANDING);
    }

    /**
     * Extra keys use a different prefix from the actions and broadcasts, so senders and receivers
     * should use these constants rather than build the names themselves.
     */
    final static String EXTRA_MAX_AGE_MILLISECS =
        "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_STATUS =
        "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
    final static String EXTRA_FILENAME =
        "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    final static String EXTRA_PLAYLIST_ID =
        "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
    final static String EXTRA_FILES_RES_ID =
        "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID =
        "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID =
        "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID =
        "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_SAVE_AFTER_EXPANDING =
        "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    final static String PREF_KEY_STATUS =
        "STATUS";

    /**
     * Private, so only code in this class can name these actions; createLoadIntent builds the load
     * request.
     */
    private final static String ACTION_LOAD =
        getActionPrefix() + "action.LOAD";

    private final static String ACTION_EXPAND =
        getActionPrefix() + "action.EXPAND";

    private final static String ACTION_SAVE =
        getActionPrefix() + "action.SAVE";

    private final static String ACTION_CANCEL =
        getActionPrefix() + "action.CANCEL";

    /**
     * Broadcasts are sent with CATEGORY_DEFAULT added to the action.
     */
    private final static String BROADCAST_PLAYLIST_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    private final static String BROADCAST_PLAYLIST_NOT_LOADED =
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    private final static String BROADCAST_PLAYLIST_EXPANDED =
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    private final static String BROADCAST_PLAYLIST_SAVED =
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    private final static String BROADCAST_ERROR =
        getActionPrefix() + "broadcast.ERROR";

}
