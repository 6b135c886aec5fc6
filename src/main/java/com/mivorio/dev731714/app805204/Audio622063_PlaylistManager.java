/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each phase is written as a PlaylistStatus to a
 * private SharedPreferences file, so the static isLoading, isExpanding and isBusy checks can poll
 * it from anywhere. loadPlaylist and savePlaylist delegate to Playlist.PlaylistLoader, and
 * expansion builds a Playlist.PlaylistExpander from string-array resource ids carried by the
 * intent. Save and expand both read the static currentPlaylist, so a successful load or
 * setCurrentPlaylist must come first. A cancel intent is handled on the main thread in
 * onStartCommand; it flags the in-flight loader and expander and stops the service.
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

public class Audio622063_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared by every instance and survives this service being destroyed. It is
     * replaced by sendPlaylistLoaded, sendPlaylistExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
     * writes this field on the worker thread. Broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Kept as fields so the cancel and destroy paths can reach work that is in flight.
     * savePlaylist also replaces playlistLoader with a loader wrapping the playlist being saved.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and checked between steps of load and expand.
     */
    private volatile boolean cancelled;


    public Audio622063_PlaylistManager() {
        super("Audio622063_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Prefix for the action and broadcast names. With its trailing period dropped, it is also the
     * preferences file name used by storeStatus, which must match the literal name in readStatus.
     */
    public static String getActionPrefix(){
        return "com.mivorio.dev731714.app805204.Audio622063.PlaylistManager.";
    }

    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.EXPANDING);
    }

    /**
     * SAVING and EXPANDING count as busy, but LOADING does not.
     */
    static boolean isBusy(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the STATUS key is absent. Enum valueOf throws IllegalArgumentException
     * if the stored text is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Read the Playlist Manager preferences file
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.mivorio.dev731714.app805204.Audio622063.PlaylistManager",
                Context.MODE_PRIVATE);

        // Check if the status field exists in the prefs file
        if (prefs != null && prefs.contains("STATUS")) {
            // Get the most recent status
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so that destroying the service does not mark a
        // save in progress as cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())){
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())){
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio622063_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Audio622063_PlaylistManager.EXTRA_FILENAME);
                // When the extra is absent, the maximum age defaults to 86,400,000 ms.
                // createLoadIntent passes 0, which turns off the staleness check in loadPlaylist.
                long maxAgeMilliSecs = intent.getLongExtra(Audio622063_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);   // default: 1 day

                // A null filename leads to an error broadcast without a FILENAME extra, while an
                // empty filename is sent as an empty string.
                if (filename == null || filename.equals("")) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Cancellation is checked after loadPlaylist returns, so a cancelled load reports
                // CANCELLED_LOADING instead of a loaded or not-loaded result.
                if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }

                // A null playlist covers stale, not-found and failed loads. The not-loaded
                // broadcast carries the status set inside loadPlaylist, so receivers can tell
                // these cases apart.
                if (playlist != null) {
                    sendPlaylistLoaded(playlist, filename);
                } else {
                    sendPlaylistNotLoaded(filename);
                }
            } else if (Audio622063_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(Audio622063_PlaylistManager.EXTRA_FILENAME);

                // The save uses the static currentPlaylist, not data from the intent. savePlaylist
                // reports ERROR_SAVING if that playlist is null.
                savePlaylist(currentPlaylist, filename);
            } else if (Audio622063_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedList = null;
                Playlist rawPlaylist = currentPlaylist;
                if (rawPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String playlistId = rawPlaylist.id;

                // Each resource id defaults to 0, which is not a valid resource id, so
                // getStringArray throws Resources.NotFoundException unless all four extras are
                // supplied.
                int filesId = intent.getIntExtra(Audio622063_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(Audio622063_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(Audio622063_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(Audio622063_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(Audio622063_PlaylistManager.EXTRA_FILENAME);
                // A null filename passes the empty-string test. If the save extra is true,
                // savePlaylist then rejects the null filename and reports ERROR_SAVING after the
                // expansion succeeds.
                boolean saveAfterExpand = !"".equals(filename) &&
                        intent.getBooleanExtra(Audio622063_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                if(cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, rawPlaylist.id);
                    return;
                } else if (rawPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander is created from the raw playlist's id and title, and the
                        // remaining metadata is copied onto it before expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
                        if(playlistExpander != null) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            playlistExpander.description = rawPlaylist.description;
                            playlistExpander.author = rawPlaylist.author;
                            playlistExpander.imageUrl = rawPlaylist.imageUrl;
                            playlistExpander.link = rawPlaylist.link;

                            // The four arrays are passed in parallel, and build() returns a new
                            // Playlist that is separate from rawPlaylist.
                            expandedList = playlistExpander.expand(
                                            files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                    .build();
                        }
                    }
                }

                // A cancel that arrives during expand discards any result that was built.
                if(playlistExpander != null && playlistExpander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }

                if (expandedList != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the raw playlist, and sendPlaylistExpanded then makes
                    // the expanded list the currentPlaylist.
                    AudioService.onPlaylistExpanded(rawPlaylist);

                    if (expandedList != null) {
                        sendPlaylistExpanded(expandedList);
                    }

                    // Saving overwrites the EXPANDED status with SAVING, then SAVED or
                    // ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(expandedList, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null){
            final String action = intent.getAction();
            if (Audio622063_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistLoader != null){
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null){
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A maximum age of 0 makes the load accept the file no matter how old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(Audio622063_PlaylistManager.ACTION_LOAD, null, context, Audio622063_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(Audio622063_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null and leaves a status for each failure: ERROR_LOADING, STALE, NOT_FOUND, or
     * LOADING unchanged when the loader was cancelled. Only a fresh load sets FRESH and returns
     * the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                // The time is captured before the load, so the file's age is measured from when
                // loading started.
                long nowMilliSecs = System.currentTimeMillis();

                playlistLoader.load(this, filename);

                if(playlistLoader.isCancelled() || playlistLoader.hasFailed()){
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: with maxAgeMilliSecs of 86,400,000 and a timestamp 90,000,000 ms before
                // now, elapsed exceeds the maximum and the result is STALE. A timestamp later than
                // now gives a negative elapsed time, which is also treated as STALE.
                long elapsedMilliSecs = nowMilliSecs - playlistLoader.timestamp;
                if (maxAgeMilliSecs > 0 && (elapsedMilliSecs < 0 || elapsedMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistLoader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    /**
     * This extra is private and only read by the load handler, so other classes cannot set the
     * maximum age directly. createLoadIntent sets it to 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_STATUS = "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
    
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    /**
     * commit() writes synchronously, so readStatus on another thread sees the new value once this
     * returns.
     */
    private void storeStatus(String key, PlaylistStatus status){
        SharedPreferences prefs = getSharedPreferences(
                Audio622063_PlaylistManager.getActionPrefix().substring(0, Audio622063_PlaylistManager.getActionPrefix().length()-1),    // drop the last period
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, status.name());
                prefEditor.commit();
            }
        }
    }

    /**
     * Updates both the in-memory field, used in broadcasts, and the persisted copy, used by the
     * static status checks.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;

        storeStatus("STATUS", status);
    }

    private void savePlaylist(Playlist playlist, String filename){
        // A null playlist, a null or empty filename, or an IOException from save all fall through
        // to ERROR_SAVING and an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any loader left over from a load, so onDestroy and cancel now act on this
            // save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null){
                return;
            }
            try {
                playlistLoader.save( this, filename);

                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendError(filename, null);
    }

    private void sendPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio622063_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is updated before the broadcast, so receivers that call
            // getCurrentPlaylist get the new playlist.
            currentPlaylist = playlist;    // remember the loaded playlist
            intent.putExtra(Audio622063_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(Audio622063_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;    // remember the expanded playlist
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The FILENAME and PLAYLIST_ID extras are added only when not null, so receivers must allow
     * for either one being missing.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(Audio622063_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if(playlistId != null){
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
