/*
 * Runs playlist work one intent at a time on the IntentService worker thread. A load reads a saved
 * playlist through Playlist.PlaylistLoader and checks its age. An expand builds a playlist from
 * string-array resources through Playlist.PlaylistExpander, starting from the statically held
 * loaded playlist, and a save writes that held playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through readStatus and the is* helpers, and each outcome is reported by local
 * broadcast. Cancel intents act from onStartCommand on the main thread by setting flags that the
 * worker checks after loading or expanding.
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
 * An {@link IntentService} subclass that handles asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio621975_PlaylistManager extends IntentService {
    /**
     * Extra keys are built from this prefix, while actions, broadcast actions and the preferences
     * file name are built from AUTHORITY.
     */
    private static final String PREFIX = "com.mivorio.dev731714.app805204.PlaylistManager.";
    private static final String AUTHORITY = "com.mivorio.dev731714.app805204.Audio621975.PlaylistManager";
    private static final String ACTION_LOAD = AUTHORITY + ".action.LOAD";
    private static final String ACTION_EXPAND = AUTHORITY + ".action.EXPAND";
    private static final String ACTION_SAVE = AUTHORITY + ".action.SAVE";
    private static final String ACTION_CANCEL = AUTHORITY + ".action.CANCEL";
    private static final String EXTRA_FILENAME = PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE = PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String ACTION_PLAYLIST_LOADED = AUTHORITY + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = AUTHORITY + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = AUTHORITY + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = AUTHORITY + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = AUTHORITY + ".broadcast.ERROR";
    private static final String STATUS = "STATUS";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It is used as the load age limit
     * only when a load intent carries no max-age extra.
     */
    private static final long MAX_AGE = 24L * 60L * 60L * 1000L;
    /**
     * The worker thread writes these, and onStartCommand and onDestroy read them on the main
     * thread, so they are volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives this service instance, which IntentService stops once its queue is
     * empty. Expand and save read it, and a successful load or expansion replaces it.
     */
    private static Playlist loadedPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * This is set only by a cancel intent and never cleared, so every later load or expand handled
     * by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio621975_PlaylistManager() {
        super(Audio621975_PlaylistManager.class.getSimpleName());
    }

    /**
     * Every action and broadcast action string starts with this value, so a receiver can match all
     * of them by prefix.
     */
    public static String getPrefix() {
        return AUTHORITY + ".";
    }

    /**
     * A max age of 0 makes loadPlaylist skip its staleness check, so a load started from this
     * intent accepts a saved file of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio621975_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        // An expansion also counts as loading.
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        // Saving may occur during expansion.
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gives UNKNOWN when no status has been stored yet. Otherwise it parses the stored name, which
     * saveStatus writes with name(), so valueOf gets an enum constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(AUTHORITY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            String statusName = prefs.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the writing loader during savePlaylist, so it is not
        // cancelled while the status is SAVING and a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader
                .isRunning())) {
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
            Playlist playlist;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename is checked, so pollers see the load begin
                // even when it fails at once with ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAge);
                // A cancel can arrive while loader.load runs, so the flags are checked after
                // loading. A cancel leads to CANCELLED_LOADING and an error broadcast, never a
                // loaded broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander !=
                        null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // loadPlaylist returns null when the file is stale, missing, unreadable, failed or
                // cancelled. For the first three, the status it set travels as the reason in the
                // not-loaded broadcast.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshotting the static field keeps one source for the whole expansion even if
                // setLoadedPlaylist replaces it meanwhile.
                final Playlist source = loadedPlaylist;
                String playlistId = null;
                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;
                final String filename;
                final boolean saveAfterExpanding;
                if (source != null) {
                    playlistId = source.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save follows only when the flag is true and the filename is not the empty
                    // string. A null filename passes this test, and savePlaylist then ends with
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is stored in the field before expand runs, so a cancel from
                        // onStartCommand can reach it mid-expansion.
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander != null) {
                            String[] fileNames = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.author = source.author;
                            expander.description = source.description;
                            expander.imageUrl = source.imageUrl;
                            expander.link = source.link;
                            playlist = expander.expand(fileNames, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expand leaves its result unused and reports CANCELLED_EXPANDING
                // instead.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the source playlist. The broadcast then makes the
                    // expanded playlist the new loadedPlaylist.
                    AudioService.onPlaylistExpanded(source);
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        // The save runs on this same worker thread after the expanded broadcast,
                        // so the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is statically held. A null playlist ends in
                // ERROR_SAVING.
                playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Keeps the field and the preferences in step. Broadcasts read the field, and other components
     * read the preferences through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        PlaylistStatus status;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // add to the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // A max age of zero or less means the saved playlist never goes stale.
                    if (maxAge > 0 && (now - loader.timestamp < 0 || now - loader.timestamp > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Only the status and AudioService are updated here. loadedPlaylist itself is
                    // set when the loaded broadcast is sent.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
                setStatus(status);
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
                setStatus(status);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader field is replaced with a loader wrapping the playlist. onDestroy leaves it
        // running while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(AUTHORITY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after setStatus sees the
                // new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before sending, so a receiver that calls
            // getLoadedPlaylist gets the playlist named by the broadcast id.
            loadedPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers why nothing was loaded.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Every error broadcast carries the current status. The filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
