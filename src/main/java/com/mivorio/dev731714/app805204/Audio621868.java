/*
 * Drives a playlist screen for audio tracks with play, pause, previous, next, seek, shuffle and
 * repeat controls, a track list, and a context menu per track. onCreate builds the playlist from
 * resource arrays or asks the playlist manager service to load or expand it, and the answer comes
 * back as a local broadcast to PlaylistManagerReceiver. onStart binds the playback service and the
 * cache service, whose connection callbacks hand the screen's playlist over and start a
 * CacheSyncTask; onStop undoes the binding and the receiver registration. Playback broadcasts then
 * drive the seek bar, time labels, title and buttons, but only while the service's playlist is
 * this screen's playlist. Ringtone setting runs in two permission steps (system settings write,
 * then storage), carried across screens in pendingRequestCode and pendingPermissionCode, and the
 * track info dialog keeps its state in fields that survive recreation through the saved instance
 * bundle.
 */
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
import android.content.res.AssetFileDescriptor;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for PlaylistAdapter; refreshList passes this to the adapter for both
 * roles.
 */
public class Audio621868 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {
    private static boolean configured = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * The same file name goes to every load, save and expand request and to createLoadIntent, so
     * they all read and write one playlist file.
     */
    private static final String PLAYLIST_FILENAME = "Audio621868_playlist.json";
    /**
     * Given to the playlist builder both when expanding and when building directly from resources,
     * so both paths produce a playlist with the same name.
     */
    private static final String PLAYLIST_NAME = "Audio621868/playlist_7";

    /**
     * These three codes serve as context-menu request ids, as runtime permission request codes and
     * as the switch keys that map back to a RingtoneManager type after a grant.
     */
    private static final int RC_SET_RINGTONE = 1;
    private static final int RC_SET_NOTIFICATION_SOUND = 2;
    private static final int RC_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches only this code
     * before resuming the ringtone flow.
     */
    private static final int RC_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; preparing the wait dialog is
     * what starts a metadata fetch, and showTrackInfo swaps it for the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;

    /**
     * Overwritten from PodcastPreferences in every onStart, so this initial value holds only until
     * the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The screen's playlist; it may be replaced by the service's own instance when both are the
     * same playlist, or by the manager's current playlist after a load or expand broadcast.
     */
    private Playlist playlist;
    private PlaylistLoader cacheStateTracker;

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Created on the main thread when the activity is constructed, so runnables posted to it run
     * on the UI thread even when posted from a background task callback.
     */
    private final Handler uiHandler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means no pending request; together with pendingPermissionCode (the track index) it
     * carries a ringtone request across the settings screen and the permission dialogs.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh create only;
     * -1 means none. Whichever runs first, onServiceConnected or refreshList, consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private String statusText;
    /**
     * True on a fresh launch that did not come from a notification; asks for track 0 to start once
     * the service and playlist are both available, and is cleared after the first check.
     */
    private boolean autoPlayPending;
    private int displayRotation = -1;
    /**
     * bindRequested blocks a second bindService while a first connection is still pending; onStop
     * clears both flags after unbinding.
     */
    private boolean serviceConnected = false;
    private boolean cacheBound;
    private boolean bindRequested = false;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    private Toast toast = null;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Default tint until applyToolbarColor resolves a theme or swatch color; primaryColor marks
     * active controls and secondaryColor marks inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * These flags gate both which context menu entries are added and whether the matching
     * selection is acted on.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;

    private boolean blinkVisible = false;
    /**
     * refreshNeeded decides whether the refresh menu item is kept; startProgressOnReady remembers
     * a progress request made before the options menu existed; playlistExpandable says the
     * playlist comes from the manager rather than straight from resources.
     */
    private boolean refreshNeeded;
    private boolean startProgressOnReady;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * The timer's runnable flips the current-time label between visible and invisible on each
     * tick, which makes the time blink while paused; resetBlink stops it and forces the label
     * visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label may not have been looked up yet; setCurrentTime fills currentTimeView
            // lazily.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;

