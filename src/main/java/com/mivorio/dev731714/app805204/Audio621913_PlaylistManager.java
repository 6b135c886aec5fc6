/*
 * An IntentService that loads, expands and saves a playlist on its worker thread. It records each
 * step's PlaylistStatus in a volatile field and in private SharedPreferences, so other components
 * can query it through readStatus and the is* helpers. A successful load lands in the static
 * currentPlaylist, which expand reads as its source and save writes out. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. Cancellation arrives through
 * onStartCommand, which runs on the main thread ahead of queued work and marks the live loader or
 * expander cancelled; onHandleIntent checks those flags after each long step.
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

public class Audio621913_PlaylistManager extends IntentService {

    private static final String PREF_STATUS_KEY = "STATUS";
    private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.Audio621913.PlaylistManager";

    private static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions share the action prefix; each error broadcast carries the status name in
     * EXTRA_STATUS, so receivers can tell a load failure from a save or expand failure.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 milliseconds; used as the load age limit when a load intent carries no
     * max-age extra.
     */
    private static final long MILLISEC_IN_DAY = 86400000L;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Loader and expander are kept in fields so onStartCommand and onDestroy can cancel the one
     * the worker thread is running.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with the static accessors;
     * expand and save both read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast path depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio621913_PlaylistManager() {
        super("Audio621913_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service; the max age of 0 makes loadPlaylist accept the
     * file whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio621913_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);   // A max age of 0 disables the staleness check
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when loading failed, was cancelled, the file is missing
     * or too old; the status explains which.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // Stored before load starts so a concurrent cancel can reach it.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                final long start = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {    // Skip reading if loading was cancelled or failed
                    // Example: start 1,000,000 and timestamp 900,000 give an age of 100,000 ms,
                    // which passes a one-day limit; a timestamp later than start gives a negative
                    // age and counts as STALE.
                    final long fileAgeMillis = start - playlistLoader.timestamp;
                    if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis)) {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The AudioService is notified here, but currentPlaylist is only replaced
                        // later in onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The file is older than the allowed maximum age
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException fnfe) {
                // FileNotFoundException extends IOException, so this catch must come first or it
                // would be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
            // Stored values are written by putStatus as status.name(), so they map back through
            // valueOf.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * The common prefix of the action and broadcast strings; the extra keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app805204.Audio621913.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and reports ERROR_SAVING; on
     * success the early return skips the error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * The field serves this instance; the preference lets other components read the status through
     * readStatus.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS_KEY, status);
    }

    private void sendSavedBroadcast(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit() writes synchronously, so the stored status is visible before the next
                // step on the worker thread.
                edit.commit();
            }
        }
    }

    private void sendErrorBroadcast(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status the preceding setStatus call left, so callers set the status
        // first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expand can end with a
     * save.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving so the write can finish; a pending or running load
        // is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            // Cancel long running tasks
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            // Cancel long running tasks
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day are rejected as stale.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISEC_IN_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The expander checked here may remain from an earlier expand intent handled
                    // by this same instance.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {    // Return if the user has cancelled loading or expanding
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                        return;
                    } else {
                        // Broadcast an error if the playlist has not been loaded successfully
                        if (playlist == null) {
                            // Sent for missing, stale or failed loads alike; EXTRA_STATUS says
                            // which.
                            final Intent intentLoaded = new Intent();
                            intentLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            intentLoaded.putExtra(EXTRA_STATUS, status.name());
                            intentLoaded.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(intentLoaded);
                        } else if (playlist != null) {
                            // Broadcast an intent to prompt listeners to record the loaded playlist id
                            final Intent intentLoaded = new Intent();
                            intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before broadcasting so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            intentLoaded.putExtra(EXTRA_FILENAME, filename);
                            intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intentLoaded);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the static field once, so a setCurrentPlaylist call during expansion does
                // not change the source.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename; the extra defaults to
                    // false.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Now expand the tracks in the source playlist
                    Playlist expandedPlaylist = null;
                    // Checked before reading resources so an early cancel skips the expansion
                    // work.
                    if (cancelled) {    // If the user has cancelled expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesRes);
                                final String[] titles = resources.getStringArray(titlesRes);
                                final String[] descriptions = resources.getStringArray(descriptionsRes);
                                final String[] trackTypes = resources.getStringArray(trackTypesRes);

                                // Configure the expander
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.link = sourcePlaylist.link;

                                // expand returns a builder, and build produces the expanded
                                // playlist.
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Set the status to cancelled if a cancellation occurred during expansion
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The AudioService receives the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        // Broadcast an intent to prompt listeners to record the expanded playlist id
                        if (expandedPlaylist != null) {
                            final Intent intentLoaded = new Intent();
                            intentLoaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current, so a later save intent writes
                            // it.
                            currentPlaylist = expandedPlaylist;
                            intentLoaded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentLoaded);
                        }

                        // Save the expanded playlist if requested
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylistId);
                    }
                } else {    // Return if the playlist has not been loaded
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports ERROR_SAVING when no playlist has
                // been loaded yet.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    // Override onStartCommand() rather than onHandleIntent() so that we can handle the case
    // whereby the incoming Intent is cancellation of processing of one of the existing Intents.
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Handled here on the main thread, because onHandleIntent would only see it after the
            // running intent finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                // Stop any long-running tasks
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // task still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by super; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
