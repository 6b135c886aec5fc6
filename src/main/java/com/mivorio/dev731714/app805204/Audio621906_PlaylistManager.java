/*
 * Runs playlist load, expand and save jobs one intent at a time on a background worker, and
 * reports each outcome through in-process local broadcasts. Every step goes through setStatus,
 * which keeps the status in a field and also commits it to shared preferences, so the static
 * getStatus, isLoading, isExpanding and isSaving helpers can read it without a service instance. A
 * playlist announced by a load or expand broadcast becomes the static current playlist, which
 * later expand and save intents then work on. Cancel intents are acted on in onStartCommand rather
 * than on the worker, raising a flag and stopping the running loader or expander.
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
 * As an IntentService, onHandleIntent runs queued intents one after another on a single worker
 * thread, while onStartCommand and onDestroy run on the main thread.
 */
public class Audio621906_PlaylistManager extends IntentService {
    // Action codes
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcast messages
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The preferences file holds the last status under PREF_KEY_STATUS as a PlaylistStatus
     * constant name.
     */
    public static final String PREF_FILE_NAME = "com.mivorio.dev731714.app805204.Audio621906.PlaylistManager";
    public static final String PREF_KEY_STATUS = "STATUS";

    // Parameters
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";

    /**
     * These fields are volatile because the worker writes them while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader field holds either a load or a save, depending on which method made it last, and
     * onDestroy tells them apart by status.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only onStartCommand sets this flag, and only to true.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the current playlist outlives a single service instance and is shared with
     * getCurrentPlaylist and setCurrentPlaylist callers.
     */
    static private Playlist currentPlaylist;

    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio621906_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio621906_PlaylistManager() {
        super("Audio621906_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any running load or expand task
        if (status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handling cancel here lets it take effect while the worker is still busy with an
            // earlier intent.
            if (ACTION_CANCEL.equals(action)) {
                // Signal in-progress tasks to abort
                this.cancelled = true;

                // Abort the current load task now
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // Abort the current expand task now
                if (this.expander != null) {
                    this.expander.cancel();
                }

                // Clear the queued intents
                stopSelf();
            }
        }

        // The cancel intent is still queued for the worker, where onHandleIntent finds nothing to
        // do for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a file older than 24 * 60 * 60 * 1000 = 86,400,000 ms (one
                // day) counts as stale.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename != null && !"".equals(filename)) {
                    // Load the playlist
                    final Playlist result = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel is dropped and reported as CANCELLED_LOADING.
                    if (cancelled ||
                            (this.loader != null && this.loader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        if (result != null) {
                            // Tell the world that we're done.
                            sendBroadcast(Audio621906_PlaylistManager.BROADCAST_PLAYLIST_LOADED, filename, result, null);
                        }
                    } else {
                        // Failed to load the playlist (tell the activity that we're done)
                        sendBroadcast(Audio621906_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, filename, null, status);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The expander will work on the currently loaded playlist.
                final Playlist currentPlaylist = Audio621906_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (currentPlaylist != null) {
                    playlistId = currentPlaylist.id;
                    // The four extras are string-array resource ids that give the expander its
                    // files, titles, descriptions and track types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check here, and savePlaylist then reports
                    // ERROR_SAVING for it.
                    final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the current playlist
                    Playlist result = null;
                    // The flag is checked once before expanding; a cancel that arrives during
                    // expansion is caught by the expander check further down.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander is kept in a field so onStartCommand and onDestroy can
                            // cancel it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The list's author, description, image and link carry over to the expanded playlist.
                                this.expander.author = currentPlaylist.author;
                                this.expander.description = currentPlaylist.description;
                                this.expander.imageUrl = currentPlaylist.imageUrl;
                                this.expander.link = currentPlaylist.link;
                                result = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Expanding has been cancelled
                    if (this.expander != null && this.expander.isCancelled()) {
                        // A cancelled expander wins over any result it built, so nothing is
                        // broadcast or saved.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (result != null) {
                        // AudioService gets the snapshot taken before expanding, while the
                        // broadcast below makes result the new current playlist.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the AudioService that the playlist has been expanded.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        // Tell the world that we're done.
                        if (result != null) {
                            sendBroadcast(Audio621906_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, null, result, null);
                        }

                        if (doSave) {
                            // Saving runs in the same intent after the broadcast, moving the
                            // status from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is neither a playlist id nor a filename to
                    // report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    public static String getActionPrefix() {
        // The fields above call this during class initialisation to build their names.
        return "com.mivorio.dev731714.app805204.Audio621906" + ".PlaylistManager.";
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Each load replaces the loader field, so cancelling affects only the most recent loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Open the playlist file and only read it if it is not older than maxAge
                final long now = System.currentTimeMillis();
                // The time is taken before loading, so a slow read does not add to the file's
                // measured age.
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, checkAge is
                    // 90,000,000, above maxAge, so the status is STALE and null is returned.
                    final long checkAge = now - loader.timestamp;
                    // A negative age means the file's timestamp lies after now, and that is
                    // treated as stale too.
                    if (maxAge > 0 && (checkAge < 0 || checkAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader built around the playlist does the writing, and it replaces the loader
            // field that onDestroy checks.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                // Save the playlist
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // Report the error to the user
            setStatus(PlaylistStatus.ERROR_SAVING);
            // A null playlist or a null or empty filename lands here without touching any file.
            broadcastError(filename, null);

        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        // LocalBroadcastManager delivers only to receivers in the same process.
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every error broadcast carries the status name, so receivers can tell cancellation from
        // failure.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The status parameter hides the field; when it is null, no status extra is added.
     */
    private void sendBroadcast(String broadcastAction, String filename, Playlist playlist, PlaylistStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcastAction);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (status != null) {
            broadcast.putExtra(EXTRA_STATUS, status.name());
        }
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist != null) {
            // The announced playlist becomes the current one
            currentPlaylist = playlist;
            // Only the id goes into the intent; the playlist object itself is reached through
            // getCurrentPlaylist.
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Reads the status the service last committed, giving UNKNOWN when no status has ever been
     * stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_KEY_STATUS)) {
            String status = preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf needs the exact constant name, which putStatus always writes.
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // An expand also counts as loading here.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // An expand also counts as saving, since it may save once finished.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void setStatus(PlaylistStatus status) {
        // The field serves this instance's broadcasts, and the preference serves the static
        // readers.
        this.status = status;
        putStatus(PREF_KEY_STATUS, status);
    }

    private void putStatus(String prefKey, PlaylistStatus state) {
        final SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefKey, state.name());
                // commit writes synchronously, so a reader that runs after setStatus returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