    /**
     * Passed to ActivityIndex.getTitle to build a share text when no track text is available.
     */
    int fallbackIndex = -1;

    // Track info dialog state
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text, read from the live view on save and reapplied after
     * the dialog is prepared.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null while the wait dialog is up, saved in the
     * bundle so a recreated activity refetches it.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so that cancelling the wait dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose url equals this value gets empty metadata instead of a new fetch;
     * volatile makes writes from other threads visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; the OK button and cancel clear it, and the saved value
     * decides whether a recreated activity reloads the playlist file or reuses any age.
     */
    boolean showingTrackInfo;

    /**
     * Connection to the playback service; onServiceConnected reconciles the screen's playlist with
     * the service's and runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The service comes out of the binder's reference, so audioService may be null here;
            // the checks below allow for that.
            audioService = ((AudioService)binder.serviceRef.get());
            serviceConnected = true;

            // The controls are refreshed first so they reflect whatever the service is already
            // doing before the playlists are reconciled.
            refreshPlaybackUi();

            // A service that is already paused on this playlist shows the blinking time at once,
            // since no Paused broadcast will arrive for a state that already exists.
            if (audioService != null && isServicePlaylistCurrent()) {
                if (audioService.getState() == AudioService.PlayerState.Paused &&
                        blinkController != null) {
                    blinkController.start();
                }
            }

            // An empty service gets this screen's playlist; a service on the same playlist keeps
            // its own instance, which this screen adopts so both share one current index and
            // state. startIndex 0 and autoplay off keep the handover from starting playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The adapter is pointed at the adopted instance too, otherwise the list would
                    // draw the old copy's current row.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay is allowed when the service is preparing, or when it is paused on a
                // different playlist. If the service was empty it now holds this playlist, so only
                // the preparing case can start playback then; a service paused on this playlist is
                // left alone.
                boolean mayPlay = audioService.isPreparing() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track wins over the generic request for track 0; both requests are
                // consumed here whether or not playback actually starts, so a later refresh cannot
                // replay them.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Icons come from the stored preferences rather than from the service, matching what
            // the options menu shows.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; bindRequested stays as it is until onStop.
            serviceConnected = false;
        }
    };

    /**
     * Connection to the cache service; it points the service at its data file, merges this
     * screen's cache file into it, then reconciles cache states in a background CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The cache service is read from the binder's reference; the calls below use it
            // directly.
            cacheService = ((AudioCacheService)binder.serviceRef.get());
            cacheBound = true;

            // Switching and merging happen before the sync task starts, so the task sees the
            // merged entries.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Audio621868_cache.dat");
            // The task holds the activity explicitly because it reads the playlist, services and
            // views through that field.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio621868.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The cacheService reference is left in place; only the bound flag decides whether
            // onStart binds again.
            cacheBound = false;

            cacheStateTracker = null;
        }
    };

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the playback service's broadcasts and maps them onto the transport controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // playback started from another screen does not change these controls.
            if (!isServicePlaylistCurrent()) {
                return;
            }

            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // The extra must name a PlayerState constant; Enum.valueOf throws on any other
                // name and on null.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(name);
                switch (state) {
                    // Preparing resets progress to zero and shows the pause button early, so the
                    // controls react before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Passing true shows the pause button only if the service's playlist is
                        // still this one, as updatePlayPauseButtons checks again.
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing goes through refreshPlaybackUi, which resets the seek bar maximum to
                    // the new duration and restarts the one-second progress poller.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Paused keeps the last position and starts the blinking time instead of
                    // resetting anything.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // onStop nulls seekBar, so a Stopped broadcast arriving before the next
                    // refresh looks the view up again.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // A real track title is blanked on stop, while the "no track" text is left
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Rows draw their own playing state, so every state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // refreshPlaybackUi sets from getDuration.
                    int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" string. A non-empty text while
                // the service is stopped becomes "" if a real title is currently shown, so a stale
                // name does not reappear after stop.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                // Errors replace the title; a broadcast without a message leaves the title
                // unchanged.
                String errorMsg = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache service's status-change action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, while the scroll index, player
     * state and current track go to the activity's own getPreferences file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.AudioActivity";

    private static final String PREFS_INDEX_KEY = "listIndex";
    private static final String PREFS_STATE_KEY = "playerState";
    private static final String PREFS_CURRENT_TRACK_KEY = "currentTrack";
    private static final String PREFS_REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PREFS_SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Static entry point that forwards fetched metadata to the instance, whose showTrackInfo posts
     * the dialog work to the UI handler.
     */
    static void showStreamMetadata(Audio621868 audio, AudioItem item, TrackMetadata info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * True only when the bound service holds a playlist that isSamePlaylist this screen's one. Most
     * controls treat a false result as "the service is busy with something else".
     */
    private boolean isServicePlaylistCurrent() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(servicePlaylist)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so this is true; from API
     * 23 Settings.System.canWrite reports whether the user has allowed it.
     */
    private boolean canWriteSettings() {
        return  Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having a radio; PHONE_TYPE_NONE means no telephony,
     * which hides the ringtone menu entry and rejects ringtone requests.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return  telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checked by setRingtone before anything else; any state other than MEDIA_MOUNTED, read-only
     * included, rejects the request.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator; if the menu is not
     * built yet the request is remembered and onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        }
        else {
            startProgressOnReady = true;
        }
    }

