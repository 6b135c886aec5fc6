/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is handled on the main thread in onStartCommand and flags the running
 * loader or expander through volatile fields. Each step records its progress with setStatus, which
 * writes both the in-memory status and a "STATUS" preference so the static helpers can query it
 * without a service instance. Results go out as local broadcasts, and a successful load or expand
 * replaces the static currentPlaylist that later expand and save requests read.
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

public class Audio621965_PlaylistManager extends IntentService {
    /**
     * Preference file that holds the single "STATUS" key written by saveStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.Audio621965.PlaylistManager";

    /**
     * Static, so it outlives each service instance; a successful load or expand replaces it, and
     * expand and save read it as their input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * it is only ever set to true, so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields so onStartCommand and onDestroy can cancel the worker's current expander or
     * loader from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Set in onCreate; every result broadcast goes through it, so only receivers inside this app
     * get them.
     */
    private LocalBroadcastManager broadcastManager;


    public Audio621965_PlaylistManager() {
        super("Audio621965_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp; without this
        // extra, onHandleIntent uses one day.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio621965_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLI_SECS, 0L);
        return intent;
    }

    /**
     * The only action handled in onStartCommand, so it can take effect while the worker is still
     * busy with an earlier intent.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app805204.Audio621965.PlaylistManager.action.CANCEL";
    private static final String PREFIX = "com.mivorio.dev731714.app805204.Audio621965.PlaylistManager.";

    public static String getPrefix() {
        return PREFIX;
    }

    public static final String ACTION_LOAD =
            PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            PREFIX + "action.EXPAND";

    public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLI_SECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcast actions sent by this service
    public static final String PLAYLIST_LOADED_ACTION =
            PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_ACTION =
    		PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR_ACTION = PREFIX + "broadcast.ERROR";

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file is
     * young enough, otherwise null. loadStatus ends as null when nothing is left to record: on
     * success FRESH is already set, and on cancel the status stays LOADING so onHandleIntent can
     * report the cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        Playlist loadedPlaylist = null;
        PlaylistStatus loadStatus;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the load started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    loadStatus = loader.isCancelled() ? null : PlaylistStatus.ERROR_LOADING;
                    // Cancelled, do nothing here; a failure is reported as ERROR_LOADING.
                }
                else {
                    // Example: with the default maxAgeMs of 86,400,000 and a timestamp 90,000,000
                    // ms before now, ageMs exceeds the limit and the result is STALE with a null
                    // return; a timestamp in the future gives a negative age, which is also STALE
                    // unless maxAgeMs <= 0.
                    long ageMs = now - loader.timestamp;
                    // A maxAgeMs of <= 0 means the file is used whatever its age
                    if( (maxAgeMs <= 0) || ((ageMs >= 0) && (ageMs <= maxAgeMs))) {
                        loadedPlaylist = loader.getPlaylist(this);
                        loadStatus = null;
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else {
                        loadStatus = PlaylistStatus.STALE;
                    }
                }
            }
            catch(FileNotFoundException e) {
                loadStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                loadStatus = PlaylistStatus.ERROR_LOADING;
            }

            if (loadStatus != null) {
                setStatus(loadStatus);
            }
        }

        return loadedPlaylist;
    }

	/**
	 * Returns UNKNOWN when the key is absent; Enum.valueOf throws IllegalArgumentException if the
	 * stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                currentStatus = PlaylistStatus.valueOf(
                        prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return currentStatus;
    }

	static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input sets ERROR_SAVING and broadcasts an error without touching any file;
     * otherwise the result is SAVED with a saved broadcast, or ERROR_SAVING with an error
     * broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Stored in the shared field so a cancel from onStartCommand reaches it, though onDestroy
        // leaves the loader alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            setStatus( PlaylistStatus.SAVED );
            broadcastSaved( filename);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null);
    }

    /**
     * Updates the field first, so code reading status right after, such as broadcastError, sees
     * the same value that is persisted.
     */
    private void setStatus(PlaylistStatus loadStatus) {
        status = loadStatus;
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_ACTION );
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    private void saveStatus(String key, PlaylistStatus loadStatus) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, loadStatus.name());
                // commit writes synchronously on the worker thread, so a readStatus from another
                // component afterwards sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failure status before calling;
     * filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);                        
        }
        if (id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, id);                        
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These static checks read the persisted status, so they work from any context without a
     * running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING );
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus  savedStatus = readStatus(context);
    	return ((savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus  savedStatus = readStatus(context);
    	return ((savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any intent reaches onHandleIntent, because every broadcast path
        // uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when status is not SAVING, so a running save is not
        // flagged; a pending or running expander is cancelled whatever the status.
        if( (status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoadingOrExpanding reports true for the whole load,
                // including the empty-filename check below.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, computed in int
                // without overflow.
                long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLI_SECS, (long)(1000 * 60 * 60 * 24));

                Playlist loadedPlaylist = null;
                if( (filename == null) || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMs);
                }
                // A cancelled load returns null without setting a status, so this check records
                // CANCELLED_LOADING; it must come before the null check below or the cancel would
                // be reported as not loaded.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null );
                    return;
                }
                // Here status holds the NOT_FOUND, STALE or ERROR_LOADING set in loadPlaylist, and
                // receivers get it in EXTRA_STATUS.
                if( loadedPlaylist == null ) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                	if (loadedPlaylist != null) {
                        
                		// Broadcasts the Intent to receivers in this app.
                		Intent broadcast = new Intent();
                		broadcast.setAction(PLAYLIST_LOADED_ACTION);
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		// Replaced before the broadcast, so a receiver calling getCurrentPlaylist
                		// sees the new playlist.
                		currentPlaylist = loadedPlaylist;
                		broadcast.putExtra(EXTRA_FILENAME, filename);
                		broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                		broadcastManager.sendBroadcast(broadcast);
                	}
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist existingPlayList = currentPlaylist;
                if( existingPlayList == null ) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;                	
                }
                final String existingPlaylistId = existingPlayList.id;
                // Each of the four ids must name a string array; a missing extra gives 0, which
                // Resources.getStringArray rejects with Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // A null filename passes the empty-string test, so with the flag set, savePlaylist
                // later receives null and reports ERROR_SAVING.
                boolean saveAfterExpanding = ((!"".equals(intent.getStringExtra(EXTRA_FILENAME))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist loadedPlaylist = null;
                
                Resources res;
                // A cancel that came in before this point stops the expansion and is reported here
                // alone.
                if (cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlayList.id);
                    return;
                } else if ((existingPlayList==null) || ((res = getResources()) == null)) {
                	loadedPlaylist = null;
                }
                else {
                    // The new playlist keeps the existing id and title, and the lines below copy
                    // author, image URL, description and link across.
                    expander = new Playlist.PlaylistExpander( existingPlayList.id, existingPlayList.title);
                    if (expander != null) {
                        final String[] filenames = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);

                        expander.author = existingPlayList.author;
                        expander.imageUrl = existingPlayList.imageUrl;
                        expander.description = existingPlayList.description;
                        expander.link = existingPlayList.link;
                        
                        // The four arrays are passed together; the built playlist replaces the
                        // current one only if the expander was not cancelled.
                        loadedPlaylist = expander.expand( filenames, titles, descriptions, trackTypes).build();
                    }
                }
                // A cancel that arrives during expand is reported with the id of the playlist as
                // it was before expanding.
                if ((expander != null) && expander.isCancelled() ) {
                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                }
                else {
	                if (loadedPlaylist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the pre-expansion playlist object, since
                        // currentPlaylist is not replaced until the line below.
                        AudioService.onPlaylistExpanded(existingPlayList);
	                    
	                	// Broadcasts the Intent to receivers in this app.
	                	Intent broadcast = new Intent();
	                	broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
	                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                	currentPlaylist = loadedPlaylist;
	                	broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
	                	broadcastManager.sendBroadcast(broadcast);
	
	                    // The save runs after the expanded broadcast on the same worker thread, so
	                    // receivers get EXPANDED before SAVED or the save error.
	                    if (saveAfterExpanding) {
	                    	// Note "".equals(...) is already checked above
	                    	String filename = intent.getStringExtra(EXTRA_FILENAME);
	                    	savePlaylist(loadedPlaylist, filename);
	                    }
	                }
	                else {
	                    setStatus( PlaylistStatus.ERROR_EXPANDING);
	                    broadcastError(null, existingPlaylistId);
	                }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // For a valid playlist and filename, savePlaylist sets SAVING again before
                // writing.
                setStatus( PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; if no load or expand has succeeded it is
                // null and the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the flags reach a load or expand
        // that is already running; the cancel intent still goes to super and later reaches
        // onHandleIntent, where it does nothing.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null ) {
                expander.cancel();
            }
            // stopSelf() without a start id asks the whole service to stop, not just this start
            // request.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
