/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in a private SharedPreferences file, so the static query helpers can read
 * progress from any context without holding a service instance. A loaded or expanded playlist is
 * kept in a static field that callers share through getCurrentPlaylist and setCurrentPlaylist, and
 * expansion works on that playlist, failing with ERROR_EXPANDING when none is set. Cancel requests
 * are caught in onStartCommand on the main thread, which flags the running loader or expander
 * while the worker thread is still busy with it.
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

/**
 * An {@link IntentService} subclass for managing playlists.
 */
public class Audio621919_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and kept after any one instance is destroyed; set here after a
     * successful load or expansion, and by callers through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
     * cancelled while onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the last status passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand; checked after a load finishes and before an
     * expansion starts.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast helpers use
     * it without a null check.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio621919_PlaylistManager() {
        super("Audio621919_PlaylistManager");
    }

    /**
     * Builds a LOAD request for the given file. Its max age of 0 turns off the staleness check in
     * loadPlaylist, so a file of any age is accepted, whereas an intent without that extra gets
     * the one-day default read in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        final Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621919.PlaylistManager.action.LOAD", null,
                context, Audio621919_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the content of the file named
     * @param fileName
     * @param maxAgeMillis
     * @return the loaded playlist
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the load, so a slow read does not add to the measured
                // age of the playlist.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled or failed load returns null without changing the status, which stays
                // LOADING as set by onHandleIntent; the caller then tells these cases apart.
                if (!loader.isCancelled()) {
                    if (!loader.hasFailed()) {
                        // Example: with a max age of 86,400,000 ms and a loader timestamp
                        // 90,000,000 ms ago, the age exceeds the limit, so the status becomes
                        // STALE and null is returned; a timestamp in the future gives a negative
                        // age and is also STALE.
                        long playlistAteMillis = currentTimeMillis - loader.timestamp;
                        if ((maxAgeMillis > 0) && ((playlistAteMillis < 0) || (playlistAteMillis > maxAgeMillis))) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            // Only a fresh playlist is built and handed to AudioService; the
                            // caller then makes it current and broadcasts it.
                            playlist = loader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status stored by putStatus, so it works from any component with or without a
     * running service, and returns UNKNOWN when nothing has been stored yet; putStatus stores enum
     * names, which is the form valueOf expects.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.mivorio.dev731714.app805204.Audio621919.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the common start of this service's action and broadcast names, including the
     * trailing dot.
     */
    public static String getPrefix() {
        return "com.mivorio.dev731714.app805204.Audio621919.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Stores content of the playlist in a file named
     * @param playlist
     * @param fileName
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // Null or empty input fails at once with ERROR_SAVING and an error broadcast carrying the
        // file name when there is one.
        if ((playlist == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist being written, so onDestroy and
            // onStartCommand act on this writer rather than on an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Updates both copies: the field feeds this instance's broadcasts, the stored preference feeds
     * the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev731714.app805204.Audio621919.PlaylistManager.broadcast.PLAYLIST_SAVED");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * commit() writes synchronously on the worker thread, so the new status is stored before any
     * broadcast that follows it is sent.
     */
    private void putStatus(String option, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.mivorio.dev731714.app805204.Audio621919.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(option, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers know which step failed; the file name and playlist
     * id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev731714.app805204.Audio621919.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            errorIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they report the latest step recorded, even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so a file write in progress keeps its
        // state when the service is destroyed; loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one intent at a time, in the order
        // they arrived.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.Audio621919.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the file name is checked, so a bad request still
                // moves the status on to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
                // Without the extra the age limit defaults to 86,400,000 ms, which is one day;
                // intents from createLoadIntent pass 0 instead.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation takes precedence over any result, so a playlist loaded just
                    // before a cancel is dropped and never made current.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        // A null playlist carries the recorded status in its broadcast: NOT_FOUND,
                        // ERROR_LOADING, STALE, or LOADING when the loader failed.
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent intentLoad = new Intent();
                                intentLoad.setAction("com.mivorio.dev731714.app805204.Audio621919.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                intentLoad.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // receivers that call getCurrentPlaylist see the new one.
                                setCurrentPlaylist(playlist);
                                intentLoad.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);
                                intentLoad.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(intentLoad);
                            }
                        } else {
                            final Intent intentLoad = new Intent();
                            intentLoad.setAction("com.mivorio.dev731714.app805204.Audio621919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            intentLoad.addCategory(Intent.CATEGORY_DEFAULT);
                            intentLoad.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS", status.name());
                            intentLoad.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(intentLoad);
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621919.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist current = getCurrentPlaylist();
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // The id is taken from the playlist before expansion, so cancel and error
                    // broadcasts name the playlist the request started from.
                    String playlistId = current.id;
                    // Each extra names a string-array resource; the four arrays are passed
                    // together to the expander.
                    int srcResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descRestId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typeResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a name that is not empty; a missing name passes
                    // this check and is then rejected by savePlaylist with ERROR_SAVING.
                    boolean save = !"".equals(fileName) && intent.getBooleanExtra(
                            "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancelled request is reported here and skips the result checks below.
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies id, title, author, description, image and link
                            // from the current playlist, and the resource arrays supply the track
                            // data.
                            expander = new Playlist.PlaylistExpander(current.id, current.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(srcResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descRestId);
                                String[] types = resources.getStringArray(typeResId);
                                expander.author = current.author;
                                expander.description = current.description;
                                expander.imageUrl = current.imageUrl;
                                expander.link = current.link;
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // The expander's cancel flag is checked before the result, so a cancel that
                    // arrives during expansion reports CANCELLED_EXPANDING even when a playlist
                    // was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist the expansion started from, and the
                        // expanded one becomes current only afterwards.
                        AudioService.onPlaylistExpanded(current);
                        if (playlist != null) {
                            final Intent expandIntent = new Intent();
                            expandIntent.setAction("com.mivorio.dev731714.app805204.Audio621919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            expandIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(expandIntent);
                        }
                        // Saving runs after the expanded broadcast and sets its own status, so the
                        // final stored status is SAVED or ERROR_SAVING rather than EXPANDED.
                        if (save) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621919.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A missing current playlist or file name ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev731714.app805204.Audio621919.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int startFlags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the work in
        // progress instead of waiting behind it.
        if (intent != null) {
            if ("com.mivorio.dev731714.app805204.Audio621919.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any loader or expander still
                // pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, startFlags, startId);
    }
}