    /**
     * The pending flag is cleared even without a menu item, so a later menu build will not show
     * stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Polls the service once a second while it is playing, moving the seek bar and the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none, and the label falls back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // The poll reschedules itself only while playing; after a pause or stop it ends,
                // and refreshPlaybackUi starts it again.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Brings the whole control strip in line with the service, or puts it into its idle state when
     * the service is absent or busy with another playlist.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop nulls seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The maximum is set before the progress, since SeekBar clamps the progress to
                    // the current maximum.
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when nothing or the "no track" text is shown,
                    // so an error message or a title restored from saved state survives a refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00; the maximum set above uses the raw value.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Starts the one-second poll only when playing; a paused track shows a fixed
                    // position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh. Only user drags act: they seek the
                // service when it plays this playlist, and update the label either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlaylistCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Idle state: disabled bar, zeroed times, "no track" title, no blinking, and a
                // list redraw so no row is marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file if it is no older than
     * maxAgeMillis; 86400000 ms is 24 × 60 × 60 × 1000, one day. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621868.PlaylistManager.action.LOAD",
                null, this, Audio621868_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static current playlist, so it must be set before startService.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621868.PlaylistManager.action.SAVE",
                null, this, Audio621868_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        Audio621868_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requires both the timer and the label; before the label is looked up there is nothing to
     * make visible.
     */
    private void resetBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the screen's
     * one, and a missing file triggers an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.Audio621868.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service
                // against the playlist shown until now; a service with no playlist counts as the
                // same.
                boolean samePlaylistLoading = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Modes are read from preferences and written onto the loaded playlist, so the
                // user's current choice overrides whatever modes the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio621868_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync happens before the list is rebuilt, so the service's current track
                    // index is already carried over when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is written back at once, with the modes just applied.
                    savePlaylistFile();

                    // When the service had this playlist or none, it is handed the new instance
                    // again directly.
                    if (samePlaylistLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshing the controls after the handover lets them pick up the service's
                    // state on the new instance.
                    refreshPlaybackUi();

                    if (audioService != null && isServicePlaylistCurrent()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused &&
                                blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev731714.app805204.Audio621868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app805204.Audio621868.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, minus the save (the expand request already asked the
                // manager to save after expanding) and minus the control refresh.
                boolean samePlaylistLoading = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio621868_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (samePlaylistLoading) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress is hidden even when no playlist came back, so the indicator cannot stay
                // on.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev731714.app805204.Audio621868.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app805204.Audio621868.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by hiding the progress indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }

            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a playlist there is nothing to hand over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist skips all reconciliation and gets the new playlist
            // directly below.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist equals the screen's one, the index recovery below is
                // skipped. A service on an unrelated playlist returns early and keeps it, so
                // another screen's playback is not replaced.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if its item is the one the service is
                    // actually playing; otherwise the playing item is searched for in the new
                    // playlist, first as an item and then by url. Example: a track at index 3 that
                    // moved to index 5 after an expand is found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // Only a valid index is applied; -1 leaves the new playlist's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so the new instance describes what the service is
                // doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so rapid taps replace the text of the visible toast instead of queueing
     * new ones; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int primaryColor) {
        // -1 means no color was given, so the toolbar theme's primary color is used; without that
        // theme attribute the field keeps its previous value.
        if (primaryColor == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeRes));
                this.primaryColor = primaryColor;
            }
        }
        else {
            this.primaryColor = primaryColor;
        }

