/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent. A cancel request is caught earlier, in
 * onStartCommand, so it can flag the loader and expander the worker is using. Each step writes its
 * status to a volatile field and to private SharedPreferences, and the static query methods read
 * the stored copy so callers can check progress without a service instance. The playlist produced
 * by a load or expansion is kept in a static field for later expand and save requests. Outcomes
 * are reported through local broadcasts carrying the status, filename or playlist id.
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

public class Audio621932_PlaylistManager extends IntentService {

    /**
     * Shared by all instances; set here after a successful load or expansion, and read by expand
     * and save requests.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the persisted STATUS value; the broadcasts read this field, so it must be set before
     * they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, mark this loader
     * cancelled while the worker thread runs it; savePlaylist replaces it with a saving loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request and never cleared in this class.
     */
    private volatile boolean cancelled;

    public Audio621932_PlaylistManager() {
        super("Audio621932_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app805204.Audio621932.PlaylistManager.";
    }

    /**
     * Builds a LOAD intent whose max age is 0, which turns off the staleness check in
     * loadPlaylist; the one-day default applies only to intents without that extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio621932_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com." + "mivorio" + ".dev731714.app805204." + "PlaylistManager" + ".extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Updates the field and the stored copy together, so getStatus from other components and
     * broadcasts from this service agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    // The status is persisted so it can still be read after the service stops
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev731714.app805204.Audio621932.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored by enum name; getStatus turns it back into a constant with valueOf.
                editor.putString(key, value.name());
                // commit writes synchronously, so the value is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * Returns the loaded playlist, or null when loading failed, was cancelled, the file was
     * missing or the data is older than maxAgeMillis; each null case except a plain cancellation
     * records a status here and leaves reporting to the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus statusToBroadcast = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so time spent reading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load with no failure sets no status here; onHandleIntent detects the
                // cancellation afterwards.
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) {
                        statusToBroadcast = PlaylistStatus.ERROR_LOADING;
                    }
                } else {
                    // Age of the stored data: with maxAgeMillis of one day (86,400,000) and a
                    // timestamp two days back, loadedMillis is 172,800,000 and the result is
                    // STALE; a negative age, meaning a timestamp in the future, is also STALE, and
                    // a maxAgeMillis of 0 or less skips the check.
                    long loadedMillis = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (loadedMillis < 0 || loadedMillis > maxAgeMillis)) {
                        statusToBroadcast = PlaylistStatus.STALE;
                        playlist = null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent stores the playlist
                        // with setPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                statusToBroadcast = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                statusToBroadcast = PlaylistStatus.ERROR_LOADING;
            }
            if (statusToBroadcast != null) {
                setStatus(statusToBroadcast);
            }
        }
        return playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so it works from any component with a context, even when the
     * service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing was stored; a stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev731714.app805204.Audio621932.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone, so destroying the service does not mark
        // a save in progress as cancelled; a pending or running expander is cancelled in every
        // case.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // LOADING is stored before any checks so status queries see the request at once.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
                // With the extra missing the limit is one day, 86,400,000 ms; createLoadIntent
                // always sets it to 0.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // Default is one day
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading because a CANCEL arriving mid-load flags these objects
                // from the main thread; a cancellation overrides any result, even one already
                // stored as FRESH.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Here status is STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist.
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com." + "mivorio" + ".dev731714.app805204." + "PlaylistManager" + ".extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so receivers can fetch it with getPlaylist.
                        setPlaylist(playlist);
                        broadcastIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com." + "mivorio" + ".dev731714.app805204." + "PlaylistManager" + ".extra.PLAYLIST_ID", playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                // Expansion works on the playlist already held through setPlaylist; with none, it
                // ends with ERROR_EXPANDING and an error broadcast with no id.
                setStatus(PlaylistStatus.EXPANDING);
                String filename = null;
                Playlist playlist = null;
                String playlistId = null;
                Playlist playlistToExpand = getPlaylist();
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // Each extra names a string-array resource and defaults to 0 when absent.
                    int filesResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
                    // A null filename still passes the empty check, so with the flag set
                    // savePlaylist is called and ends with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Assigned to the field before expanding so a CANCEL or onDestroy
                                // can reach it.
                                expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] types = res.getStringArray(trackTypesResId);
                                    expander.description = playlistToExpand.description;
                                    expander.author = playlistToExpand.author;
                                    expander.imageUrl = playlistToExpand.imageUrl;
                                    expander.link = playlistToExpand.link;
                                    playlist = expander.expand(files, titles, descriptions, types).build();
                                }
                            }
                        }
                    }
                    // A cancellation during expand wins over any playlist that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while
                        // setPlaylist below stores the expanded one.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(playlist);
                            broadcastIntent.putExtra("com." + "mivorio" + ".dev731714.app805204." + "PlaylistManager" + ".extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs on the same worker thread after the EXPANDED broadcast and
                        // sends its own SAVED or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whichever playlist is currently held; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getPlaylist();
                String filename = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Reads the status field, so callers set the status first for the broadcast to carry it;
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com." + "mivorio" + ".dev731714.app805204." + "PlaylistManager" + ".extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com." + "mivorio" + ".dev731714.app805204." + "PlaylistManager" + ".extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com." + "mivorio" + ".dev731714.app805204." + "PlaylistManager" + ".extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which repeats its own cancellation checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Rejects a null playlist or a null or empty filename before touching the loader; on success
     * it stores SAVED and sends PLAYLIST_SAVED, on an IOException ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field means a later CANCEL targets this save, while onDestroy skips
        // it as long as status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    private void broadcastSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com." + "mivorio" + ".dev731714.app805204." + "PlaylistManager" + ".extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

}
