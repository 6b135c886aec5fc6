/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so other components can poll it through readStatus and
 * the is* helpers without holding the service. The loaded or expanded playlist is kept in a static
 * field that callers share, and an expand request works on whatever an earlier load left there.
 * Cancel requests are handled on the main thread in onStartCommand, which marks the running loader
 * or expander through volatile fields.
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

public class Audio621972_PlaylistManager extends IntentService {

    private LocalBroadcastManager localBroadcastManager;

    /**
     * These four fields are shared between the main thread (onStartCommand, onDestroy) and the
     * worker thread running onHandleIntent, so they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives it affects every later intent handled by
     * this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    private static final String ACTION_LOAD =
            "com.mivorio.dev731714.app805204.Audio621972.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev731714.app805204.Audio621972.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev731714.app805204.Audio621972.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.mivorio.dev731714.app805204.Audio621972.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev731714.app805204.Audio621972.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev731714.app805204.Audio621972.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev731714.app805204.Audio621972.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev731714.app805204.Audio621972.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev731714.app805204.Audio621972.PlaylistManager.broadcast.ERROR";

    /**
     * saveStatusPref repeats this same literal, so the two must stay equal for readStatus to see
     * what setStatus writes.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev731714.app805204.Audio621972.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives the service instance and is visible to callers through
     * getCurrentPlaylist; a successful load or expand replaces it, and ACTION_EXPAND reads it.
     */
    private static Playlist currentPlaylist;

    public static String getPrefsName() {
        // Appends a trailing dot, so the result is not the exact name that readStatus opens.
        return PREFS_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio621972_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, since an expand request
        // can end with a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                Audio621972_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
        // The stored string must be a PlaylistStatus name, as setStatus writes it with name();
        // valueOf throws IllegalArgumentException for anything else. With no stored value the
        // result stays UNKNOWN.
        if (prefs != null && prefs.contains(Audio621972_PlaylistManager.PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(Audio621972_PlaylistManager.PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio621972_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness test in loadPlaylist, so a load started this
        // way never ends as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    public Audio621972_PlaylistManager() {
        super("Audio621972_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, because savePlaylist reuses playlistLoader for
        // the write.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null) {
                if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
                    this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        boolean cancel = false;

        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect while an earlier load or expand is still running in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancel = true;
            }
        }

        if (cancel) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            this.stopSelf();
        }

        // The cancel intent is still passed on to be queued; onHandleIntent has no branch for
        // ACTION_CANCEL, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a nonzero default applies and enables the age check in
                // loadPlaylist; createLoadIntent always passes 0.
                final long secs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 0x05265c00);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, secs);

