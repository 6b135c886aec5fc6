/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, handling one
 * LOAD, EXPAND or SAVE request at a time and reporting each outcome through local broadcasts. The
 * playlist last loaded or expanded is kept in a static field that other classes read and replace
 * through getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE both act on that field, so a
 * playlist must have been loaded or set first. Every status change is also written to private
 * SharedPreferences, which lets the static isLoading, isSaving and isExpanding helpers check
 * progress from another component. Cancel requests are handled in onStartCommand on the main
 * thread, so they reach work that is already running on the worker thread.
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

public class Audio621894_PlaylistManager extends IntentService {

    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app805204.PlaylistManager.";

    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app805204.Audio621894.PlaylistManager.";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Static, so it outlives each service instance, which IntentService destroys once its queue is
     * empty; it is the only input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; setStatus mirrors every change into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never cleared, so it applies to every later LOAD or EXPAND
     * handled by the same instance.
     */
    private volatile boolean cancelled;

    /**
     * Each LOAD and SAVE replaces the loader, and each EXPAND replaces the expander; they are kept
     * in fields so cancel handling and onDestroy can reach the one in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private LocalBroadcastManager broadcastManager;

    public Audio621894_PlaylistManager() {
        super("Audio621894_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is cancelled unless a save is in progress, so stopping the
        // service does not interrupt a save; the expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for a cancel request
        if (intent != null) {
            String action = intent.getAction();
            // This runs before the intent is queued, so the flags reach work that is already
            // running; stopSelf ends the service and onDestroy cancels anything left, while the
            // queued CANCEL intent itself is ignored by onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                // Set the cancelled flag
                cancelled = true;
                // Cancel loading, if possible
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                // Cancel processing the playlist
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86,400,000 ms is 24 hours; createLoadIntent sends 0, which turns off
            // the age check in loadPlaylist.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // 1 day default

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked before the result, so a playlist that finished loading
            // before the cancel arrived is still reported as cancelled and never becomes the
            // current playlist.
            if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()) {
                // The request was cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist != null) {
                handlePlaylistLoaded(filename, playlist);
            } else {
                // A null result carries the status set by loadPlaylist (STALE, NOT_FOUND or
                // ERROR_LOADING), or LOADING if the loader failed or was cancelled without
                // throwing.
                handlePlaylistNotLoaded(filename);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;
            // The static field is copied once so that a concurrent setCurrentPlaylist cannot
            // change which playlist is expanded partway through.
            final Playlist list = currentPlaylist;
            if (list == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String lastPlaylistId = list.id;
            // The resource ids default to 0, and getStringArray throws Resources.NotFoundException
            // for an id that does not exist, so callers must supply all four arrays.
            final int values = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check; savePlaylist then rejects it and broadcasts
            // ERROR_SAVING.
            final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

            if (cancelled) {
                // The request was cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, list.id);
                return;
            }
            else if (list != null) {
                final Resources resources = getResources();
                if (resources != null) {
                    // The expander takes its id and title from the current playlist and copies
                    // author, description, image URL and link, so the expanded playlist keeps the
                    // same metadata around the four parallel resource arrays.
                    playlistExpander = new Playlist.PlaylistExpander(list.id, list.title);
                    if (playlistExpander != null) {
                        final String[] files = resources.getStringArray(values);
                        final String[] titleArray = resources.getStringArray(titles);
                        final String[] descriptionArray = resources.getStringArray(descriptions);
                        final String[] trackTypeArray = resources.getStringArray(trackTypes);
                        playlistExpander.author = list.author;
                        playlistExpander.description = list.description;
                        playlistExpander.imageUrl = list.imageUrl;
                        playlistExpander.link = list.link;
                        playlist = playlistExpander.expand(files, titleArray, descriptionArray, trackTypeArray).build();
                    }
                }
            }
            // A cancel on the expander takes precedence over a playlist that was still built.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, lastPlaylistId);
            }
            else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the playlist that was expanded, not the new one, and this
                // happens before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(list);

                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The field is replaced before sending so that receivers calling
                    // getCurrentPlaylist see the expanded playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, lastPlaylistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // A null current playlist or an empty filename makes savePlaylist report ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist list = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(list, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Do nothing, cancellation is handled in onStartCommand()
        }
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 accepts a stored playlist whatever its timestamp.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio621894_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long loadOrModTimeMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // If the loader is cancelled or fails without throwing, null is returned and the
                // status stays LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long ageMillis = loadOrModTimeMillis - playlistLoader.timestamp;
                    // Example: with a max age of 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds the limit, so the status becomes STALE and null is
                    // returned; a timestamp in the future also counts as stale, and a max age of 0
                    // or less skips the check.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void handlePlaylistLoaded(String filename, Playlist playlist) {
        // Broadcast intent notifying playlist was loaded
        if (playlist != null) {
            final Intent broadcast = new Intent();
            broadcast.setAction(PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void handlePlaylistNotLoaded(String filename) {
        // Broadcast intent notifying playlist was not loaded
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why loading failed.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * On success the status becomes SAVED and a saved broadcast is sent; every failure path falls
     * through to ERROR_SAVING with the filename and no playlist id.
     */
    private void savePlaylist(Playlist list, String filename) {
        if (list != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field, so onDestroy sees SAVING and leaves it running, but
            // a CANCEL in onStartCommand still marks it cancelled.
            playlistLoader = new Playlist.PlaylistLoader(list);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast intent notifying playlist was saved
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus statusCode) {
        // The preferences name must match the one in readStatus, or the static helpers will read
        // UNKNOWN.
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app805204.Audio621894.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, statusCode.name());
                // commit writes synchronously, so a readStatus right after this sees the new
                // value; blocking is acceptable here because it runs on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Broadcast reason for error
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus statusCode = readStatus(context);
        // Also true during EXPANDING, as is isSaving.
        return statusCode == PlaylistStatus.LOADING || statusCode == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus statusCode = readStatus(context);
        return statusCode == PlaylistStatus.SAVING || statusCode == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev731714.app805204.Audio621894.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            // Only saveStatus writes this key, always with an enum name, so valueOf can parse it;
            // nothing resets it when a new instance starts, so it keeps the status of the last
            // request.
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * All action and broadcast strings start with this prefix, which lets receivers build matching
     * filters.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
