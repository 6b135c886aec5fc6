package com.mivorio.dev731714.app805204;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and, through refreshList, the
 * item click and context menu listener for every PlaylistAdapter it creates.
 */
public class Audio621889 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Stays -1 here; onContextItemSelected and onOptionsItemSelected pass it to
     * ActivityIndex.getTitle to build a fallback share text when no track text is available.
     */
    int stationIndex = -1;
    // Context menu grouping constants
    private final static int AUDIO_CONTEXT_MENU_RINGTONE = 1;
    private final static int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private final static int AUDIO_CONTEXT_MENU_ALARM = 3;
    private final static int AUDIO_CONTEXT_MENU_SHARE = 4;
    /**
     * Each value is used as a context menu group id, while the menu item id carries the row
     * position, so onContextItemSelected switches on getGroupId() and reads the track from
     * getItemId().
     */
    private final static int AUDIO_CONTEXT_MENU_TRACK_INFO = 6;

    /**
     * Groups 11 to 19 use the same group id/position scheme and are handled in
     * onContextItemSelected alongside the groups above.
     */
    private final static int AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private final static int AUDIO_CONTEXT_MENU_ADD_TO_DOWNLOADS = 12;
    private final static int AUDIO_CONTEXT_MENU_REMOVE_FROM_DOWNLOADS = 13;
    private final static int AUDIO_CONTEXT_MENU_PLAY = 14;
    private final static int AUDIO_CONTEXT_MENU_PLAY_STREAM = 15;
    private final static int AUDIO_CONTEXT_MENU_PAUSE = 16;
    private final static int AUDIO_CONTEXT_MENU_STOP = 17;
    private final static int AUDIO_CONTEXT_MENU_RESET_PROGRESS = 18;
    private final static int AUDIO_CONTEXT_MENU_DELETE_CACHE_FILE = 19;

    // State saved between instances
    private final static String STATE_STATUS_TEXT = "StatusText";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate;
     * STATE_GETTING_TRACK_INFO holds the pending AudioItem as a Parcelable, the others hold
     * strings, booleans or the dialog scroll offset.
     */
    private final static String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private final static String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private final static String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // Dialog IDs
    private final static int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs: showDialog runs onCreateDialog once per id until removeDialog,
     * and onPrepareDialog on every show, which is where the track info is filled in or fetched.
     */
    private final static int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen opened through startActivityForResult; it
     * is different from the permission request codes 1 to 3 that onRequestPermissionsResult
     * handles.
     */
    private final static int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Holds the ringtone request across the asynchronous permission steps: 1 for ringtone, 2 for
     * notification sound, 3 for alarm; -1 in both fields means nothing is pending, and every
     * grant, denial or cancel path resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten from PodcastPreferences.getPlayerType on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast is kept so that showToast replaces the shown text instead of queuing a new
     * toast for each quick tap on the shuffle or repeat buttons.
     */
    private Toast toast = null;
    /**
     * ARGB values of white with alpha 0xDF; applyToolbarTheme replaces both from the toolbar
     * theme, using tintColor for active controls and iconTintColor for inactive mode icons.
     */
    private int tintColor = 0xDFFFFFFF;
    private int iconTintColor = 0xDFFFFFFF;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static themeChecker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621889_activity_title);
    }

    /**
     * Builds the string "audio_event" by lower-casing "Audio" and adding the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Instance of AudioService, used to control audio playback
     * and get information about the current track.
     */
    private AudioService audioService;

    /**
     * Whether a service binding has been established.
     */
    private boolean serviceBound = false;

    /**
     * Whether a service binding is being established.
     */
    private boolean serviceBinding = false;

    /**
     * Connection to the AudioService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is unwrapped through its serviceRef; the null checks below cover a null
            // reference returned by get().
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // The UI refresh runs before the playlist reconciliation so the buttons and seek bar
            // already show a service that is playing when the screen comes back.
            serviceBound = true;
            // Update buttons now in case service is playing
            updatePlaybackUi();

            // A service paused on this screen's playlist restarts the blinking of the current-time
            // label, as the Paused broadcast does.
            if (audioService != null && isServicePlaylistCurrent()) {
                // The service is playing our playlist
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist receives this screen's list with index 0 and autoplay
                // off, so binding alone never starts playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When both hold the same playlist, the local field switches to the service's
                    // instance so its current index and player state are what the adapter draws.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Pick up the service's instance of our playlist
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Autoplay may start only if the service is stopped, or paused on a different
                // playlist; a service playing, or paused on this list, is left alone. Example:
                // service paused on this list with autoPlayTrackIndex 3 gives mayPlay false, so
                // nothing starts but the request is still cleared.
                boolean mayPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // The same autoplay rule also runs in refreshList; whichever of service connection
                // and playlist arrival happens second performs it, since both paths need a
                // playlist and a service.
                if (autoPlayTrackIndex >= 0) {
                    // Start requested track index
                    if (mayPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // Start first track
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Icons come from the stored preferences through getShuffleMode/getRepeatMode, not
            // from the service, so they show the last mode the user picked.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Whether a cache service binding has been established.
     */
    private boolean cacheBound = false;

    private AudioCacheService cacheService;
    private Audio621889.CacheSyncTask cacheTask;

    /**
     * Connection to the AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Called after onStart's bindService; cacheService then stays set until the activity
            // object is destroyed, since unbindService does not trigger onServiceDisconnected.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first and this activity's own cache file is merged
            // into it before the sync task reads any entries.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Audio621889_cache.dat");
            // The sync runs against whatever playlist is loaded now; refreshList starts another
            // CacheSyncTask when a playlist arrives after this connection.
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingService is cleared together with the flag.
            cacheBound = false;
            pendingService = null;
        }
    };

    /**
     * {@link android.content.BroadcastReceiver} used for communication
     * from the {@link AudioService}.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * {@link android.content.BroadcastReceiver} used to receive notification
     * of ringtone operations from {@link SetRingtoneService}
     */
    private SetRingtoneReceiver ringtoneReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * {@link android.content.BroadcastReceiver} used to receive
     * PlaylistManager messages.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Main thread {@link android.os.Handler}
     */
    private final Handler handler = new Handler();

    /**
     * The {@link android.support.v4.content.LocalBroadcastManager} is used to register for broadcasts
     * from non-activity classes such as {@link AudioService}
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Registered in onStart for the two SetRingtoneService actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart for the AudioCache STATUS_CHANGE broadcast and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the results of the load, expand and save requests sent to
     * Audio621889_PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old local list; a service with no playlist counts as matching.
                boolean sameAsService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Get current repeat/shuffle modes before updating the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves its result in this static slot; a null result leaves the
                // screen and the service unchanged.
                Playlist loadedPlaylist = Audio621889_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    // Use the loaded playlist
                    playlist = loadedPlaylist;
                    // Stash and restore repeatMode/shuffleMode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service's current index and state are copied into the new list before
                    // refreshList rebinds the adapter and may start autoplay from it.
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Immediately save the updates
                    savePlaylist();

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Same paused-blink handling as in onServiceConnected, now that the service
                    // may hold the newly loaded list.
                    updatePlaybackUi();
                    if (audioService != null && isServicePlaylistCurrent()) {
                        // The service is playing our playlist
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand it now
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Mirrors the loaded branch with two differences: no save here, since
                // expandPlaylist asks the manager to save after expanding, and the refresh spinner
                // stops even when no playlist came back.
                boolean sameAsService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Get current repeat/shuffle modes before updating the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio621889_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Stash and restore repeatMode/shuffleMode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant, since valueOf rejects any
                // other string; only ERROR_EXPANDING has an effect, stopping the refresh spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Cancel the progress animation
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles the player's local broadcasts for state, position, now-playing text, track changes
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // playback started from another screen never changes these controls.
            if (!isServicePlaylistCurrent()) {
                return;
            }
            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // The STATE extra has to be the name of a PlayerState constant for valueOf to
                // accept it.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // A new track is loading: show its text, switch to the pause button, stop any
                    // blinking and reset the bar and time to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving before
                        // updatePlaybackUi runs again has to look it up.
                        if (seekBar == null) {
                            seekBar = ((SeekBar) findViewById(R.id.seekbar));
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTimeBlink();
                        // The title is blanked unless it already reads no_track; a null statusText
                        // also leaves it as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updatePlaybackUi reloads duration and position and, while playing, schedules
                    // progressUpdater, which the Preparing case does not do.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time until
                    // stopTimeBlink runs.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so per-item play and pause markers
                // follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION extra, held in a variable named duration, drives both the
                    // bar position and the current-time label.
                    int duration = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(duration);
                    setCurrentTime(TimeFormatter.format(duration));
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text that arrives while the service
                // is stopped is blanked instead, unless the label is null or already no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                // Errors reuse the title slot; a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /* ------------------------------------------------------------------------
     * UI support members
     * ------------------------------------------------------------------------
     */

    /**
     * {@link android.support.v7.widget.RecyclerView} used to display AudioItems
     */
    protected RecyclerView recyclerView;

    /**
     * {@link android.support.v7.widget.RecyclerView.LayoutManager} used to manage the layout of
     * the {@link RecyclerView}
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Whether or not the playlist can be expanded
     */
    private boolean playlistExpandable;

    /**
     * Set when the activity is freshly started (not restored and not opened from
     * the notification); the first track is then played once the service is ready.
     */
    private boolean autoPlayOnStart;

    /**
     * Track index requested through the launching intent, or -1
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Current status text
     */
    private String statusText;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retained;
    /**
     * The Refresh menu item, or null when the menu is not created yet or refresh was removed
     * because refreshNeeded is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spin request made while refreshItem was null; onCreateOptionsMenu replays it,
     * and onSaveInstanceState keeps it across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh item; it is set for expandable
     * playlists in onCreate and restored from the saved state.
     */
    private boolean refreshNeeded;

    /**
     * Looked up lazily; updatePlayButtons keeps exactly one of the two visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The title/status TextView
     */
    private TextView titleView;

    /**
     * Flag used to toggle the visibility of the current time TextView
     */
    private boolean blinkVisible = false;

    /**
     * Blinks the current time while playback is paused.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current-time label and flips blinkVisible, so the label
        // alternates on every call made by BlinkTimer.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blinking and makes the current time visible again.
     */
    private void stopTimeBlink() {
        // Does nothing until the time view has been looked up, and leaves the label visible after
        // stopping so a pause never ends with the time hidden.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Track info
     */
    int trackInfoScrollY;
    /**
     * Values shown by the track info dialog; showTrackInfo fills them, onPrepareDialog reads them,
     * and onSaveInstanceState/onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched; it is saved as a Parcelable so onCreate knows a fetch
     * was pending.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Compared against item urls in isNewBadHtml and kept across recreation through the Bundle.
     */
    volatile String lastBadHtml;
    /**
     * Gates onPrepareDialog for the info dialog; the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Names of shared preferences and settings
     */
    final static String PREFS_TAG = "com.mivorio.dev731714.app805204.AudioActivity";

    /**
     * The play queue we're viewing
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingService;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * These flags gate both adding each context menu entry and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * The one playlist file used by save, load, expand and the reload PendingIntent in the
     * download-and-play action.
     */
    private final static String FILE_PLAYLIST = "Audio621889_playlist.json";

    /**
     * The display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Reposts itself once a second while the service is playing, so the bar and label track the
     * position; it stops rescheduling as soon as the service is not playing or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" instead of formatting the value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Playlists are compared with isSamePlaylist, not by identity, so an equal list loaded again still
     * counts.
     */
    private boolean isServicePlaylistCurrent() {
        // False whenever the service or the local playlist is null, so callers can use it as a
        // null guard before calling methods on audioService.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Save list position
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example an empty list, and is stored as 0 so
            // restoreListPosition always scrolls to a valid index.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (playlist != null) {
                        // The player state and current index are stored with the scroll position
                        // in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Restore list position
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the top row when nothing was saved.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Save the playlist Json
     */
    private void savePlaylist() {
        // Only the file name travels in the intent; the playlist is handed to the manager through
        // its static slot just before the service is started.
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.action.SAVE", null,
                this, Audio621889_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
        Audio621889_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Load the playlist Json
     */
    private void loadPlaylistWithAge(long maxAgeMillis) {
        // maxAgeMillis is passed as MAX_AGE_MILLISECS: onCreate sends one day, or 0 when the info
        // dialog is showing or pending, and onRestart sends one day.
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.action.LOAD", null,
                this, Audio621889_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Start a playlist-expanding service
     */
    private void expandPlaylist() {
        // Uses the application context for the intent; the result comes back as PLAYLIST_EXPANDED
        // or ERROR through PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio621889_PlaylistManager.class);
        // The expander builds an empty seed playlist carrying the name, current shuffle and repeat
        // modes and this class name as id; the manager receives the resource arrays to fill it
        // from.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio621889/playlist_23";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode(); // use this as default mode
        expander.repeatMode = getRepeatMode(); // use this as default mode
        expander.playlistId = getClass().getName();
        Audio621889_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621889_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621889_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621889_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621889_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", FILE_PLAYLIST);
        // The manager is asked to write the expanded list to FILE_PLAYLIST, which is why the
        // EXPANDED branch of the receiver does not save again.
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is started here and stopped by the EXPANDED or ERROR_EXPANDING broadcast.
        startRefreshAnimation();
    }

    /**
     * Applies a newly loaded playlist to the service, keeping the service's
     * current track selected when both playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service, keeping the service's current track selected when the
        // lists match; it does nothing when either the service or the list is null.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds a list equal to the current local one, no index
                // needs to be matched and only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist keeps it: the method returns without
                    // handing the new list over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if the item at that index is still
                    // the service's current item; otherwise the item is searched in the new list,
                    // first as an item, then by url.
                    int serviceItemIndex = servicePlaylist.getCurrentIndex();
                    if (serviceItemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceItemIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            serviceItemIndex = newPlaylist.indexOf(currentItem);
                            if (serviceItemIndex == -1) {
                                serviceItemIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            serviceItemIndex = -1;
                        }
                    }
                    // Example: the service is on index 4, whose url now sits at index 2 in the new
                    // list, so the new list's current index becomes 2; a -1 result leaves the
                    // index unchanged.
                    if (newPlaylist.isValidIndex(serviceItemIndex)) {
                        newPlaylist.setCurrentIndex(serviceItemIndex);
                    }
                }
                // The new list takes over the service's player state so rows draw as playing or
                // paused.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, which simply hands the new list over.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Button handler for the playback controls.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The play button always hands this screen's list to the service first, replacing
                // any list it was playing, then plays the current index, or 0 when there is no
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio621889.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop need a bound service only to obtain the action names; they act on
            // whatever the service is playing.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio621889.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio621889.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, previous and next are sent to the service;
            // otherwise only the local cursor moves and the rows are redrawn, and without a
            // playlist a toast is shown.
            if (isServicePlaylistCurrent()) {
                startService(new Intent(audioService.getPreviousAction(), null, Audio621889.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio621889.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isServicePlaylistCurrent()) {
                startService(new Intent(audioService.getNextAction(), null, Audio621889.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio621889.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle shuffle mode
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Any mode other than SEQUENTIAL counts as on, so the button always toggles
                // between the two values.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Advance repeat mode
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // The button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
            // naming the new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Set the shuffle mode on the playlists and store it
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Sets the shuffle mode on the local playlist and on the service's list, redraws the icon
        // and stores the mode under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's list gets the same mode even when it is a different playlist.
        Playlist servicePlaylist =
                audioService != null ?
                        audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled again only when its order differs from the local
                // list, so a list already in the local order is not shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Save the new mode
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously, so getShuffleMode reads the new value at once.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // The options menu passes null, so only the control button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Update shuffle state indicator
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Does nothing when the controls are not inflated.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        // SHUFFLE keeps the current drawable and only applies the full tint; every other mode sets
        // the shuffle drawable with the dimmer iconTintColor.
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, repeat goes to the service through its own setter, and the local
        // playlist field is set as well; the mode is stored under REPEAT_MODE.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save the new mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view == null) {
            return;
        }
        // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS uses the plain repeat
        // drawable, and both get the full tint, while OFF and unknown values get the dimmer tint.
        switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Start playing the selected track on the service, initialize seekBar, etc.
     *
     * @param position index
     */
    private void playTrack(int position) {
        // Make the item current
        if (playlist != null) {
            // The index is set first so the list handed to the service already points at the
            // track.
            playlist.setCurrentIndex(position);
        }

        // The item is read through the adapter; a missing adapter or an empty row position returns
        // here, after the index above has already been set.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item == null) {
            return;
        }
        // Without a service object nothing is started even though the item was found.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio621889.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", position);
            startService(intent);

            // titleView is set to null so the next setTrackTitle looks the view up again.
            titleView = null;
            // If the binding is not up yet, the play intent itself is used for bindService, and
            // onServiceConnected refreshes the UI once it connects.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlayButtons(boolean playing) {
        // The pause button appears only when playing and the service holds this list, so another
        // screen's playback leaves the play button showing here.
        boolean showPause = playing && isServicePlaylistCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String time) {
        // The time, total and title views are looked up once and cached; a layout without them
        // makes these setters do nothing.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even if no view exists, because other checks and the saved state
        // rely on it.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private int toolbarColor;

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // -1 means no swatch color, which leaves the controls panel background unchanged.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null) {
                panel.setBackgroundColor(toolbarColor);
            }
        }

        // -1 for textColor makes applyToolbarTheme derive the tint from the toolbar theme.
        applyToolbarTheme(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void applyToolbarTheme(int textColor) {
        // -1 resolves the color from the toolbar theme attribute; when that attribute is missing
        // (id 0), tintColor keeps its earlier value.
        if (textColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarTheme = ThemeUtils.createThemedContext(this, toolbarThemeId);
                textColor = ThemeUtils.getPrimaryColor(toolbarTheme);
                tintColor = textColor;
            }
        } else {
            tintColor = textColor;
        }

        // Inactive mode icons default to the same color and are dimmed below only when a toolbar
        // theme exists.
        iconTintColor = tintColor;

        // gray out the icons
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // The secondary color is derived from the theme and tintColor, and is used for the shuffle
        // and repeat icons in their off state.
        if (toolbarThemeId != 0) {
            Context toolbarTheme = ThemeUtils.createThemedContext(this, toolbarThemeId);
            iconTintColor = ThemeUtils.getSecondaryColor(toolbarTheme, tintColor);
        }

        // Play, pause, prev, next and both time and title texts get the full tint; shuffle and
        // repeat start dimmed until updateShuffleIcon/updateRepeatIcon apply their state.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(tintColor);
        }
        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(tintColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(tintColor);
        }
    }

    /**
     * Set an item either as ringtone, notification, or alarm. Checks for external storage;
     * if not available, doesn't do anything.
     */
    private void setRingtone(int trackIndex, int type) {
        // Checks run in order, each ending with a toast: storage mounted, playlist present, valid
        // index, not a live stream, and telephony for ringtones; type must be a RingtoneManager
        // TYPE constant, since getRingtoneTypeName throws for others.
        if (!isStorageMounted()) {
            Toast.makeText(Audio621889.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(Audio621889.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // An out-of-range index yields null and the "could not get item" toast.
        AudioItem item = playlist.isValidIndex(trackIndex) ?
                playlist.getItem(trackIndex) :
                null;
        if (item == null) {
            Toast.makeText(Audio621889.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // A live stream has no file to install, so all three sound types are refused.
        if (item.type.isLiveStream()) {
            Toast.makeText(Audio621889.this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // This refusal applies to ringtones only, and only when hasTelephony() is false.
        // Notification and alarm sounds are not checked here.
        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(Audio621889.this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The work is done by SetRingtoneService with the item, the playlist folder and the type;
        // its result comes back as the RINGTONE_SET or ERROR broadcast.
        Intent intent = new Intent(Audio621889.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Static entry point that forwards to the private showTrackInfo for the given activity.
     */
    static void showStreamMetadata(Audio621889 activity, AudioItem item, TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /**
     * Show track info for given item
     *
     * @param item        AudioItem
     * @param metadataMap TrackMetadata result from external thread
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadataMap) {
        // The task is done
        currentTask = null;
        // The task and pending item are cleared on the calling thread at once; the UI work is
        // posted to the main handler because the result can arrive from a worker.
        pendingItem = null;

        if (handler != null) {
            // Removing the progress dialog with removeDialog makes the next showDialog build it
            // again.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // Album, artist and year are reset to empty strings, so those rows are hidden
                    // in the dialog.
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    String shoutcastInfo = "";
                    String crlf = System.getProperty("line.separator");
                    // The metadata is compared by reference with TrackMetadata.empty(); only other
                    // non-null metadata adds the song title and the listener block.
                    if (metadataMap != null && metadataMap != TrackMetadata.empty()) {
                        // Example: title "Radio" with song "Tune" gives "Radio", a blank line,
                        // then "Tune"; an empty song title leaves just "Radio".
                        if (metadataMap.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + metadataMap.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined with the platform line separator: online or offline
                        // depending on a non-zero status, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        shoutcastInfo = getString(metadataMap.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + crlf +
                                getString(R.string.metadata_current_listeners,
                                        metadataMap.currentListeners,
                                        metadataMap.uniqueListeners) +
                                crlf +
                                getString(R.string.metadata_peak_listeners,
                                        metadataMap.peakListeners) +
                                crlf +
                                getString(R.string.metadata_max_listeners,
                                        metadataMap.maxListeners) +
                                crlf +
                                getString(R.string.metadata_bitrate,
                                        metadataMap.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The scroll offset was set to 0 just before, so a freshly fetched description
                    // starts at the top.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * @return true if the given url differs from the last known bad one
     */
    private boolean isNewBadHtml(String html) {
        // True for any non-null url when lastBadHtml is null; null urls always give false.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the "listening to" text for an item: title with album, artist
     * and year, plus the url for streams.
     *
     * @param item AudioItem
     * @return String to share
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", album empty, artist "Band", year "1999" gives "Song (Band,
        // 1999)", then a space and the url when item.hasUrl() is true.
        String message = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasTitle = title != null && title.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // Without a title, only the url is used; with neither, the message stays empty before
            // formatting.
            if (hasTitle) {
                message = title;
                // Album, artist and year appear in that order, comma separated, inside one pair of
                // parentheses, which are left out when all three are empty.
                if (hasAlbum || hasArtist || hasYear) {
                    message += " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                }
                if (item.hasUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                message = item.url;
            }
        }
        // Always formatted through listening_to, even for an empty message or a null item.
        message = getString(R.string.listening_to, message);
        return message;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The scroll position and player state are stored each time the activity leaves the
        // foreground.
        super.onPause();
        saveListPosition();
        // Cleared so that only a retain call after this pause sets it again.
        retained = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on restart: an expanded but unsaved list is
        // expanded again, and a saved list is loaded if it is at most a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            // Other statuses, such as a load still in progress, leave the list as it is.
            PlaylistStatus status = Audio621889_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Load saved playlist
                loadPlaylistWithAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Brings cache entries in line with the files on disk and the service's current playback;
     * cancelled in onStop, and it reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            // Fields are copied once at the start so the loop works on one playlist and service
            // even if the main thread replaces them.
            Playlist playlist = Audio621889.this.playlist;
            AudioService audioService = Audio621889.this.audioService;
            if (playlist != null && cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service plays another list, AudioItem.empty() is used as the
                    // comparison target for the current item.
                    boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem servicePlayingItem = sameAsService ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    AudioItem item;
                    for (int i = 0; i < itemCount; i++) {
                        // Cancellation is checked before each item, so onStop's cancel ends the
                        // loop between items.
                        if (isCancelled()) {
                            break;
                        }
                        item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent = item.matches(servicePlayingItem);
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                // An item marked to keep loses the mark when caching is off or its
                                // file is missing.
                                if (cacheItem.cached) {
                                    // "Keep" flag is set
                                    if (!(cacheEnabled && isCachedFilePresent(cacheItem.fileName))) {
                                        cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item with its file present gets the keep mark;
                                    // otherwise it goes back to NONE; either way it counts as an
                                    // update.
                                    if (cacheEnabled && isCachedFilePresent(cacheItem.fileName)) {
                                        cacheService.setItemFlag(url, true);
                                    } else {
                                        cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                // The state is read from the entry fetched above, before any
                                // setItemState call in this iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with auto-download on, and
                                // only when downloadable and not a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark on an item that is not the
                                    // service's current item of this list is turned into STOPPED.
                                    if (!sameAsService ||
                                            !isCurrent) {
                                        cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current item's state is set even when it had no cache entry:
                            // STREAMING or PLAYING while playing, PAUSED while paused, nothing
                            // when stopped.
                            if (sameAsService && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the keep and downloaded checks run; no playback
                    // states are touched.
                    int itemCount = playlist.size();
                    AudioItem item;
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (cacheService.containsItem(url)) {
                                CacheItem cacheItem = cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // "Keep" flag is set
                                    if (!(cacheEnabled && isCachedFilePresent(cacheItem.fileName))) {
                                        cacheService.setItemFlag(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Same outcome as the branch with a service, written with the
                                    // condition inverted.
                                    if (!(cacheEnabled && isCachedFilePresent(cacheItem.fileName))) {
                                        cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        updated = true;
                                    } else {
                                        cacheService.setItemFlag(url, true);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed into the Object result that onPostExecute casts back to Boolean.
            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            // A cancelled task or a pass with no changes leaves the list as drawn.
            if (!isCancelled()) {
                if (updated && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * @return true if the cached file for the given name exists
     */
    private boolean isCachedFilePresent(String fileName) {
        // False for a missing cache service or a null or empty name; otherwise the file at the
        // service's path for that name must exist.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * @return Shared preferences associated with the creating activity
     */
    private SharedPreferences getPrefs() {
        // Named file shared by the shuffle and repeat mode setters and loaders.
        return getSharedPreferences(PREFS_TAG, MODE_PRIVATE);
    }

    /**
     * Load saved shuffle mode
     *
     * @return shuffle mode stored in shared preferences
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        // Returns SEQUENTIAL when nothing is stored; a stored string that is not a ShuffleMode
        // name makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // null is returned only when no preferences object is obtained.
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Load saved repeat mode
     *
     * @return repeat mode stored in shared preferences
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * @return Preferred mode for shuffling the playlist
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        // The playlist, the service and SEQUENTIAL are consulted only when loadShuffleMode returns
        // null; a stored or default value always comes first.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * @return Preferred mode for repeating the playlist
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: stored or default OFF first, then the playlist, the
        // service, and finally OFF.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no per-app write-settings permission, so writing counts as
        // allowed.
        boolean canCheck = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        boolean canWrite = true;
        if (canCheck) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; Back or a
        // touch outside goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // The request is stored before the dialog, because the answer comes back later through
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK opens the system write-settings screen for this package;
                            // onActivityResult then retries the stored request.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch the write settings screen for this app
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            // Cancel, Back and any other button all drop the stored request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        int HEADING_TITLE_STRING_ID = R.string.audio_context_menu_title;
        // No entries are added for an invalid row or a missing playlist, so the menu gets no
        // items.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        // Track info is offered only for a real item; otherwise the generic heading is used.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(AUDIO_CONTEXT_MENU_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(HEADING_TITLE_STRING_ID);
        }
        // The ringtone entry appears only when hasTelephony() is true, which matches the check
        // in setRingtone.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(AUDIO_CONTEXT_MENU_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        // The notification and alarm entries do not depend on telephony.
        if (notificationAllowed) {
            menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(AUDIO_CONTEXT_MENU_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        boolean shareOption;
        shareOption = shareAllowed;
        // Share is added whenever shareAllowed is set.
        if (shareOption) {
            menu.add(AUDIO_CONTEXT_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 marks an item not
        // added there and goes to the superclass.
        final int position = item.getItemId();
        if (position == -1) {
            // unknown item
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            // Only the pending item is set here; onPrepareDialog for the progress dialog starts
            // the fetch for it.
            case AUDIO_CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                break;
            // Codes 1, 2 and 3 stand for ringtone, notification and alarm throughout
            // applyRingtoneWithPermission, onRequestPermissionsResult and onActivityResult.
            case AUDIO_CONTEXT_MENU_RINGTONE:
                if (ringtoneAllowed) {
                    // Write-settings access is checked first; storage permission is checked next
                    // inside applyRingtoneWithPermission.
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case AUDIO_CONTEXT_MENU_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case AUDIO_CONTEXT_MENU_SHARE:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // The built text is always formatted through listening_to, and the
                            // station title is used instead when that text is empty.
                            String message = buildNowPlayingText(trackItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ActivityIndex.getTitle(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Audio621889.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio621889.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        Audio621889.this.startActivity(intent);
                    }
                }
                break;
            case AUDIO_CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be downloaded.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, since
                        // PendingIntents that differ only in extras would otherwise match and
                        // share one set of extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        // Intent that starts playback once the download is done
                        Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        // The play intent carries the track index, the playlist id, the manager's
                        // action prefix and an optional title, so the service can start the track
                        // after the download.
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio621889_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                        }
                        // A nested PendingIntent that loads FILE_PLAYLIST travels inside the play
                        // intent so the service can reload the list itself.
                        Intent loadIntent = Audio621889_PlaylistManager.createLoadIntent(this, FILE_PLAYLIST);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // same url and autoplay intent.
                            if (cacheService != null) {
                                cacheService.downloadAudio(trackItem.url, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same route as download-and-play, without the autoplay intent.
            case AUDIO_CONTEXT_MENU_ADD_TO_DOWNLOADS:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", trackItem.url);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case AUDIO_CONTEXT_MENU_REMOVE_FROM_DOWNLOADS:
                // Removing from downloads needs the bound cache service; without one nothing
                // happens.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.url);
                    }
                }
                break;
            // Deleting uses the bound service when present and otherwise starts AudioCacheService
            // with a DELETE intent.
            case AUDIO_CONTEXT_MENU_DELETE_CACHE_FILE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(trackItem.url);
                        } else {
                            intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", trackItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            case AUDIO_CONTEXT_MENU_PAUSE:
                // Pause and stop act only when the row is the service's current track of this
                // list.
                if (audioService != null &&
                        playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, Audio621889.this, audioService.getClass());
                    startService(intent);
                }
                break;
            case AUDIO_CONTEXT_MENU_STOP:
                if (audioService != null &&
                        playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, Audio621889.this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Both play entries go through playTrack, which decides nothing about stream versus
            // file.
            case AUDIO_CONTEXT_MENU_PLAY:
            case AUDIO_CONTEXT_MENU_PLAY_STREAM:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // The current track is also seeked to 0; other rows only get their stored progress
            // reset, which needs the cache service.
            case AUDIO_CONTEXT_MENU_RESET_PROGRESS:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(position), 0);
                        changed = true;
                    }
                    // Rows are redrawn only when some progress was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed.
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // RecyclerView reports -1 for a position with no row, which is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Create the controls, load the playlist, etc
     */
    @Override
    @SuppressWarnings("ResourceType")
    public void onCreate(Bundle savedInstanceState) {
        // broadcastManager is created here, before onStart registers the receivers with it.
        super.onCreate(savedInstanceState);

        // Create LocalBroadcastManager to receive broadcasts from non-activities
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title
        setToolbarTitle(R.string.Audio621889_activity_title);

        // The controls come from a ViewStub filled with the music_controls layout; NO_ID lets the
        // inflated root keep its own id.
        ViewStub playControls = (ViewStub) findViewById(R.id.music_controls);
        if (playControls != null) {
            playControls.setLayoutResource(R.layout.music_controls);
            playControls.setInflatedId(View.NO_ID);
            View inflated = playControls.inflate();
            if (inflated == null) {
                playControls.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields; prev, next, shuffle and repeat are only
        // wired to the click handler.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Initialize recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // pick up showing track info state
        boolean showTrackInfo = false;
        // A saved Bundle means recreation, which restores the dialog state, title and menu state
        // and disables autoplay below.
        if (savedInstanceState != null) {

            // The dialog fields are restored before the playlist logic so the max-age choice below
            // can see them.
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            // A pending info fetch also counts as showing the dialog when choosing the load age.
            showTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            //
            // Restore UI elements affected by async results
            //

            // Status text
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The restored title goes to the view right away, before any service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Action menu
            refreshSpinning = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            // Restoring these lets onCreateOptionsMenu keep the Refresh item and resume the
            // spinner.
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // Initialize autoPlayTrackIndex
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The AutoPlayTrack extra counts only on a fresh start; a recreation never repeats it.
            autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Launches from the notification do not auto-start the first track.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is idle, an expandable list is loaded from the manager. A fixed list is
        // built directly from the resource arrays.
        if (!Audio621889_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine whether the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio621889_track_types,
                    R.array.Audio621889_track_files);
            // An expandable list always gets the Refresh item and is loaded from the saved file.
            if (playlistExpandable) {
                refreshNeeded = true;
                boolean showingDialog = showingTrackInfo | showTrackInfo;
                // One day is the normal age limit; 0 is sent when the info dialog is showing or
                // pending.
                long maxAgeMs = !showingDialog ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylistWithAge(maxAgeMs);
            } else {
                // Initialize playlist directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same name, modes and id as in expandPlaylist, but the tracks come directly
                // from the resource arrays and no manager is involved.
                expander.name = "Audio621889/playlist_23";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio621889_track_files,
                        R.array.Audio621889_track_titles,
                        R.array.Audio621889_track_descriptions,
                        R.array.Audio621889_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode(); // use this as default mode
                resourceExpander.repeatMode = getRepeatMode(); // use this as default mode
                resourceExpander.playlistId = getClass().getName();
                // A fixed list is ready at once, so refreshList binds the adapter during onCreate.
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The running manager delivers the playlist
            if (savedInstanceState == null) {
                // Only a fresh start computes the flags here; a recreation keeps the restored
                // values.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio621889_track_types,
                        R.array.Audio621889_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The spinner is started if an expansion is already running, and the EXPANDED
            // broadcast stops it.
            if (Audio621889_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start the advertisement banner
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio621889.this, adView);

        // The current display rotation is recorded.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes the tint come from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again after the base class's delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void refreshList() {
        // Binds the current playlist to the list, restores the scroll, may start autoplay, and
        // runs a cache sync; it needs onCreate to have set up recyclerView.
        if (recyclerView == null) {
            return;
        }

        // Attach the PlaylistAdapter to the RecyclerView
        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context, click listener and
            // context menu listener; later calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621889));
        } else {
            // Later calls keep the same adapter and only swap its playlist.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restoring after the data is set lets the saved row index be within range.
        restoreListPosition();

        // If autoplaying, begin
        if (playlist != null && audioService != null) {
            // Autoplay needs both a playlist and a service; if the service is not bound yet,
            // onServiceConnected runs the same check later.
            if (autoPlayTrackIndex >= 0) {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                // The autoplay track starts only if the service is stopped, or if it is paused on
                // another playlist. The flags are cleared either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsService)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                // Starting at track 0 follows the same stopped-or-paused-elsewhere rule as above.
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameAsService)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
        // A playlist that arrives after the cache service connected is synced here.
        if (cacheService != null) {
            // A new sync task replaces the field.
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with an empty text and then reused through setText.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED passes; read-only mounted storage and any other state fail.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getRingtoneTypeName(int type) {
        int typeNameId;
        // Maps the three RingtoneManager types to display names; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    private void applyRingtoneWithPermission(final int requestCode, final int trackIndex) {
        // The pending values are stored first so the rationale dialog and
        // onRequestPermissionsResult can read them.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // WRITE_EXTERNAL_STORAGE is required before SetRingtoneService is started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the request is made only after the user
            // confirms, using the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio621889.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the permission is requested at once; the answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(Audio621889.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Example: code 2 gives TYPE_NOTIFICATION; an unknown code does nothing but still
            // clears the pending values.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 retry the stored track with the matching type; an empty grantResults, as
        // after an interrupted request, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared after any result, including codes forwarded to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void startRefreshAnimation() {
        // Expanding the refresh action view shows the spinner; without a menu item yet, the
        // request is stored in refreshSpinning for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            // Start once the refresh item exists
            refreshSpinning = true;
        }
    }

    private void stopRefreshAnimation() {
        // Clears the stored request even when no menu item exists.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Updates the seek bar, times, title and buttons from the service state.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Controls are live only while the service holds this list; otherwise everything is reset
        // below.
        if (audioService != null && isServicePlaylistCurrent()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The maximum is set before the progress so a position within the duration is not
                // clamped.
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when nothing meaningful is shown, so
                // an error message in the title survives a refresh.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String time;
                // -1 from getPosition or getDuration is shown as "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTime(time);
                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                // Each call while playing schedules progressUpdater one second later, and it keeps
                // rescheduling itself from there.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags seek, and only while the service still holds this list; the label
            // follows the drag in both cases.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServicePlaylistCurrent()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // Play or pause is chosen from the service state at this moment.
            updatePlayButtons(audioService.isPlaying());
            return;
        }
        // No service or another list: the bar is disabled and reset, the title shows no_track,
        // blinking stops and rows are redrawn.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start so a changed preference is picked up.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Establish service binding
        if (!serviceBound && !serviceBinding) {
            // serviceBinding stops a second bindService while a binding is still pending.
            serviceBinding = true;
            // Binding uses a START action intent with BIND_AUTO_CREATE, so the service is created
            // if it is not running.
            Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, Audio621889.this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache binding is guarded by cacheBound alone.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, Audio621889.this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receivers are created only when onStop has cleared them, so each is registered once per
        // start.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            // Local broadcasts reach only receivers in this process through LocalBroadcastManager.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // PlaylistManager
        if (playlistReceiver == null) {
            // Covers all five manager results; PLAYLIST_SAVED is matched but leads to no action.
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621889.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Draws the current service state even before the binding connects; until then the
        // controls show the reset state.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is written out before the screen stops, unless the manager is already
        // saving or expanding.
        if (playlistExpandable) {
            // An expandable playlist is written out before the screen leaves, unless a save or
            // expand is already running.
            if (!Audio621889_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // cancel(true) may interrupt the background pass; a fresh task is created on the next
        // connection or refreshList.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from service
        if (serviceBound) {
            // unbindService does not trigger onServiceDisconnected, so the flags are cleared here
            // while audioService and cacheService keep their references.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Receivers are unregistered and set to null so onStart registers fresh ones.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // SetRingtoneService
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // PlaylistManager
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Leaves the time label visible after stopping.
        stopTimeBlink();

        // The cached views are dropped and looked up again after the next start.
        titleView = null;
        seekBar = null;
        // The spinner is stopped and its pending request cleared; onCreate or onRestart starts it
        // again if a new expansion begins.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so it does not call back into a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        // Release any async holds
        pendingItem = null;

        // Set to null before super.onDestroy, while the binding was already released in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are built once per id here; their content is filled or fetched in
        // onPrepareDialog.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                // pass null as the parent view because its going in the dialog layout
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState read its children.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both OK and cancel clear the flag, so a recreation does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Indeterminate, since the fetch reports no progress.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling works only while a task runs; removeDialog makes the next
                        // showDialog build a new progress dialog.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The content is not touched unless showTrackInfo has supplied values.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // Initialize title text
            {
                TextView header = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (header != null) {
                    // An empty or null title shows the track_has_no_title text.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    header.setText(text);
                }
            }
            // Artist
            {
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section below follows the same rule: with a non-empty value the heading,
                // rule and text are shown; otherwise all three are hidden.
                final boolean artistSet = trackInfoArtist != null && trackInfoArtist.length() > 0;
                if (artistSet) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
            }
            // Album
            {
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                boolean albumSet = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                if (albumSet) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
            }
            // Year
            {
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                boolean yearSet = trackInfoYear != null && trackInfoYear.length() > 0;
                if (yearSet) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
            }
            // Shoutcast
            {
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                boolean shoutcastSet = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                if (shoutcastSet) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
            }
            // Description
            {
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                boolean descriptionSet = trackInfoDescription != null && trackInfoDescription.length() > 0;

                if (descriptionSet) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // The progress dialog starts the fetch; every path ends in showTrackInfo or one of the
            // posted runnables.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream whose url is new gets a metadata fetch; otherwise the dialog
                    // opens at once with empty metadata.
                    if (isNewBadHtml(item.url)) {
                        // Fetch the stream metadata asynchronously
                        pendingItem = item;
                        AudioItemCallback callback = new AudioItemCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        currentTask = task;
                        task.execute(item.url);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Files use Audio621889Closure17 as the callback, while live streams use
                    // AudioItemCallback.
                    pendingItem = item;
                    TrackInfoCallback callback = new Audio621889Closure17(this, item);
                    // Assets are opened as file descriptors; other items are fetched by url with
                    // StreamInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTask = task;
                        try {
                            String url = item.url;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and url "a.mp3" open the asset
                            // "tracks/a.mp3"; a null or empty folder uses the url alone.
                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;

                            task.execute(getAssets().openFd(url));
                        } catch (IOException e) {
                            e.printStackTrace();
                            // remove pending
                            currentTask = null;
                            pendingItem = null;
                            // After a failed asset open the pending state is cleared and a
                            // TrackInfoRunnable is posted to the main thread.
                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        currentTask = task;
                        task.execute(item.url);
                    }
                }
            } else {
                // Without a pending item, as when the dialog comes back with nothing pending, a
                // TrackInfoErrorRunnable is posted.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The key is left out when no fetch is pending, so getParcelable in onCreate returns null.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        // The text values are saved even when the dialog is closed.
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // Save refresh action state
        savedInstanceState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        // The menu and title state restored in onCreate.
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Returns the superclass's object unchanged.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the options menu and configures the optional Share and Refresh items.
     *
     * @param menu Menu
     * @return true from call to super.onCreateOptionsMenu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure the optional Share item
        if (shareMenuVisible) {
            // Share is always shown as an action with the share icon when shareMenuVisible is set.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the Share item from the menu
            menu.removeItem(R.id.share);
        }

        // Configure the optional Refresh item
        if (refreshNeeded) {
            // The Refresh item is kept only for expandable lists, and a spin requested before the
            // menu existed starts now.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            // Without refresh, the field is set to null so the spinner calls only store their
            // request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Prepare by setting checked items in the Repeat Mode and
     * Shuffle Mode submenus.
     *
     * @param menu Menu
     * @return super.onPrepareOptionsMenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;
        SubMenu subMenu;

        // Set shuffle mode
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int shuffleModeId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = subMenu.findItem(shuffleModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Set repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                // ONE_TRACK and ALL_TRACKS check their entries; every other value checks "off".
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle options menu item clicks.
     *
     * @param item MenuItem clicked
     * @return true if handled here, else the result of super.onOptionsItemSelected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;
        switch (item.getItemId()) {
            // Always shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(Audio621889.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the list can return to it when
                // the new list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Stop is sent to the service whatever list it is playing.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio621889.this, audioService.getClass()));
                }
                result = true;
                break;
            // Menu changes pass null, so no toast is shown.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a loaded playlist.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                String message = "";
                // With a service holding a track, the text is "listening to" plus the now-playing
                // text unless it reads no_track, followed by the current item's url.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the local current item is used through
                    // buildNowPlayingText.
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // With no text at all, the station title from ActivityIndex is shared.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityIndex.getTitle(this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                result = true;
                break;
            default:
                break;
        }

        // Anything not handled here goes to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    private static boolean sharedFlag = true;

    /**
     * Static helper used by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();

    /**
     * Receives the result of the write settings screen and retries the
     * pending ringtone request if the permission was granted.
     *
     * @param requestCode int
     * @param resultCode  int
     * @param data        Intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                // After returning from the settings screen, the stored request is retried only if
                // writing is now allowed and both pending values are set; the retry then goes
                // through the storage permission check.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        applyRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Still not allowed: the stored request is dropped.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        // The superclass receives every result, including the handled one.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
