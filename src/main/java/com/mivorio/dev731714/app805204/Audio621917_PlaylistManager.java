/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and accepts it only if its timestamp falls within the requested age. An
 * expand builds a new playlist from the current one plus four string-array resources, and can save
 * the result. A save writes the current playlist to a named file. The accepted playlist is kept in
 * a static field shared with callers, each status change is also written to shared preferences for
 * the static query helpers, and a cancel intent is acted on in onStartCommand as it arrives, while
 * another request may still be running.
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

public class Audio621917_PlaylistManager extends IntentService {
    /**
     * Replaced only after a successful load or expand, or through setCurrentPlaylist; being
     * static, it stays readable after the service instance is destroyed.
     */
    private static Playlist currentPlaylist;

    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app805204.Audio621917.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries the status name in error and not-loaded broadcasts, so receivers can tell NOT_FOUND,
     * STALE, CANCELLED_LOADING and the other outcomes apart.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";

    // 24 hours
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Shared-preferences file holding the last status under PREF_KEY_STATUS; setStatus writes it
     * and readStatus reads it back.
     */
    private static final String PREFERENCE_FILE = "com.mivorio.dev731714.app805204.Audio621917.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * In-memory copy of the last status, read when building error broadcasts and in onDestroy;
     * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced on every load and save, and cancelled from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Set only by a cancel intent and never cleared here, so later load and expand requests in the
     * same service instance report cancellation.
     */
    private volatile boolean cancelled;

    public Audio621917_PlaylistManager() {
        super("Audio621917_PlaylistManager");
    }

    static Intent createLoadIntent(Context caller, String playlist) {
        Intent intent = new Intent(ACTION_LOAD, null, caller, Audio621917_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlist);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the age check
     * passes; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves
     * it at LOADING when the loader failed or was cancelled without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        fileStore = new Playlist.PlaylistLoader();

        if (fileStore != null) {
            try {
                // The time is taken before loading, so the duration of the load is not added to
                // the file's age.
                final long now = System.currentTimeMillis();
                fileStore.load(this, filename);

                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    final long fileAge = now - fileStore.timestamp;

                    // Example: with maxAge 86400000 and a file saved 90000000 ms before now,
                    // fileAge exceeds maxAge and the status becomes STALE. A negative age, from a
                    // timestamp later than now, is also treated as stale.
                    if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                        playlist = fileStore.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here; the broadcast and the currentPlaylist update
                        // happen later in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast
     * without touching fileStore.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }

        else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileStore means a cancel arriving during the save marks this save loader,
            // while the SAVING status keeps onDestroy from doing so.
            fileStore = new Playlist.PlaylistLoader(playlist);

            if (fileStore != null) {
                try {
                    fileStore.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        Context ctx = context;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Each status change goes through here, so the field used for broadcasts and the persisted
     * copy read by the static helpers hold the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_KEY_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        Context context = this;
        SharedPreferences prefs = null;
        prefs = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable because status changes are made
                // on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status is copied into the broadcast, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Because the status is persisted, these helpers report the last written value even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading as well as busy.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only while it is running or pending and the status is not
        // SAVING; a running or pending expander is always cancelled.
        if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
            fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so a rejected request moves from
                // LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String playlist = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent; createLoadIntent
                // always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (playlist == null || "".equals(playlist)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlist,  null);
                }

                else {
                    Playlist loadedPlaylist = loadPlaylist(playlist, maxAge);

                    // Cancellation is checked after loading, because the loader may have stopped
                    // early. An expander left cancelled by an earlier expand also makes this load
                    // report CANCELLED_LOADING.
                    if (cancelled
                            || (fileStore != null && fileStore.isCancelled())
                            || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlist, null);
                    }

                    else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist changes only on a successful, uncancelled
                                // load.
                                currentPlaylist = loadedPlaylist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, playlist);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }

                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING when the loader failed without throwing.
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, playlist);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The playlist is expanded from whatever the last load or expand left in the
                // shared field.
                final Playlist originalPlaylist = currentPlaylist;
                String playlistId = null;
                Playlist playlist = null;

                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;
                    // A missing resource-ID extra yields 0, which getStringArray rejects with
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the save flag set
                    // savePlaylist is reached and ends in ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before building returns at once, leaving builder as it
                    // was.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    }

                    else if (originalPlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The new playlist keeps the original's id and title, and the next
                            // lines copy author, description, image URL and link onto the builder.
                            builder = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                            if (builder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descs = resources.getStringArray(descResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.author = originalPlaylist.author;
                                builder.description = originalPlaylist.description;
                                builder.imageUrl = originalPlaylist.imageUrl;
                                builder.link = originalPlaylist.link;
                                // The four arrays are passed together as per-track files, titles,
                                // descriptions and track types.
                                playlist = builder.expand(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation during expand is detected here after build returns.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                    else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the original playlist, before currentPlaylist
                            // is replaced with the expanded one.
                            AudioService.onPlaylistExpanded(originalPlaylist);

                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            // The save runs after the expanded broadcast, so the status goes
                            // EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }

                else {
                    // With no current playlist, playlistId is still null, so the error broadcast
                    // carries no ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, or replaces it with ERROR_SAVING when the
                // playlist or filename is missing.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // Ignore.
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, unlike onHandleIntent, which handles the
     * queue in order. A cancel flags and cancels the current loader and expander, then calls
     * stopSelf; it is still passed to super, which queues it, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (fileStore != null) fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (builder != null) builder.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
