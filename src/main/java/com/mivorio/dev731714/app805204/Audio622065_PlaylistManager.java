/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the current playlist in a static field, and reports each outcome through local broadcasts.
 * Every step passes through setStatus, which stores a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, so other components can poll progress through loadStatus,
 * isLoading, isSaving and isExpanding without binding to the service. A load goes from
 * onHandleIntent to loadPlaylist, which can reject a playlist older than a maximum age. An expand
 * builds a new playlist on top of the current one from four string-array resources and can then
 * hand it to savePlaylist. Cancellation arrives through onStartCommand on the main thread, which
 * flags the running loader or expander directly instead of waiting for the queued intent.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audio622065_PlaylistManager extends IntentService {
    // Private action constants
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio622065.PlaylistManager.action.CANCEL";
    /**
     * Actions are matched in onHandleIntent, and CANCEL is also matched in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev731714.app805204.Audio622065.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app805204.Audio622065.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app805204.Audio622065.PlaylistManager.action.SAVE";

    // Intent extra fields
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app805204.Audio622065.PlaylistManager.";
    private static final String EXTRA_KEY_PREFIX = "com.mivorio.dev731714.app805204.PlaylistManager.";
    /**
     * These keys are read from incoming request intents, and EXTRA_FILENAME, EXTRA_PLAYLIST_ID and
     * EXTRA_STATUS are also written into outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";
    /**
     * If this extra is absent, onHandleIntent uses ONE_DAY_MILLIS, while zero or a negative value
     * turns the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";

    // Intent broadcast fields
    private static final String BROADCAST_PREFIX = "com.mivorio.dev731714.app805204.Audio622065.PlaylistManager.broadcast.";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them, and each one
     * carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // Persisted preferences
    private static final String PREFERENCES_NAME = "com.mivorio.dev731714.app805204.Audio622065.PlaylistManager";
    /**
     * Holds PlaylistStatus.name(), which loadStatus turns back into an enum constant with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    // Other constants
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * Set in onCreate, which must run before any broadcast helper is called.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value written by setStatus, and broadcastError copies it into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The current playlist
    private static Playlist currentPlaylist;

    public Audio622065_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super(Audio622065_PlaylistManager.class.getSimpleName());
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio622065_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 skips the age check in loadPlaylist, so a saved playlist is accepted
        // whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load finished and passed the age check, and returns null
     * in every other case, with the status (STALE, CANCELLED_LOADING, ERROR_LOADING or NOT_FOUND)
     * recording why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        PlaylistStatus status;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the time the load itself takes is not counted in the
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = now - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age is above the limit and the result is STALE; a timestamp later
                    // than now gives a negative age, which is also treated as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores currentPlaylist and
                    // broadcasts, so currentPlaylist still holds the previous playlist during this
                    // call.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled or failed load also ends here with a null playlist, and the status
                // records which of the two happened.
                return playlist;
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught
                // first; a missing file gives NOT_FOUND rather than ERROR_LOADING.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }

        return playlist;
    }

    static PlaylistStatus loadStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // Gives UNKNOWN when nothing was ever stored; valueOf throws IllegalArgumentException
            // if the stored text is not a constant name.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; success leads to SAVED and a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // Covers invalid input as well as an IOException from save, and in both cases sends an
        // error broadcast that may carry a null filename.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = Audio622065_PlaylistManager.loadStatus(context);
        // These checks read preferences rather than the field, so they report the last status
        // written by any instance, even one that has already stopped; EXPANDING counts as both
        // loading and saving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = Audio622065_PlaylistManager.loadStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = Audio622065_PlaylistManager.loadStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // commit() writes synchronously on the worker thread, so the stored value is in place
        // before the next step or broadcast.
        putStatusPref(PREF_STATUS, status);
    }

    private void putStatusPref(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Takes the status from the field, so callers set the status first and the broadcast
        // reports it.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getExtraPrefix() {
        return EXTRA_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left running; outside SAVING, a pending or running
        // loader is marked CANCELLED, and the expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread with one queued intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLIS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after loadPlaylist returns, so a cancel that arrived during the load
                // turns even a loaded playlist into a CANCELLED_LOADING error.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status so receivers can tell STALE, NOT_FOUND, ERROR_LOADING and
                    // CANCELLED_LOADING apart.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the shared playlist; if there is none, the expand fails with
                // ERROR_EXPANDING and no ids.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    Playlist newPlaylist = null;
                    final String oldPlaylistId = oldPlaylist.id;
                    // A missing resource id extra defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save; a null filename passes this test,
                    // because "".equals(null) is false, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // The expander keeps the old playlist's id and title, so the
                                // expanded playlist is tied to the one it extends.
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                                if (expander != null) {
                                    String[] files = null;
                                    String[] titles = null;
                                    String[] descriptions = null;
                                    String[] trackTypes = null;
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);

                                    // Set defaults
                                    expander.author = oldPlaylist.author;
                                    expander.description = oldPlaylist.description;
                                    expander.imageUrl = oldPlaylist.imageUrl;
                                    expander.link = oldPlaylist.link;

                                    newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // The expander may have been cancelled from onStartCommand or onDestroy while
                    // expand was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        // Broadcast a playlist expanded message
                        if (newPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the EXPANDED broadcast, which is sent before any
                            // save, so receivers get EXPANDED first and then SAVED or ERROR.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // The save runs on this same worker thread, before the next queued
                            // intent is handled.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here even for invalid input; savePlaylist then changes it to ERROR_SAVING,
                // or sets SAVING again before it writes.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Implicitly handled by onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so a cancel reaches the running
        // work at once instead of waiting in the queue behind it.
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
}