                    // Both flags are tested after loadPlaylist returns, so a cancel that arrives
                    // mid-load turns any result, even a loaded playlist, into CANCELLED_LOADING.
                    if (cancelled ||
                            this.playlistLoader != null && this.playlistLoader.isCancelled()) {
                        // user has cancelled loading the playlist
                        Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        // user has cancelled expanding the playlist
                        Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Only the expand branch assigns playlistExpander, so the expander tested
                        // above comes from an earlier expand request handled by this instance.
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // loaded, must broadcast so the UI can be informed
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is set before sending, so receivers that call
                            // getCurrentPlaylist see it; loadPlaylist has already set the status
                            // to FRESH.
                            Audio621972_PlaylistManager.this.setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // not loaded, must broadcast so that the UI can be informed
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING if the loader was cancelled.
                        broadcastIntent.putExtra(EXTRA_STATUS, Audio621972_PlaylistManager.this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // no file name to load from
                    Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename is null or empty here; broadcastError leaves out the filename extra
                    // only when it is null.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist left by a previous load; without one, the request
                // fails with ERROR_EXPANDING.
                final Playlist rootPlaylist = Audio621972_PlaylistManager.this.getCurrentPlaylist();
                if (rootPlaylist != null) {
                    final String rootPlaylistId = rootPlaylist.id;
                    // Each resource id defaults to 0, which getStringArray below cannot resolve
                    // and rejects with Resources.NotFoundException, so callers must pass all four
                    // ids.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test: with a null filename and
                    // the flag true, saveAfterExpanding is true, and savePlaylist then rejects the
                    // null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // Only the cancel flag can be checked here, because the expander for this
                    // request does not exist yet.
                    if (cancelled) {
                        // user has cancelled expanding the playlist
                        Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rootPlaylist.id);
                        return;
                    } else if (rootPlaylist != null) {
                        final Resources resources = Audio621972_PlaylistManager.this.getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so a cancel arriving on the
                            // main thread can reach it.
                            playlistExpander = new Playlist.PlaylistExpander(rootPlaylist.id, rootPlaylist.title);
                            if (playlistExpander != null) {
                                final String fileNames[] = resources.getStringArray(filesResId);
                                final String titles[] = resources.getStringArray(titlesResId);
                                final String descriptions[] = resources.getStringArray(descriptionsResId);
                                final String trackTypes[] = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                // Metadata not given to the constructor is copied from the root
                                // before expand and build run.
                                expander.description = rootPlaylist.description;
                                expander.author = rootPlaylist.author;
                                expander.imageUrl = rootPlaylist.imageUrl;
                                expander.link = rootPlaylist.link;
                                expandedPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is tested first, so even a non-null expandedPlaylist is
                    // discarded when the expander reports it was cancelled.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // user has cancelled expanding the playlist
                        Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, rootPlaylistId);
                    } else if (expandedPlaylist != null) {
                        // expanded, must broadcast so the UI can be informed
                        Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the root playlist, before the static current playlist
                        // is replaced by the expanded one.
                        AudioService.onPlaylistExpanded(rootPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio621972_PlaylistManager.this.setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // The save follows the broadcast and moves the status from EXPANDED
                            // through SAVING to SAVED or ERROR_SAVING.
                            Audio621972_PlaylistManager.this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // not expanded, must broadcast so that the UI can be informed
                        Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, rootPlaylistId);
                    }
                } else {
                    // there is no playlist to expand
                    Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist a previous load or expand left; a null playlist or a
                // null or empty filename ends in ERROR_SAVING.
                final Playlist playlist = Audio621972_PlaylistManager.this.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Audio621972_PlaylistManager.this.savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Runs the loader synchronously, then sets the status: FRESH when it loads, STALE when the
     * playlist is too old, ERROR_LOADING on failure or IOException, NOT_FOUND when the file is
     * missing, and no change when the load was cancelled. It returns a playlist only in the FRESH
     * case.
     */
    private Playlist loadPlaylist(String filename, long maxAgeSecs) {
        Playlist playlist = null;

        // Kept in the field so onStartCommand and onDestroy can mark it CANCELLED while load runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                final long start = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long ageOfPlaylist = start - playlistLoader.timestamp;;
                    // With maxAgeSecs 5000 and start 10000, a timestamp of 4000 gives age 6000 and
                    // STALE, 7000 gives 3000 and FRESH, and 12000 gives a negative age, also
                    // STALE; maxAgeSecs 0 skips the test.
                    if (maxAgeSecs > 0 && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeSecs)) {
                        // playlist is stale
                        Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // set up playlist
                        playlist = playlistLoader.getPlaylist(this);
                        Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only on a FRESH load.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!playlistLoader.isCancelled()) {
                    Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a new loader that wraps it. Every path that does not reach
     * SAVED, whether bad arguments or an IOException, falls through to ERROR_SAVING and an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean done = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader, so a cancel request after this point marks this save loader
            // rather than the earlier load loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    done = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!done) {
            Audio621972_PlaylistManager.this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Each status change is stored at once so readStatus in other components sees it;
        // broadcastError reads the field, so setStatus must run before it.
        saveStatusPref(Audio621972_PlaylistManager.PREF_STATUS, this.status);
    }

    private void saveStatusPref(String prefName, PlaylistStatus status) {
        final String PREFS_NAME =
                "com.mivorio.dev731714.app805204.Audio621972.PlaylistManager";
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so it reports whatever the last setStatus stored.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }
}