        // The secondary color starts as the primary and, when the toolbar theme exists, is derived
        // from it by ThemeUtils.
        secondaryColor = this.primaryColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeRes), this.primaryColor);
        }

        // Playback buttons, title and times take the primary color; the shuffle and repeat
        // indicators take the secondary one, which updateShuffleIcon and updateRepeatIcon switch
        // to the primary when a mode is active.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this one.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, because other methods compare
        // against it and onSaveInstanceState saves it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service plays this screen's playlist; playing on
        // behalf of another screen still shows play.
        boolean showPause = playing && isServicePlaylistCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Selects the track, hands the playlist to the service and sends a play intent with the index.
     */
    private void playTrack(int position) {
        // The local index moves even if playback cannot start below, so the list still marks the
        // chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback needs an adapter row at that position and a service reference; without either,
        // only the local index changes.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play action comes from the service itself, so the intent targets the service's
            // own class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces the title view to be looked up again on the next setTrackTitle.
            titleView = null;

            // Without a live connection the service is bound with the same intent, and the UI
            // refresh waits for onServiceConnected.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Menu group ids encode the action (6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share) and item ids carry the track position, which onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the playlist has an item at that position;
                // otherwise the header falls back to a generic title.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; the other entries depend only on their
            // flags.
            if (canSetRingtone && hasPhoneRadio()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621868_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws, and callers pass only the
     * three supported types.
     */
    private String getSoundTypeLabel(int soundType) {
        int labelResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(labelResId);
    }

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; album "B" with year "1999" and no artist gives "Song (B, 1999)";
     * year alone gives "Song (1999)".
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one of artist, album or year is
                // present, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // With a url the result is the title, a space, then the url; without one it is the
                // title alone.
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            }
            else {
                // With no title the url is used alone, and with neither the text stays empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        // The text is always wrapped in the listening_to format, so the result holds the format's
        // own words even when the track text is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * for ringtones a phone radio. Each failure shows a toast and sends nothing.
     */
    private void setRingtone(int position, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(soundType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    } else if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                .show();
                        return;
                    }

                    // The service receives the item, the playlist's folder and the sound type; its
                    // result comes back as the broadcasts SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
                Toast.makeText(this,
                                getString(R.string.unable_to_set_no_external_storage,
                                        getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG)
                        .show();
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener completionListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; back or
        // outside-touch cancel goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, completionListener)
            .setNegativeButton(android.R.string.cancel, completionListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * First permission step: stores the request, and on OK opens the system write-settings screen
     * for this package. onActivityResult continues from there; Cancel or dismissal clears the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestId, final int itemIndex) {
        pendingRequestCode = requestId;
        pendingPermissionCode = itemIndex;

        DialogInterface.OnClickListener completionListener =
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                        startActivityForResult(intent, RC_MANAGE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                                completionListener, cancelListener);
    }

    /**
     * Second permission step: needs external storage write. It shows a rationale dialog and then
     * requests, requests directly, or sets the sound at once when already granted. The request
     * code equals requestId, so onRequestPermissionsResult maps the grant back to a sound type.
     */
    private void setRingtoneWithPermission(int requestId, final int itemIndex) {
        pendingRequestCode = requestId;
        pendingPermissionCode = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    DialogInterface.OnClickListener completionListener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // Uses the stored pendingRequestCode, which equals the
                                            // requestId set on entry unless it has since been
                                            // cleared.
                                            ActivityCompat.requestPermissions(Audio621868.this,
                                                    new String[]{
                                                            Manifest.permission
                                                                    .WRITE_EXTERNAL_STORAGE},
                                                    pendingRequestCode);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            pendingRequestCode = -1;
                                            pendingPermissionCode = -1;
                                            break;
                                    }
                                }
                            };

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPermissionCode = -1;
                        }
                    };

                    showPermissionDialog(getString(R.string.file_save_permission_request),
                            completionListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        }
        else {
            // Already granted, so the stored track index is used at once and the pending request
            // is then cleared.
            switch (requestId) {
                case RC_SET_RINGTONE:
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RC_SET_NOTIFICATION_SOUND:
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RC_SET_ALARM_SOUND:
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Builds a playlist shell with name, modes and id, publishes it as the manager's current
     * playlist, and asks the manager to fill it from the resource arrays and save it. The result
     * arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621868.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio621868_PlaylistManager.class);

        // The shell must be published before startService, because the intent carries only
        // resource ids and the file name.
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.name = PLAYLIST_NAME;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name is used as the id here and in onCreate's direct build, so both paths give
        // the playlist the same id.
        builder.playlistId = getClass().getName();

        Audio621868_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621868_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621868_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621868_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621868_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The progress indicator stays up until the expanded or error broadcast hides it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist on later ones, then restores
     * the scroll position, runs any pending autoplay and restarts the cache sync.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first adapter gets this activity as its context and as both listeners, along with
        // the row layout for this screen.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio621868);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the saved first-visible row, falling back to row 0.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean startPlaying =  false;
            // Same rule as onServiceConnected: start only if the service is preparing or is paused
            // on another playlist. Either way the request is consumed.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                startPlaying = true;
            }
            else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                startPlaying = true;
            }

            // autoPlayPending is cleared by both branches through startPlaying, so each request
            // runs at most once.
            if (startPlaying) {
                autoPlayPending = false;
            }
        }
        // A playlist that arrives after the cache service connected is synced here.
        if (cacheService != null) {
            // A new sync task replaces the reference to any earlier one without cancelling it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio621868.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it with the primary color; sequential and
     * any other mode reset the drawable and use the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageBtn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local and the service's playlist, updates the icon, stores the mode
     * and shows the optional toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Switching to shuffle reorders the local playlist right away.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // Setting the service's playlist mode matters when it holds a different instance from the
        // local one.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is shuffled only if its order differs from the local one.
                // When both fields hold the same instance, as after onServiceConnected adopted it,
                // the list was already shuffled above and is not shuffled twice.
                boolean needsShuffle = true;
                if (playlist != null) {
                    needsShuffle = !servicePlaylist.hasSameOrder(playlist);
                }

                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // commit writes synchronously, so getShuffleMode called right after reads the new value.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageBtn != null) {
            switch (mode) {
                case OFF:
                    imageBtn.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    imageBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK and ALL_TRACKS use the primary tint, ONE_TRACK with the repeat-one
                // drawable; OFF and any other mode use the plain drawable with the secondary tint.
                case ONE_TRACK:
                    imageBtn.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_one_black_24dp));
                    imageBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageBtn.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    imageBtn.setColorFilter(ThemeUtils.resolveColor(Audio621868.this,
                            R.attr.colorPrimary));
                    imageBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageBtn.setImageDrawable(getResources().getDrawable(R.drawable
                            .ic_repeat_black_24dp));
                    imageBtn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, which manages its own playlist, and to the local playlist,
     * then updates the icon, stores the mode and shows the optional toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * One named file shared by shuffle and repeat modes; getPreferences used elsewhere is a
     * separate, activity-specific file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            // A missing key gives OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw.
            return Playlist.RepeatMode.valueOf(
                    settings.getString(PREFS_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }

        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences settings = getPrefs();

        if (settings != null) {
            return Playlist.ShuffleMode.valueOf(
                    settings.getString(PREFS_SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return null;
    }

    /**
     * The stored preference wins. The playlist, then the service, then OFF are consulted only if
     * loadRepeatMode returns null, which happens only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference first, SEQUENTIAL if nothing else applies.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void restoreScrollPosition() {
        // Reads the index saved by saveListState from the activity's own preferences file, with 0
        // when none was saved.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int index = settings.getInt(PREFS_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, and with a playlist also its player state and current
     * index, into the activity's own preferences file.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example when a row is taller than the list;
            // row 0 is stored instead.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREFS_INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString(PREFS_STATE_KEY, playlist.playerState.name());
                        editor.putInt(PREFS_CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True for any non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Takes the cache service's path for the file name and checks it on disk; no service or an
     * empty name gives false.
     */
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Fills the track info fields from the item and, for a stream with metadata, from the fetched
     * status values.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata info) {
        String shoutcastText;
        // TrackMetadata.empty() is compared by reference as the "no stream data" marker, so callers
        // must pass that exact instance.
        if (info != null && info != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title stacks both names with a blank line between.
            // Example: item "Radio X" and song "Tune" give "Radio X", an empty line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // One line each for online or offline status (any non-zero status reads as online),
            // current and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        }
        else {
            // Without metadata only the item's own title is shown and the stream section stays
            // empty, so onPrepareDialog hides it.
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so those dialog sections are hidden for
        // every item shown this way.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // The task and pending item are cleared before posting, so a save in between no longer
        // records a fetch in progress.
        trackInfoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // On the UI thread: the wait dialog is discarded, the fields filled, the
                    // scroll reset to the top and the info dialog shown, which runs
                    // onPrepareDialog with the new fields.
                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the system write-settings screen; the result code is not used, because
        // canWriteSettings checks the real state.
        if (requestCode == RC_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Continues to the storage permission step only if a request is still pending; a
                // denial clears the pending values.
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingPermissionCode);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport buttons. Previous and next drive the service only when it plays
     * this playlist; otherwise they move the local selection without playing anything.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands this screen's playlist to the service first, taking it over
                // even from another screen's playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isServicePlaylistCurrent()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                // Without a service on this playlist, previous and next only move the local
                // current index and redraw the rows.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isServicePlaylistCurrent()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and names the new state in
            // a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decodes the group id as the action and the item id as the track index; items with id -1 go
     * straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only opens the wait dialog; preparing that dialog starts the actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    pendingItem = selected;
                    showDialog(DIALOG_WAIT_TRACK_INFO);
                }
            }
            return true;
        }

        // Groups 1 to 3 first make sure settings can be written, then move on to the storage
        // permission step.
        switch (groupId) {
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RC_SET_RINGTONE, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(RC_SET_RINGTONE, itemId);
                    }
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RC_SET_NOTIFICATION_SOUND, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(RC_SET_NOTIFICATION_SOUND, itemId);
                    }
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RC_SET_ALARM_SOUND, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(RC_SET_ALARM_SOUND, itemId);
                    }
                }
                break;
            case 4:
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(itemId);
                        if (selected != null) {
                            String text = getShareText(selected);
                            // When the share text is empty, the screen's title from ActivityIndex
                            // is used instead.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, ActivityIndex.getTitle(this, fallbackIndex))
                                    : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 11 downloads a track and plays it when the download completes, by passing the
            // cache service a PendingIntent that starts the player on that track.
            case 11:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    // Only downloadable, non-live tracks qualify; other selections do nothing.
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        // Two request codes are taken from IdGenerator, one per PendingIntent, so
                        // the load and play intents do not replace each other.
                        int requestCode = IdGenerator.next();
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        // The play intent carries the playlist id, the manager's action prefix and
                        // the title so the player can find the right playlist and label the track.
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio621868_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                        }

                        // A second PendingIntent that reloads the saved playlist file is nested
                        // inside the play intent.
                        Intent loadIntent = Audio621868_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With a bound cache service the download is started directly;
                            // otherwise a DOWNLOAD intent with autoplay set carries the same
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.downloadAudio(selected.url, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selected.url);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 downloads without playing, either through the bound cache service or
            // through a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selected.url);
                            downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            cacheService.download(selected.url);
                        }
                    }
                }
                break;
            // Group 13 cancels a download and needs a bound cache service; without one the
            // selection is ignored.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.url);
                    }
                }
                break;
            // Groups 14 and 15 both play the track directly.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Group 16 pauses and group 17 stops, each only when the service plays this playlist
            // and the chosen track is its current one.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Group 18 rewinds to the start: the current track of this playlist is also seeked to
            // 0 in the service, and any other track only has its stored progress reset, which
            // needs the cache service.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(itemId), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, through the bound service or through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selected.url);
                            startService(deleteIntent);
                        }
                        else {
                            cacheService.deleteCached(selected.url);
                        }
                    }
                }
                break;
            // Groups not listed here go to the superclass; the handled ones return true below.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Order matters: views and listeners first, then restored state, then autoplay flags, then the
     * playlist (loaded, expanded or built), and only then volume stream, ad, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every receiver in onStart and onStop registers through this local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio621868_activity_title);

        // The controls stub is inflated here, before the button lookups below, which need the
        // inflated views.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The views are looked up once here, with the activity as click listener for each control.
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler view must exist in the layout; the calls below use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo;
        // A track info fetch counts as in progress when the dialog was showing or a pending item
        // was saved.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back at once, which also stops refreshPlaybackUi from
            // overwriting it while it is not the "no track" text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // Autoplay comes from the intent only on a fresh create, so a recreated activity does
            // not start the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }

        // A fresh launch that did not come from a notification asks for autoplay of track 0.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Starts a playlist request only when the manager is not already loading; otherwise the
        // screen waits for the broadcast already on its way.
        if (!Audio621868_PlaylistManager.isLoading(this)) {
            // Decided from the resource arrays of track types and files; an expandable playlist
            // goes through the manager and the refresh menu item.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621868_track_types,
                    R.array.Audio621868_track_files);
            if (playlistExpandable) {
                // With track info showing or being fetched, 0 is passed as the maximum age instead
                // of one day.
                refreshNeeded = true;
                // Reuse a playlist up to one day old unless track info is being restored
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A playlist that is not expandable is built straight from the resource arrays and
                // shown without a manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = PLAYLIST_NAME;
                Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Audio621868_track_files,
                        R.array.Audio621868_track_titles,
                        R.array.Audio621868_track_descriptions,
                        R.array.Audio621868_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.playlistId = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        }
        else {
            // On a fresh create during loading the flags are computed again; after recreation the
            // values restored from the bundle stand.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio621868_track_types,
                        R.array.Audio621868_track_files);
            }

            // The progress indicator comes back if an expand is still running.
            if (Audio621868_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 resolves the primary color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // OK and cancel both clear showingTrackInfo, which a later save
                                // records.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_WAIT_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog cancels the running fetch and removes the dialog, so
                // the next showDialog creates a fresh one and prepares it again. With no task
                // running, cancel only closes it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is forced into the toolbar with its icon, or removed; the refresh item is
     * kept only for expandable playlists and replays a progress request made before the menu
     * existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant receives the inflater and the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * The content ad is loaded again after a delayed-load signal.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The fetch task is cancelled so it cannot post a dialog to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        // Only the field is cleared; unbinding is done in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only handled = true stops the superclass from seeing an item; the shuffle items apply their
     * mode and still pass to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so the rebuilt list can restore it.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // Sharing prefers what the service is playing: its now-playing text in the
                // listening_to format plus the current item's url. Without a track in the service,
                // the playlist's current item is used.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The "no track" placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getShareText(playlist.getCurrentItem());
                }

                // An empty text falls back to the screen title in the listening_to format.
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ActivityIndex.getTitle(this, fallbackIndex))
                        : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Falls through to the superclass for anything not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and current track are saved on every pause, so they survive the
        // process being killed.
        saveListState();
        configChanging = false;
    }

    /**
     * Fills the info dialog from the track info fields, or, for the wait dialog, starts the fetch
     * suited to the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the "no title" string; every other section below is
                    // hidden when its text is empty.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out its text; an
                        // earlier scroll would be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_WAIT_TRACK_INFO) {
            // No pending item means there is nothing to fetch, and the error runnable is posted
            // instead.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams fetch status metadata for a url not yet recorded in
                    // lastBadHtml; a recorded url shows the dialog at once with the empty metadata
                    // marker.
                    if (isNewHtml(item.url)) {
                        pendingItem = item;
                        TrackInfoItemListener listener = new TrackInfoItemListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                // Non-live items are fetched by a task matching their source: assets from the app
                // package, anything else as a stream from its url.
                pendingItem = item;
                TrackInfoDialogCallback callback = new TrackInfoDialogCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String url = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the url. Example: folder
                        // "music" and url "a.mp3" give "music/a.mp3"; a null or empty folder gives
                        // "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the dialog shows the item's details
                        // without fetched metadata.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new ShowTrackDetailsTask(this, item));
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.url});
                return;
            }

            if (uiHandler != null) {
                uiHandler.post(new ShowTrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the radio item matching the stored shuffle mode, and below the one
                // matching the repeat mode; OFF and any unknown repeat mode check the off item.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only the first grant result is checked, since each request asks for the single storage
     * permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RC_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RC_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RC_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared on every result, granted or denied, including codes
        // handled by the superclass.
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react on restart: an expanded status starts a new expand, a
        // saved status reloads the file if it is under a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio621868_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause sets it back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved as the parcelable item, and onCreate restarts from it.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is read from the live dialog view only while the dialog shows;
        // otherwise the last known value is not re-saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Key names match those read in onCreate; changing one side alone loses that value on
        // recreation.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start, since it comes from preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent unless a connection exists or a bind is already pending.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start while not bound; its connection callback
        // starts the sync.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start, as the null checks show, and onStop
        // unregisters it and sets it back to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621868.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621868.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621868.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621868.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621868.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls right away; the connection callback refreshes them again once the
        // service is available.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist file is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio621868_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // A running sync is cancelled so it stops touching the cache service after the unbind
        // below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The playback service is unbound only when connected; a pending bind keeps bindRequested
        // set.
        if (serviceConnected) {
            unbindService(playbackConnection);
            serviceConnected = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blinking stops and the time label is left visible.
        resetBlink();

        // Cleared so the next start looks the views up again.
        titleView = null;
        seekBar = null;

        // Hides the progress indicator, which onCreate shows again if an expand is still running.
        hideRefreshAction();
    }

    /**
     * A swatch color other than -1 paints the control strip; the text color then tints the
     * controls, with -1 meaning the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Inflates the audio screen layout; onCreate then finds the stub and recycler inside it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the playlist, services and views through it,
         * both on the background thread and in onPostExecute.
         */
        Audio621868 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The fields are read once at the start, so a playlist or service that changes while
            // the task runs is not seen.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // The names stand as given: the cache-enabled setting decides whether cached files
                // count, and the auto-download setting decides whether queued items start
                // downloading.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // The service's current item counts only when it plays this playlist;
                    // otherwise a placeholder item takes its place.
                    AudioItem current = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The loop checks for cancellation on each track, so onStop can end it part
                    // way through.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isCurrent = track.matches(current);

                            // Items unknown to the cache service are left alone. An item flagged
                            // cached loses the flag when caching is disabled or its file is gone;
                            // an unflagged DOWNLOADED item is flagged if its file exists,
                            // otherwise reset to NONE.
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the item fetched above, so changes made
                                // by the calls just above are not reflected in it.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED downloadable non-live track
                                // starts downloading. A PLAYING or STREAMING item that is not the
                                // service's current track is marked STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.cacheService.download(track.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state is taken from the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused. In any other player state
                            // the track is skipped unchanged.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the cached flags are reconciled with the
                    // files; play states are left alone.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (activity.cacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after one of the flag or state calls above, since
                                // every no-change case skips ahead with continue.
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The boolean is boxed as the result and unboxed again in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list is redrawn only if some item changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
