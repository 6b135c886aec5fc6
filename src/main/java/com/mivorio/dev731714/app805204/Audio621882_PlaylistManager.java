/*
 * Runs playlist work as an IntentService: it loads a playlist from a file, expands the current
 * playlist from string-array resources, and saves the current playlist to a file, handling one
 * request at a time on a worker thread. Each step records a PlaylistStatus in a field and also in
 * private SharedPreferences under "STATUS", so the static helpers such as getStatus and
 * isLoadingOrExpanding can check progress from any ContextWrapper without binding to the service.
 * Results go out as local broadcasts that carry a filename, a playlist id or the status name. A
 * loaded or expanded playlist is also kept in the static currentPlaylist, which the expand and
 * save requests then read as their input. A cancel request is handled in onStartCommand on the
 * main thread: it sets flags that the worker checks after loading and after expanding, and it
 * stops the service.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio621882_PlaylistManager extends IntentService
{
	/**
	 * Prefix for every action and broadcast name. With its trailing dot removed, it also names the
	 * SharedPreferences file that getStatus and saveStatus share.
	 */
	private static final String ACTION_ROOT = "com.mivorio.dev731714.app805204.Audio621882.PlaylistManager.";
    /**
     * Prefix for every extra key in request and broadcast intents.
     */
    private static final String EXTRA_ROOT = "com.mivorio.dev731714.app805204.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_ROOT + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_ROOT + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_ROOT + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_ROOT + "action.CANCEL";

    private static final String EXTRA_STATUS = EXTRA_ROOT + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_ROOT + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_ROOT + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ROOT + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_ROOT + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_ROOT + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ROOT + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ROOT + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ROOT + "extra.SAVE_AFTER_EXPANDING";

    /**
     * The loaded and not-loaded broadcast names have package visibility so that receivers
     * elsewhere in the package can match them. The other three broadcast names stay private.
     */
    static final String BROADCAST_LOADED = ACTION_ROOT + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = ACTION_ROOT + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = ACTION_ROOT + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = ACTION_ROOT + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_ROOT + "broadcast.ERROR";

	/**
	 * Static, so it outlives any one service instance. broadcastLoaded, broadcastExpanded and
	 * setCurrentPlaylist write it, and the EXPAND and SAVE requests read it as input.
	 */
	private static Playlist currentPlaylist;

    /**
     * Volatile because onHandleIntent writes these on the worker thread, while onStartCommand and
     * onDestroy read them or change the cancel state on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared in this class.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

	public Audio621882_PlaylistManager() {
		super("Audio621882_PlaylistManager");
	}

    /**
     * Lets callers build or match action names without copying the prefix.
     */
    public static String getActionPrefix() { return ACTION_ROOT; }

    /**
     * Builds an explicit LOAD request addressed to this service that carries the filename to read.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio621882_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 accepts the saved playlist regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Creates a new loader and stores it in the field so a CANCEL can reach it mid-load. It
     * returns a playlist only when loading succeeds and the age check passes. Otherwise it returns
     * null after setting STALE, ERROR_LOADING or NOT_FOUND. If the load was cancelled without
     * failing, no status is set here and the caller sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is captured before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // For example, with a timestamp of 1000 and a now of 5000, the age is 4000.
                    // With maxAgeMillis of 3000 the playlist is STALE, and with 0 the check is
                    // skipped. A negative age, meaning a timestamp later than now, is also treated
                    // as stale.
                    final long relativePlaylistAge = now - loader.timestamp;
                    if (maxAgeMillis > 0 && (relativePlaylistAge < 0 || relativePlaylistAge > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when none has been stored. valueOf requires
     * the stored text to be a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // The substring drops the trailing dot, giving the same file name that saveStatus writes
        // to.
        final SharedPreferences preferences = context.getSharedPreferences(ACTION_ROOT.substring(0, ACTION_ROOT.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
        {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast. On success it ends with SAVED and a saved broadcast. It replaces the loader field
     * with one wrapping the playlist; while the status is SAVING, onDestroy leaves that loader
     * alone.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            else
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                }
                catch (final IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit in saveStatus writes synchronously, so getStatus called from another component sees
     * the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Does nothing for a null playlist. currentPlaylist is set before sending, so a receiver that
     * calls getCurrentPlaylist gets this playlist.
     */
    private void broadcastLoaded(final Playlist playlist, final String filename)
    {
        if (playlist != null)
        {
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastSaved(final String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Includes the current status name so receivers can tell failure kinds apart, such as
     * CANCELLED_LOADING and ERROR_LOADING. The filename and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent for the stale, missing-file and load-error cases. EXTRA_STATUS tells which one
     * occurred.
     */
    private void broadcastNotLoaded(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences preferences = getSharedPreferences(ACTION_ROOT.substring(0, ACTION_ROOT.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers read the persisted value rather than the instance field, so they work without
     * a running service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is not cancelled while the status is SAVING, so a save in progress is not marked
     * cancelled. A pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING &&
            loader != null && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles LOAD, EXPAND and SAVE. Each starts by setting its in-progress status and ends with a
     * status and a broadcast describing the outcome.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the default is 24 hours, or 86,400,000 ms.
                // createLoadIntent always sets 0, which turns the age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading, because a CANCEL can arrive while the load runs. An
                // expander left over from an earlier EXPAND is checked too.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                                (expander != null && expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null playlist covers the stale, not-found and load-error cases, all of which
                // loadPlaylist has already recorded in the status.
                if (playlist != null)
                {
                    broadcastLoaded(playlist, filename);
                }
                else
                {
                    broadcastNotLoaded(filename);
                }
            }

            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Copied into a local variable so that a later change to the static field cannot
                // alter the input partway through the expansion.
                final Playlist unexpandedPlaylist = currentPlaylist;
                if (unexpandedPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String unexpandedPlaylistId = unexpandedPlaylist.id;

                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // False when the filename is empty or the extra is absent. A null filename passes
                // this test, and savePlaylist later rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                    return;
                }
                else if (unexpandedPlaylist != null)
                {
                    final Resources resources = getResources();
                    if (resources != null)
                    {
                        // Stored in the field so that onStartCommand and onDestroy can cancel it
                        // during expand.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                        if (expander != null)
                        {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The expanded playlist inherits the source playlist's author, image,
                            // description and link.
                            expander.author = unexpandedPlaylist.author;
                            expander.imageUrl = unexpandedPlaylist.imageUrl;
                            expander.description = unexpandedPlaylist.description;
                            expander.link = unexpandedPlaylist.link;

                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A null expander falls through to the error branch
                // because playlist is still null.
                if (expander == null || !expander.isCancelled())
                {
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the unexpanded playlist before broadcastExpanded
                        // replaces currentPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(unexpandedPlaylist);
                        broadcastExpanded(playlist);

                        if (saveAfterExpanding)
                        {
                            // Saves the expanded playlist. Its result goes out as a separate saved
                            // or error broadcast after the expanded one.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylistId);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds at this moment. savePlaylist reports a null
                // playlist as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Makes the expanded playlist the current one before announcing its id.
     */
    private void broadcastExpanded(final Playlist playlist)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued. This lets
     * CANCEL act right away instead of waiting behind a running load or expand. The intent is
     * still passed to the superclass, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (loader != null)
                {
                    // The state is set directly, so the loader reports isCancelled, which
                    // loadPlaylist and onHandleIntent then check.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
