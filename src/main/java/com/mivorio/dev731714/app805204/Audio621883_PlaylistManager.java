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
 * An {@link IntentService} subclass for loading/expanding/saving a playlist in a background thread.
 */
public class  Audio621883_PlaylistManager extends IntentService {

    /**
     * Shared across service instances and callers; ACTION_EXPAND and ACTION_SAVE read it, so
     * setCurrentPlaylist must be called before sending those intents.
     */
    private static Playlist currentPlaylist = null;
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcastManager = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Once set by a cancel intent it stays true for this service instance, so later load or expand
     * intents queued in the same instance end as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Static intent factory and status utility methods
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio621883_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so any saved copy is
        // accepted regardless of its timestamp.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // Expanding counts as loading here and also as saving in isSaving, because an expand may
        // be followed by a save.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (sharedPreferences != null) {
            // Without a stored status the result stays UNKNOWN; the literal "STATUS" is the same
            // key as STATUS_KEY used by saveStatus.
            if (sharedPreferences.contains("STATUS")) {
                String statusString = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }


    /**
     * Name of the private SharedPreferences file that holds only the last status under STATUS_KEY.
     */
    private static final String PREFERENCES_KEY = "com.mivorio.dev731714.app805204.Audio621883.PlaylistManager";
    private static final String PACKAGE_ID = "com.mivorio.dev731714.app805204";
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app805204.Audio621883.PlaylistManager.";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String EXTRA_FILENAME = PACKAGE_ID + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_ID + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = PACKAGE_ID + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RESOURCE_ID = PACKAGE_ID + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = PACKAGE_ID + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = PACKAGE_ID + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = PACKAGE_ID + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_ID + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE = PACKAGE_ID + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_KEY = "STATUS";
    /**
     * Broadcast actions that receivers register for with LocalBroadcastManager; every broadcast
     * also carries CATEGORY_DEFAULT.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =  BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
    private static final String CATEGORY = Intent.CATEGORY_DEFAULT;


    public Audio621883_PlaylistManager() {
        super("Audio621883_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because all broadcast methods use it and onHandleIntent runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(Audio621883_PlaylistManager.this);
    }

    @Override
    public void onDestroy() {
        // A loader in the middle of a save is left running so the file is not abandoned half
        // written; a load or expand is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread, before the intent is queued, so it can
            // reach a load or expand already running on the worker thread.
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
        // The cancel intent is still passed on and queued; onHandleIntent matches no action for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before any work so polling callers see LOADING at once, and error
                // broadcasts report the right phase.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 86,400,000 ms (24 h); createLoadIntent
                // always sends 0 instead.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 24 * 60 * 60 * 1000);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAge);
                // Checked after loadPlaylist returns, so a cancel that arrives mid-load turns into
                // CANCELLED_LOADING rather than a loaded or not-loaded broadcast.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName,null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, fileName);
                } else {
                    // Covers missing, stale, failed or unreadable files; the broadcast carries
                    // whatever status loadPlaylist left, such as STALE or NOT_FOUND.
                    broadcastPlaylistNotLoaded(fileName);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Resources resources = null;
                // Local copy so the whole expansion works on one playlist even if currentPlaylist
                // is replaced meanwhile.
                Playlist cp = currentPlaylist;
                String playlistId = null;
                String[] fileNames = null;
                String[] trackTypes = null;
                String[] titles = null;
                String[] descriptions = null;
                if (cp != null) {
                    playlistId = cp.id;
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // True only for a non-empty name plus the extra; a null name passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) &&
                            intent.getBooleanExtra(this.EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlist = null;
                    // The cancel check comes before any resources are read, so a cancel that
                    // arrives before expansion starts costs nothing.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,cp.id);
                        return;
                    } else if (cp != null) {
                        playlistId = cp.id;
                        resources = getResources();
                        if (resources != null) {
                            // The expander is kept in the field so a cancel intent or onDestroy
                            // can stop it while expand runs.
                            expander = new Playlist.PlaylistExpander(cp.id, cp.title);
                            if (expander != null) {
                                fileNames = resources.getStringArray(filesResourceId);
                                titles = resources.getStringArray(titlesResourceId);
                                descriptions = resources.getStringArray(descriptionsResourceId);
                                trackTypes = resources.getStringArray(trackTypesResourceId);
                                expander.author = cp.author;
                                expander.imageUrl = cp.imageUrl;
                                expander.description = cp.description;
                                expander.link = cp.link;
                                // The four resource arrays are passed in the same order the
                                // expander expects: file names, titles, descriptions, track types.
                                playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander may still have returned a playlist, so cancellation is
                    // checked first and wins over success.
                    if (expander != null && expander.isCancelled()) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Status becomes EXPANDED before the broadcast; the playlist passed to
                        // AudioService is cp, the one read before expansion.
                        AudioService.onPlaylistExpanded(cp);
                        if (playlist != null) {
                            broadcastPlaylistExpanded(playlist);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs on the same worker thread right after the broadcast,
                            // which moves status on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist to expand, so no id can be reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save current playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when the intent is handled, not when it was
                // sent.
                Playlist cp = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(cp, filename);
            }
        }
    }

    private void savePlaylist(Playlist playList, String filename) {
        // A null playlist or an empty or null name fails at once with ERROR_SAVING, without
        // creating a loader.
        if ((playList == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onDestroy can tell that a save is running and leave it alone.
        loader = new Playlist.PlaylistLoader(playList);
        if (loader == null) {
            return;
        }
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

    /**
     * Returns the playlist only when the load succeeded and passed the age check; every other path
     * returns null with status describing why.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            // The time is read before loading so the time spent loading does not count toward the
            // file's age.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            // On cancel or failure the status stays LOADING; onHandleIntent then reports
            // cancellation or a not-loaded result.
            if (loader.isCancelled() || loader.hasFailed()) {
                return playlist;
            }
            // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now gives an age
            // over the limit, so the status is STALE and null is returned.
            long age = now - loader.timestamp;
            if (maxAge > 0) {
                // A negative age means the saved timestamp is later than now, which is also
                // treated as stale.
                if ((age < 0) || (age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends the loaded broadcast.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field feeds the broadcasts and onDestroy; the preference feeds readStatus for other
        // components.
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String statusKey, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(statusKey,status.name());
                // commit writes synchronously, so the new status is stored by the time the next
                // step or broadcast happens.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(CATEGORY);
        // currentPlaylist is set before sending so receivers that call getCurrentPlaylist get the
        // new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(CATEGORY);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(CATEGORY);
        // The status name tells receivers which phase failed, so callers must call setStatus
        // before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(CATEGORY);
        intent.putExtra(EXTRA_STATUS, status.name());
        // The status extra carries the reason for the failed load, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(CATEGORY);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Exposes the shared prefix that all action and broadcast names start with.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
