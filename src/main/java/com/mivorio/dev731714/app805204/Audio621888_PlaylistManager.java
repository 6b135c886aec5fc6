/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * both in a volatile field and in private shared preferences, so the static helpers can query
 * progress from other components without binding. The loaded or expanded playlist lives in a
 * static field: EXPAND and SAVE act on whatever it holds, so they need a prior successful LOAD or
 * a call to setCurrentPlaylist. CANCEL is caught in onStartCommand on the main thread, flagging
 * the running loader or expander and stopping the service instead of queuing behind current work.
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

public class Audio621888_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds the persisted status under PREFERENCE_STATUS; readStatus and
     * writeStatus must use the same name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.Audio621888.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

	public static final String extraPrefix = "com.mivorio.dev731714.app805204.PlaylistManager.extra.";
	public static final String actionPrefix = "com.mivorio.dev731714.app805204.Audio621888.PlaylistManager.";
    public static final String broadcastPrefix = "com.mivorio.dev731714.app805204.Audio621888.PlaylistManager.broadcast.";
	public static final String ACTION_LOAD = actionPrefix + "action.LOAD";
	public static final String ACTION_SAVE = actionPrefix + "action.SAVE";
    public static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	public static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	public static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = extraPrefix + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_LOADED = broadcastPrefix + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcastPrefix + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = broadcastPrefix + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = broadcastPrefix + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = broadcastPrefix + "ERROR";
    /**
     * Static, so the playlist outlives a single intent or service instance within the process;
     * LOAD and EXPAND replace it through their broadcast helpers, and SAVE and outside callers
     * read it.
     */
    private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand. Once true, every later LOAD in this instance ends as
     * CANCELLED_LOADING, and every later EXPAND that has a current playlist ends as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
	/**
	 * The loader and expander in flight are kept in fields so the main thread can cancel them
	 * while the worker runs.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

	// Used to name the worker thread, important only for debugging.
	public Audio621888_PlaylistManager() {
		super("Audio621888_PlaylistManager");
	}
	
	/**
	 * Builds an explicit LOAD intent with a max age of 0, which turns off the staleness check in
	 * loadPlaylist; without the extra, onHandleIntent would apply a 24-hour limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio621888_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

    /**
     * Sets a status for every outcome except cancellation and returns null unless the data is
     * fresh. Only the FRESH path builds the playlist and notifies AudioService; NOT_FOUND,
     * ERROR_LOADING and STALE return null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before the load, so age counts from the moment loading
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled())
                    return result;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }
                long age = now - loader.timestamp;
                // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds the
                // limit, so the result is STALE and no playlist is built. A negative age (a
                // timestamp in the future) is also stale, and a maxAge of 0 or less skips the
                // check.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when nothing has been written yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            boolean found = prefs.contains(PREFERENCE_STATUS);
            if (found)
                result = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    // Prefix shared by all action and broadcast names of this service.
    public static String getActionPrefix() {
        return actionPrefix;
    }

    /**
     * commit() writes synchronously on the calling thread, so the new value is stored before the
     * caller goes on to send its broadcast.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                edit.commit();
            }
        }
    }
    /**
     * Every status change in this class goes through here. This keeps the field that broadcasts
     * report in step with the persisted copy that the static queries read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFERENCE_STATUS, status);
    }

    /**
     * EXPANDING counts as loading here, and isBusy counts it too; LOADING counts only here and
     * SAVING only in isBusy.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * Carries the current status name so receivers can tell which failure occurred; the filename
	 * and playlist id are added only when they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Publishes the playlist as current before broadcasting, so a receiver that calls
	 * getCurrentPlaylist sees it; a null playlist sends nothing.
	 */
	private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

    /**
     * Like the loaded broadcast, this replaces the current playlist with the expanded one before
     * receivers are told.
     */
    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
	
	private void sendPlaylistSavedBroadcast(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a loader that is stored in the shared field, so a CANCEL arriving
     * during the write can mark it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendErrorBroadcast(filename, null);
                }
            }
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Each send method depends on this being set before onHandleIntent runs.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // A loader is left alone while status is SAVING, so destroying the service marks only an
        // unfinished load as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending())
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load returns because onStartCommand can
                    // flag it while loading is in progress. A cancelled expander still held from
                    // an earlier EXPAND also makes this LOAD count as cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        sendPlaylistLoadedBroadcast(playlist, filename);
                    } else {
                        // Reached when loadPlaylist returns null without a cancel; the status
                        // extra (STALE, NOT_FOUND or ERROR_LOADING) tells receivers why.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    String playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion is skipped for an empty filename. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist result = null;
                    Resources res = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null && (res = getResources()) != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            // Resources.getStringArray throws Resources.NotFoundException for an
                            // id that does not exist, such as the default 0.
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.link = playlist.link;
                            // The expander copies the source playlist's metadata, then expands the
                            // four parallel arrays and builds a new playlist.
                            result = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel that arrived during expansion takes precedence over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // The broadcast makes the expanded result the current playlist, and the
                        // optional save then writes that same result.
                        sendPlaylistExpandedBroadcast(result);
                        if (saveAfterExpanding)
                            savePlaylist(result, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                }
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current; with no current playlist savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing; handled in onStartCommand()
            }
		}
	}

    /**
     * Runs on the main thread before the intent is queued. CANCEL marks the worker objects and
     * calls stopSelf, then still passes the intent to super, so onHandleIntent receives it later
     * and ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intercept ACTION_CANCEL here to avoid having to wait for other actions currently in progress to complete first
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
