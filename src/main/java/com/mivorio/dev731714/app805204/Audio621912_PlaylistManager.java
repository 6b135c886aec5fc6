/*
 * Runs playlist work (loading from a file, expanding with string-array resources, saving to a
 * file) on the IntentService worker thread, and reports each outcome as a local broadcast. The
 * current status lives in a volatile field and is also written to private SharedPreferences under
 * "STATUS", so other components can query it through the static readStatus helpers without binding
 * to the service. A static field holds the last loaded or expanded playlist: LOAD fills it on
 * success, EXPAND reads it and replaces it with the expanded result, and SAVE writes it out.
 * CANCEL is handled in onStartCommand on the calling thread, marking the loader and expander
 * cancelled before the service stops; onDestroy cancels them the same way.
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

public class Audio621912_PlaylistManager extends IntentService
{
    public Audio621912_PlaylistManager()
    {
        super("Audio621912_PlaylistManager");
    }
    /**
     * Shared by every instance and by static callers. It is set by setLoadedPlaylist,
     * broadcastLoaded and broadcastExpanded, and read by the EXPAND and SAVE actions.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread. broadcastError reads this field, so a status must be set before
     * that broadcast is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent. After a load it is checked together with the loader and
     * expander flags, and it is checked again before an expansion starts.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    
    public static String getPrefix()
    {
        return "com.mivorio.dev731714.app805204.Audio621912.PlaylistManager.";
    }
    
    /**
     * Passes a max age of 0, which turns off the staleness test in loadPlaylist, so a file loaded
     * this way is accepted however old its timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filepath)
    {
        final Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621912.PlaylistManager.action.LOAD", null, context, Audio621912_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", filepath);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    static void setLoadedPlaylist(final Playlist loadedPlaylist) {
        Audio621912_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }
    
    /**
     * Returns UNKNOWN when the preferences are missing or no status has been written yet. The
     * stored string goes to valueOf, so it must be the name of a PlaylistStatus constant, as
     * written by putStatus.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app805204.Audio621912.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    static Playlist getLoadedPlaylist() {
        return Audio621912_PlaylistManager.loadedPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These helpers read the persisted status rather than the instance field, so they can be
     * called from outside the service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers depend on this manager, so it has to be obtained before any intent
        // is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the write is not interrupted. Otherwise a
        // running or pending load is cancelled by setting its state directly.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService can pass a null intent when the service is restarted; there is no work to
        // do in that case.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev731714.app805204.Audio621912.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
            // With no extra present the limit defaults to 86,400,000 ms, which is 24 hours.
            // createLoadIntent always supplies 0 instead.
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // An empty or null filename fails straight away. If the filename is null,
            // broadcastError leaves out the FILENAME extra.
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist loaded = this.loadPlaylist(filename, maxAgeMillis);
            // A cancel from any source (the service flag, the loader or the expander) discards the
            // result and reports CANCELLED_LOADING instead.
            if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                if (loaded != null) {
                    this.broadcastLoaded(filename, loaded);
                    return;
                }
                // A null result that was not cancelled carries whatever status loadPlaylist left
                // behind, for example STALE or NOT_FOUND.
                final Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev731714.app805204.Audio621912.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(broadcast);
            }
            else {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
            }
        }
        else if ("com.mivorio.dev731714.app805204.Audio621912.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Takes a local copy of the static field so that a concurrent setLoadedPlaylist cannot
            // change the playlist partway through the expansion.
            final Playlist loadedPlaylist = Audio621912_PlaylistManager.loadedPlaylist;
            Playlist playlist = null;
            if (loadedPlaylist != null) {
                final String id = loadedPlaylist.id;
                // All four resource IDs are needed. 0 is not a valid resource ID, so
                // getStringArray would throw Resources.NotFoundException for any ID left at its
                // default.
                final int filesResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME");
                // Saving needs a non-empty filename and the flag. A null filename still passes
                // this test, but savePlaylist then rejects it and reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else if (loadedPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // The expander takes the id and title from the loaded playlist, plus
                        // author, description, image URL and link copied below. expand receives
                        // the four parallel arrays.
                        this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander expander = this.expander;
                            expander.author = loadedPlaylist.author;
                            expander.description = loadedPlaylist.description;
                            expander.imageUrl = loadedPlaylist.imageUrl;
                            expander.link = loadedPlaylist.link;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancellation during expand takes priority over any playlist it may have
                // produced.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, id);
                }
                else {
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion.
                        // broadcastExpanded then stores the expanded result in the static field.
                        AudioService.onPlaylistExpanded(loadedPlaylist);
                        this.broadcastExpanded(playlist);
                        // The save runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                        return;
                    }
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, id);
                }
            }
            else {
                // Nothing has been loaded, so there is no playlist or id to report.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
            }
        }
        else if ("com.mivorio.dev731714.app805204.Audio621912.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is currently in the static field. A null playlist or
            // filename ends in ERROR_SAVING.
            this.savePlaylist(Audio621912_PlaylistManager.loadedPlaylist, intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME"));
        }
        else if ("com.mivorio.dev731714.app805204.Audio621912.PlaylistManager.action.CANCEL".equals(action)) {}
    }
    
    /**
     * Returns a playlist only if the load was not cancelled, did not fail and is fresh enough. A
     * cancelled or failed load returns null and leaves the status at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            PlaylistStatus playlistStatus;
            try {
                // The clock is read before load, so the time spent loading does not count towards
                // the age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // Example: with a max age of 86,400,000 and a stored timestamp 90,000,000 ms
                    // before the start, the age exceeds the limit, so the status is STALE and null
                    // is returned. A timestamp in the future (negative age) is also stale. A max
                    // age of 0 or less skips this test.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Only the exception paths reach this point; each successful or early return has
            // already set its own status.
            this.setStatus(playlistStatus);
        }
        return playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String name) {
        if (playlist != null && name != null && !"".equals(name)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader with one that wraps the playlist to be saved. While the status
            // is SAVING, onDestroy leaves this loader running.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, name);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(name);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(name, null);
                return;
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(name, null);
    }
    
    /**
     * Updates the field and the preferences together, so readStatus in other components agrees
     * with the status used in broadcasts.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }
    
    private void putStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev731714.app805204.Audio621912.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the new status can be read
                // as soon as setStatus returns.
                edit.commit();
            }
        }
    }
    
    private void broadcastLoaded(final String filepath, final Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev731714.app805204.Audio621912.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            // The static field is assigned before sending, so a receiver that calls
            // getLoadedPlaylist gets this playlist.
            Audio621912_PlaylistManager.loadedPlaylist = loadedPlaylist;
            intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", filepath);
            intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastExpanded(final Playlist loadedPlaylist) {
        if (loadedPlaylist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev731714.app805204.Audio621912.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            Audio621912_PlaylistManager.loadedPlaylist = loadedPlaylist;
            intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }
    
    private void broadcastSaved(final String filepath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app805204.Audio621912.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", filepath);
        this.broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The STATUS extra comes from the field, so each caller sets the failure status first. Null
     * name or id arguments leave out the matching extras.
     */
    private void broadcastError(final String name, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app805204.Audio621912.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS", this.status.name());
        if (name != null) {
            intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", name);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Cancel is intercepted here, on the calling thread, because onHandleIntent would only see
        // it after the current intent had finished.
        if (intent != null && "com.mivorio.dev731714.app805204.Audio621912.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
