/*
 * Shows a playlist of audio tracks in a RecyclerView under a bar of play, pause, previous, next,
 * shuffle and repeat controls, and drives a bound AudioService with start intents and direct
 * calls. The playlist is either built at once from resource arrays or, when those arrays call for
 * expansion, loaded and expanded by Audio622045_PlaylistManager, which answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist for the list and the service.
 * onStart binds the player and cache services and registers the receivers, and onStop saves,
 * unbinds and unregisters them, so every service reference and receiver is valid only between
 * those two calls. Shuffle and repeat modes persist in shared preferences and win over the
 * playlist's own modes. A long press on a track offers a track info dialog, setting the track as
 * ringtone, notification or alarm sound behind storage and system-settings permission steps,
 * sharing, and per-track cache and playback actions.
 */
package com.mivorio.dev731714.app805204;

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
 * Activity for the playlist screen; it listens to its own control buttons and receives item clicks
 * and context-menu creation from PlaylistAdapter, which it builds with itself passed as both
 * listeners.
 */
public class Audio622045
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen named
     * "material" can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    private static boolean enabled = true;

    /**
     * Builds the event name by lowercasing "Audio" and appending "_event", which gives
     * "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Resource id handed to ActivityIndex.getTitle for the fallback share text; -1 is passed
     * through unchanged when nothing sets it.
     */
    int defaultTitleResId = -1;

    /**
     * File name the playlist manager uses for save, load and expand requests, and for the load
     * intent attached to download-then-play requests.
     */
    private static final String PLAYLIST_FILE = "Audio622045_playlist.json";
    /**
     * On connect the cache service first switches to CACHE_FILE and then merges OLD_CACHE_FILE
     * into it, so entries from the older file are kept.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String OLD_CACHE_FILE = "Audio622045_cache.dat";

    /**
     * Name of the preference file that stores shuffle and repeat modes, separate from the
     * activity's own getPreferences file that holds list position.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.AudioActivity";
    /**
     * readRepeatMode and readShuffleMode read the literal keys "REPEAT_MODE" and "PLAYLIST_MODE",
     * so these two constants must keep exactly those values or saved modes are no longer found.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Ids for the managed dialogs; showDialog with either id leads to onCreateDialog once and to
     * onPrepareDialog on every show.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GET_TRACK_INFO_DIALOG_ID = 3;
    /**
     * These three codes serve as both the pending action code and the runtime permission request
     * code, and are mapped to RingtoneManager ringtone, notification and alarm types in
     * setAsSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int SET_RINGTONE_REQ_CODE = 1;
    private static final int SET_NOTIFICATION_REQ_CODE = 2;
    private static final int SET_ALARM_REQ_CODE = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending set-as-sound action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Each receiver field is null while unregistered; onStart creates and registers any that are
     * null, and onStop unregisters and nulls them, so a receiver is never registered twice.
     */
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Set when the player bind is requested and cleared when unbinding; together with serviceBound
     * it stops onStart from issuing a second bind while the first is still in flight.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll position while the dialog is showing.
     */
    private View trackInfoView;
    /**
     * The track info fields hold what the info dialog shows; they are written by showTrackInfo,
     * saved in onSaveInstanceState and read back in onCreate so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved in instance state, and a restored non-null
     * value makes onCreate treat track info as pending so a fresh cached playlist is not
     * requested.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewBadHtml; when a live stream's URL equals it, onPrepareDialog shows
     * empty metadata instead of starting a metadata fetch. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need the playlist manager; it makes onStop save the
     * playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * Set on a fresh launch that did not come from a notification; the service connection or
     * refreshPlaylistView consumes it once to start the first track.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Non-null only while the refresh item stays in the options menu, so showRefreshAction and
     * hideRefreshAction can expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * Last text given to setTrackTitle, kept even while the title view is not found, so it can be
     * saved and shown again after recreation.
     */
    private String statusText;

    /**
     * Views are looked up lazily; onStop and playTrack clear some of these references so the next
     * access finds them again in the current layout.
     */
    private SeekBar progressSeekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The activity's own playlist; after the service connects it may be swapped for the service's
     * instance when both describe the same playlist, so index and state are shared.
     */
    private Playlist playlist;
    private PlaylistLoader playlistLoadTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int toolbarColor;
    /**
     * Starts at a fixed colour value that applyToolbarColors overwrites when a toolbar theme
     * resolves or an accent colour is passed in.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Action code and track index waiting on a permission or settings answer; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new mode message replaces the text of one still on
     * screen.
     */
    private Toast toast = null;

    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * These flags gate which entries onCreateItemContextMenu adds and which actions
     * onContextItemSelected carries out.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Toggles the current-time view on each tick while playback is paused; stopTimeBlink stops it
     * and leaves the view visible.
     */
    private BlinkTimer blinkTask;
    private boolean timeVisible = false;
    /**
     * Created with the constructing thread's looper; task callbacks post dialog and UI work
     * through it.
     */
    private final Handler handler = new Handler();
    private Runnable progressUpdater;
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on first creation; -1
     * means no explicit track.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Connection to the player service; it publishes the service, reconciles playlists and runs
     * any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder only carries a reference to the service, which is unwrapped here and
            // stored before any UI work reads it.
            AudioService audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio622045.this.audioService = audioService;
            Audio622045.this.serviceBound = true;
            // Refreshes the controls first so they reflect what the service is already doing
            // before any playlist is handed over.
            Audio622045.this.updatePlayerUi();
            // A service paused on this same playlist restarts the blinking time display, matching
            // what the Paused broadcast would do.
            if (Audio622045.this.audioService != null && Audio622045.this.isServicePlaylistCurrent()) {
                if (Audio622045.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    if (Audio622045.this.blinkTask != null) {
                        Audio622045.this.blinkTask.start();
                    }
                }
            }
            if (Audio622045.this.playlist != null && Audio622045.this.audioService != null) {
                final Playlist playlist = Audio622045.this.audioService.getPlaylist();
                // A service with no tracks gets this screen's playlist without starting playback;
                // a service already on the same playlist instead gives its instance to the
                // activity and the adapter, so both sides share one current index and state.
                if (playlist == null || playlist.size() == 0) {
                    Audio622045.this.audioService.setPlaylist(Audio622045.this.playlist);
                    Audio622045.this.audioService.startIndex = 0;
                    Audio622045.this.audioService.setAutoPlay(false);
                } else if (Audio622045.this.playlist.isSamePlaylist(playlist)) {
                    Audio622045.this.playlist = playlist;
                    Audio622045.this.audioService.startIndex = 0;
                    Audio622045.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio622045.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Auto-play may start only when the service is stopped, or paused on another
                // playlist. For example, paused on this playlist or playing anything means no
                // auto-play, so the user's current session is not cut off.
                final boolean playingCurrentPlaylist = Audio622045.this.playlist.isSamePlaylist(Audio622045.this.audioService.getPlaylist());
                final boolean mayAutoPlay = Audio622045.this.audioService.isStopped() || (Audio622045.this.audioService.isPaused() && !playingCurrentPlaylist);
                // An explicit track index wins over playing the first track; both flags are
                // cleared whether or not playback started, so auto-play is tried at most once per
                // launch.
                if (Audio622045.this.autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        Audio622045.this.playTrack(Audio622045.this.autoPlayTrackIndex);
                    }
                    Audio622045.this.autoPlayTrackIndex = -1;
                    Audio622045.this.autoPlayFirstTrack = false;
                } else if (Audio622045.this.autoPlayFirstTrack) {
                    if (mayAutoPlay) {
                        Audio622045.this.playTrack(0);
                    }
                    Audio622045.this.autoPlayFirstTrack = false;
                }
            }
            // Icons are redrawn once the service is known, because the mode getters can fall back
            // to the service's modes.
            Audio622045.this.updateShuffleIcon(Audio622045.this.getShuffleMode());
            Audio622045.this.updateRepeatIcon(Audio622045.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; the service reference stays set until onDestroy.
            Audio622045.this.serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect it selects the cache file, merges the old one
     * and starts a cache sync pass over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            Audio622045.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Audio622045.this.cacheBound = true;
            Audio622045.this.cacheService.switchFile(CACHE_FILE);
            Audio622045.this.cacheService.mergeFile(OLD_CACHE_FILE);
            Audio622045.this.cacheSyncTask = new CacheSyncTask();
            Audio622045.this.cacheSyncTask.activity = Audio622045.this;
            Audio622045.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            Audio622045.this.cacheBound = false;
            Audio622045.this.playlistLoadTask = null;
        }
    };

    /**
     * Builds the two repeating tasks here so both exist before any lifecycle callback can start
     * them.
     */
    public Audio622045() {
        blinkTask = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick applies the current flag and then flips it, so the time alternates
                // between visible and invisible on successive ticks.
                if (Audio622045.this.currentTimeView != null) {
                    Audio622045.this.currentTimeView.setVisibility(
                            Audio622045.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio622045.this.timeVisible = !Audio622045.this.timeVisible;
                }
            }
        });
        // Reads the service position every second; it reposts itself only while the service is
        // playing, so it stops on its own once playback pauses or stops.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio622045.this.audioService != null) {
                    if (Audio622045.this.progressSeekBar != null) {
                        int position = Audio622045.this.audioService.getPosition();
                        // A position of -1 from the service is passed to the bar unchanged and
                        // shown as "0:00" instead of being formatted.
                        if (position != -1) {
                            Audio622045.this.progressSeekBar.setProgress(position);
                            Audio622045.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Audio622045.this.progressSeekBar.setProgress(position);
                            Audio622045.this.setCurrentTime("0:00");
                        }
                        if (Audio622045.this.audioService.isPlaying()) {
                            Audio622045.this.progressSeekBar.postDelayed(Audio622045.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    // Called from the track info callbacks, which live in their own files.
    static void showStreamMetadata(Audio622045 audio, AudioItem item, TrackMetadata metadata) {
        // Delegates to showTrackInfo, which posts its dialog work to the handler, so callers on
        // other threads can use this bridge.
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Dispatches the control buttons by view id; views without a matching id do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this playlist to the service and sends the play action
                    // with the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else {
                if (id == (R.id.prev)) {
                    // Previous and next go through the service only when it plays this playlist;
                    // otherwise just the local cursor moves and the list is redrawn, so no
                    // playback starts. Without a playlist an error toast is shown.
                    if (isServicePlaylistCurrent()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, (R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (isServicePlaylistCurrent()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, (R.string.error_no_playlist), Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Any mode other than SEQUENTIAL counts as on, so a click always lands on
                    // SHUFFLE or SEQUENTIAL.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming each new mode.
                    Playlist.RepeatMode current = getRepeatMode();
                    Playlist.RepeatMode newMode;
                    switch (current) {
                        case OFF:
                            newMode = Playlist.RepeatMode.ONE_TRACK;
                            this.setRepeatMode(newMode, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            newMode = Playlist.RepeatMode.ALL_TRACKS;
                            this.setRepeatMode(newMode, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            newMode = Playlist.RepeatMode.OFF;
                            this.setRepeatMode(newMode, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds the controls, restores saved state, then either builds the playlist at once or asks
     * the playlist manager for it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622045_activity_title);
        // The control bar comes from a ViewStub; its inflated id is set to NO_ID, and if inflation
        // gives no view the stub is hidden.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflatedView = musicControlsStub.inflate();
            if (inflatedView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are wired only when found, so a layout without some controls still works.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean trackInfoPending;
        // Restores the track info dialog fields, status text and refresh flags saved by
        // onSaveInstanceState; the keys must match the ones written there.
        if(savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending info item counts as showing track info, so the load below asks for no
            // cached playlist age allowance.
            if(this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown at once, before the service reconnects.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // The auto-play extra is read only when there is no saved state, so recreation after
        // rotation does not replay the track.
        boolean fromNotification = false;
        Intent launchIntent = this.getIntent();
        if(launchIntent != null) {
            if (savedInstanceState == null) {
                this.autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of the first track applies only to a fresh launch that did not come from a
        // notification.
        this.autoPlayFirstTrack = savedInstanceState == null && !fromNotification;
        // When the manager is idle, this decides between loading or expanding through the manager
        // and building the playlist at once from resource arrays.
        if(!Audio622045_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio622045_track_types, R.array.Audio622045_track_files);
            if(this.playlistExpandable) {
                this.refreshNeeded = true;
                // Accept a cached playlist up to one day old unless track info is being restored.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the title, file,
                // description and type arrays with the saved modes, and the list is shown
                // immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio622045/playlist_74";
                expander = expander.fromResources(this, R.array.Audio622045_track_files, R.array.Audio622045_track_titles, R.array.Audio622045_track_descriptions, R.array.Audio622045_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.playlistId = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is still busy, its broadcast will deliver the playlist; flags are
            // recomputed only on first creation, and the refresh progress is shown if it is
            // expanding.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio622045_track_types, R.array.Audio622045_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if(Audio622045_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to resolve colours from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list scroll position and playlist state each time the screen leaves the
        // foreground.
        this.saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The pause button shows only when playing and the service is on this playlist; any other case
     * shows play. For example, playing another screen's playlist still shows play here.
     */
    private void updatePlayControls(boolean playing) {
        boolean shouldShowPause = playing && this.isServicePlaylistCurrent();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (shouldShowPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (shouldShowPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read on each start, so a change made elsewhere applies
        // when the screen returns.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            // The player is bound with the START action and player type 0, which the play intents
            // also use.
            Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // Player broadcasts for state, now-playing text, position, track change and errors all go
        // to AudioServiceReceiver.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio622045.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio622045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio622045.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio622045.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio622045.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Updates the controls right away from whatever service reference is present before the
        // new bind completes.
        this.updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding, which
        // avoids overlapping writes of the same file.
        if (this.playlistExpandable && !Audio622045_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // The sync task is cancelled before unbinding, so it stops its loop at the next
        // isCancelled check.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // After the blink stops, the cached title and seek bar are dropped and found again on the
        // next start.
        this.stopTimeBlink();
        this.trackTitleView = null;
        this.progressSeekBar = null;
        this.hideRefreshAction();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshAction() {
        boolean enabled = true;

        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            enabled = false;
        }

        this.progressWhenReady = enabled;
    }

    /**
     * Collapses the refresh action view and clears any deferred request, so a menu created later
     * does not show stale progress.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * A themeColor of -1 resolves the primary colour from the toolbar theme; if that theme id is 0
     * the primary colour stays as it was. The secondary colour is derived from the primary one
     * through the theme, or equals it without a theme.
     */
    private void applyToolbarColors(int themeColor) {
        if (themeColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
                this.primaryColor = themeColor;
            }
        } else {
            this.primaryColor = themeColor;
        }
        this.secondaryColor = this.primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), this.primaryColor);
        }
        // Play, pause, previous, next and the time texts use the primary colour; the shuffle and
        // repeat indicators use the secondary colour, which the icon updaters later replace
        // according to the mode.
        ImageView playImageView = (ImageView) this.findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) this.findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(this.primaryColor);
        }
        TextView currentTimeTextView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(this.primaryColor);
        }
        ImageView prevImageView = (ImageView) this.findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) this.findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffleImageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleImageView != null) {
            indicatorShuffleImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeatImageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeatImageView != null) {
            indicatorRepeatImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        // A background of -1 leaves the control bar background unchanged; the accent goes straight
        // to applyToolbarColors, so an accent of -1 falls back to the theme colours.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;
            LinearLayout musicControlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(accentColor);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is either pinned to the action bar with its icon or removed from the menu
        // entirely.
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only when needed; a deferred progress request is replayed now
        // that the item exists.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * SHUFFLE tints the current drawable with the primary colour; SEQUENTIAL and any other mode
     * reset the shuffle drawable and tint it with the secondary colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int newColor;
            switch (mode) {
                case SHUFFLE:
                    newColor = primaryColor;
                    shuffleIndicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = secondaryColor;
                    shuffleIndicator.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, updates the icon and
     * saves the mode name synchronously with commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showToastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reshuffles the local playlist; turning it off only changes the
            // mode field, so the present order stays.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is reshuffled only when hasSameOrder reports an order
            // different from the local one; with no local playlist it is always reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    shuffle = !servicePlaylist.hasSameOrder(playlist);
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // Menu-driven changes pass null and show no toast; button clicks pass a message.
        if (showToastText != null && showToastText.length() > 0) {
            showToast(showToastText);
        }
    }

    /**
     * OFF uses the plain repeat drawable with the secondary colour, ONE_TRACK the repeat-one
     * drawable with the primary colour, and ALL_TRACKS the plain drawable with the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            int newColor;
            switch (mode) {
                case OFF:
                    repeatImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = this.secondaryColor;
                    repeatImageView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = this.primaryColor;
                    repeatImageView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatImageView.setColorFilter(newColor);
                    newColor = this.primaryColor;
                    repeatImageView.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service first and then on the local playlist, so both agree even
     * when they are different objects; then it updates the icon, saves the mode and shows any
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        SharedPreferences prefs = this.getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt list can scroll back
                // to it.
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case R.id.share:
                String shareText = "";
                // Share text prefers the service's now-playing text plus the current item's URL.
                // For example, now-playing "Song A" with a URL yields the listening_to text for
                // "Song A", a space, then the URL. The "no track" text is not shared.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + ' ';
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildListeningText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ActivityIndex.getTitle(this, this.defaultTitleResId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                return true;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            // Shuffle menu choices break out to the superclass after applying the mode; repeat
            // choices return true only when a playlist exists, and otherwise reach the superclass
            // without any change.
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    return true;
                }
                break;
            // This entry always shows a toast and does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the current modes, so the menu
        // shows the live state each time it opens.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int itemId;
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem shuffleItem = shuffleSubMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = repeatModeSubMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // The info view is kept in a field so onPrepareDialog can fill it on each show; OK
                // and cancel both clear showingTrackInfo so a recreated screen does not show it
                // again.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Audio622045.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio622045.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case GET_TRACK_INFO_DIALOG_ID:
                // The progress dialog is indeterminate; cancelling it cancels the running info
                // task, clears the pending item and removes the dialog so the next request builds
                // a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio622045.this.trackInfoTask != null) {
                            Audio622045.this.trackInfoTask.cancel(true);
                            Audio622045.this.trackInfoTask = null;
                            Audio622045.this.pendingTrackInfoItem = null;
                            Audio622045.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;

    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the track info fields; showingTrackInfo must be set, or the
        // view keeps what it showed before.
        if (id == TRACK_INFO_DIALOG_ID) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the "no title" text rather than a blank line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    } else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                // Each of the artist, album, year, trackInfoShoutcast and description sections
                // shows its heading, divider and text only when its value is non-empty, and hides
                // all three otherwise.
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted runnable, so it runs
                        // after the view has been laid out and has a height to scroll within.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio622045.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG_ID) {
            // onPrepareDialog runs on every show, so the fetch for the pending item starts here
            // rather than in onCreateDialog.
            AudioItem pendingItem = this.pendingTrackInfoItem;

            if (pendingItem != null) {
                // Live streams fetch stream metadata unless their URL equals lastBadHtml, in which
                // case empty metadata is shown at once without any network work.
                if (pendingItem.type.isLiveStream()) {
                    if (this.isNewBadHtml(pendingItem.url)) {
                        this.pendingTrackInfoItem = pendingItem;
                        Audio622045Closure16 listener = new Audio622045Closure16(this, pendingItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {pendingItem.url});
                        return;
                    }
                    this.showTrackInfo(pendingItem, TrackMetadata.empty());
                    return;
                }
                this.pendingTrackInfoItem = pendingItem;
                Audio622045Closure17 infoResult = new Audio622045Closure17(this, pendingItem);

                // Assets are opened from the APK with a path built from the playlist folder; other
                // items are read by StreamInfoTask from their URL.
                if (pendingItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoResult);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = pendingItem.url;
                        // Asset paths are built relative to the playlist folder when one is set.
                        // For example, folder "a" and file "b.mp3" give "a/b.mp3". Without a
                        // playlist no folder is used.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;

                        if (this.handler != null) {
                            this.handler.post(new Audio622045Closure18(this, pendingItem));
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(infoResult);
                this.trackInfoTask = streamTask;
                streamTask.execute(new String[] {pendingItem.url});
                return;
            }
            // With no pending item, for example after it was cleared, Audio622045Closure19 is
            // posted instead.
            if (this.handler != null) {
                this.handler.post(new Audio622045Closure19(this));
            }
        }
    }

    /**
     * Stops blinking and forces the time visible, so it is never left hidden halfway through a
     * blink.
     */
    private void stopTimeBlink() {
        if (this.blinkTask != null && this.currentTimeView != null) {
            this.blinkTask.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the player area from the service. The seek bar is found again on each call because
     * onStop drops the reference.
     */
    private void updatePlayerUi() {
        this.progressSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.progressSeekBar != null) {
            if (this.audioService != null && this.isServicePlaylistCurrent()) {
                this.progressSeekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.progressSeekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text is used only when no title is shown yet or
                    // the title is the "no track" text, so a message already on screen is not
                    // overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getPosition();
                    String currentTime;
                    // A position or duration of -1 shows as "0:00" and a position of -1 sets the
                    // bar to 0.
                    if (position != -1) {
                        this.progressSeekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.progressSeekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    this.setCurrentTime(currentTime);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Progress polling starts only while playing; the updater stops itself when
                    // playback ends.
                    if (this.audioService.isPlaying()) {
                        this.progressSeekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.progressSeekBar.setProgress(0);
                }
                this.progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act; the service seeks only while it plays this
                        // playlist, but the time text follows the thumb in either case.
                        if (fromUser && Audio622045.this.audioService != null) {
                            if (Audio622045.this.isServicePlaylistCurrent()) {
                                Audio622045.this.audioService.seekTo(progress);
                            }
                            Audio622045.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayControls(this.audioService.isPlaying());
                return;
            }
            // Without the service on this playlist, the bar is disabled and reset, the title shows
            // "no track" and the list is redrawn so no row looks active.
            this.progressSeekBar.setEnabled(false);
            this.progressSeekBar.setProgress(0);
            this.updatePlayControls(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the file name; the playlist itself reaches the manager through
     * setCurrentPlaylist, set just before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio622045.PlaylistManager.action.SAVE", null, this, Audio622045_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio622045_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist no older than the given age; the answer arrives
     * at PlaylistManagerReceiver as a loaded or not-loaded broadcast.
     */
    private void loadPlaylist(final long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio622045.PlaylistManager.action.LOAD", null, this, Audio622045_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Builds a playlist carrying only name, modes and id, and sends the resource array ids
     * separately so the manager fills in the tracks and saves the result. The refresh progress
     * shows until an expanded or error broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio622045.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622045_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio622045/playlist_74";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Playlist exPlaylist = expander.build();
        Audio622045_PlaylistManager.setCurrentPlaylist(exPlaylist);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622045_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622045_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622045_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622045_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, so list state and
     * listeners stay in place.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622045));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            // A playlist that arrives after the cache service connected is synced here.
            if (cacheService != null) {
                Audio622045.this.cacheSyncTask = new CacheSyncTask();
                Audio622045.this.cacheSyncTask.activity = Audio622045.this;
                Audio622045.this.cacheSyncTask.execute();
            }
            // Auto-play follows the same rule as on service connection; the first-track flag is
            // cleared only when an auto-play branch ran, and while the service is unbound both
            // flags wait for onServiceConnected.
            if (playlist != null && audioService != null) {
                if (autoPlayTrackIndex >= 0) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (autoPlayFirstTrack) {
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                autoPlayFirstTrack = false;
            }
        }
    }

    /**
     * Saved preferences win; the playlist or service mode is used only when the preference file
     * cannot be obtained, and OFF when neither exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatMode();
        if (mode == null) {
            mode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShuffleMode();
        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }
        return mode;
    }

    private SharedPreferences getPlayerPreferences() {
        return this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF; a stored name that is no RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String defaultValue;
        if (prefs != null) {
            defaultValue = Playlist.RepeatMode.OFF.name();
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", defaultValue));
        }
        return mode;
    }

    /**
     * A missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        String defaultValue;
        if (prefs != null) {
            defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", defaultValue));
        }
        return mode;
    }

    /**
     * Reads from the activity's own preference file, not the player preference file, and scrolls
     * to index 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int listIndex = 0;
            listIndex = prefs.getInt("listIndex", listIndex);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // When no row is fully visible the method returns -1, which is saved as 0 so restoring
            // never scrolls to an invalid position.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playlist's player state and current index are saved alongside the scroll
                    // position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the current index locally even if playback cannot start; the service is told to play
     * only when the adapter has an item at that index and the service reference exists.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);
            this.startService(playIntent);
            // The title view is dropped so the next setTrackTitle finds it again.
            this.trackTitleView = null;
            // If the service is not bound, it is bound with the same play intent and the UI
            // refreshes later from onServiceConnected instead of here.
            if(!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlayerUi();
        }
    }

    private void setAsSoundWithPermission(int requestCode, int trackIndex) {
        // The action is stored first, because the permission answer arrives asynchronously and is
        // matched through these fields.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a confirm dialog comes first; only its positive button
            // requests the permission, and any other choice or cancel clears the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Any choice other than the positive button drops the request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio622045.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio622045.this.pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio622045.this.pendingRequestCode = -1;
                                Audio622045.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                this.showConfirmDialog(message, clickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio622045.this.pendingRequestCode = -1;
                        Audio622045.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the permission is requested at once; onRequestPermissionsResult
            // finishes the action.
            ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: the request code maps to a ringtone type and the sound is set
        // immediately; an unknown code does nothing, and the pending fields are cleared either
        // way.
        int type;
        switch (requestCode) {
            case SET_RINGTONE_REQ_CODE:
                type = RingtoneManager.TYPE_RINGTONE;
                this.setAsSound(trackIndex, type);
                break;
            case SET_NOTIFICATION_REQ_CODE:
                type = RingtoneManager.TYPE_NOTIFICATION;
                this.setAsSound(trackIndex, type);
                break;
            case SET_ALARM_REQ_CODE:
                type = RingtoneManager.TYPE_ALARM;
                this.setAsSound(trackIndex, type);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The track comes from pendingTrackIndex, not from the callback; a denial or an empty
        // result drops the action, and the pending fields are cleared after every result.
        switch (requestCode) {
            case SET_RINGTONE_REQ_CODE:
                // Without the permission the request is dropped.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_REQ_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_REQ_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // After returning from the system settings screen, a granted setting resumes the pending
        // action through the storage permission step; a refusal drops it.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, then
     * refusal for live streams and for ringtones on devices without a phone radio. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the sound type.
     */
    private void setAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!isCellularCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the action, then asks the user to open the system write-settings screen for this
     * package; the result returns to onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                        Audio622045.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Audio622045.this.pendingRequestCode = -1;
                        Audio622045.this.pendingTrackIndex = -1;
                        return;
                }
            }
        };
        this.showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio622045.this.pendingRequestCode = -1;
                Audio622045.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before Android M the setting needs no grant, so this returns true; from M on it asks
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        boolean shouldCheckSettings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (shouldCheckSettings) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Only a phone type of NONE counts as lacking a radio; a missing telephony manager counts as
     * capable.
     */
    private boolean isCellularCapable() {
        boolean isCellular = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isCellular = false;
        }
        return isCellular;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED, so other storage states such as
     * read-only count as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the button constant; back
        // or outside touch calls the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    private String getSoundTypeName(int soundType) {
        int nameResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have names; any other value throws
                // IllegalArgumentException.
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return this.getString(nameResId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // A running info task is cancelled so its callback does not reach this destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause resets the flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Central check used before any service command or UI update: true only when the service holds
     * a playlist that isSamePlaylist treats as this screen's.
     */
    private boolean isServicePlaylistCurrent() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Each setter finds its view once and then reuses it; a missing view makes the call a no-op.
     */
    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String titleText) {
        // statusText is stored before the view lookup, so the text survives recreation even when
        // the view is absent.
        this.statusText = titleText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(titleText);
        }
    }

    private void showTrackInfo(final AudioItem pendingTrackInfoItem, final TrackMetadata trackMetadata) {
        // The task and pending item are cleared right away, so a later cancel of the progress
        // dialog finds nothing to cancel.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio622045.this.removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    // Metadata other than the shared empty instance extends the title with the
                    // song line. For example, item title "Radio" and song "Tune" give "Radio", two
                    // line separators, then "Tune". The status line reads online when status is
                    // non-zero.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
                        String crlf = System.getProperty("line.separator");
                        Audio622045.this.trackInfoTitle = trackMetadata.getSongTitle().length() > 0 ? pendingTrackInfoItem.title + crlf + crlf + trackMetadata.getSongTitle() : pendingTrackInfoItem.title;
                        Audio622045.this.trackInfoShoutcast = Audio622045.this.getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf + Audio622045.this.getString(R.string.metadata_current_listeners, new Object[] {trackMetadata.currentListeners, trackMetadata.uniqueListeners}) + crlf + Audio622045.this.getString(R.string.metadata_peak_listeners, new Object[] {trackMetadata.peakListeners}) + crlf + Audio622045.this.getString(R.string.metadata_max_listeners, new Object[] {trackMetadata.maxListeners}) + crlf + Audio622045.this.getString(R.string.metadata_bitrate, new Object[] {trackMetadata.bitrate});
                    } else {
                        Audio622045.this.trackInfoTitle = pendingTrackInfoItem.title;
                        Audio622045.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so their sections hide; the description
                    // comes from the item and the scroll resets to the top.
                    Audio622045.this.trackInfoArtist = "";
                    Audio622045.this.trackInfoAlbum = "";
                    Audio622045.this.trackInfoYear = "";
                    Audio622045.this.trackInfoDescription = pendingTrackInfoItem.description;
                    Audio622045.this.trackInfoScrollY = 0;
                    Audio622045.this.showingTrackInfo = true;
                    Audio622045.this.showDialog(TRACK_INFO_DIALOG_ID);
                    Audio622045.this.isNewBadHtml(pendingTrackInfoItem.url);
                }
            });
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio622045_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return; the manager's saved status picks the
        // step: EXPANDED expands again and SAVED loads a copy up to 86400000 ms old (24 hours).
        // Other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus result = Audio622045_PlaylistManager.readStatus(this);
            if (result == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (result == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * A null URL is never new; otherwise any URL differing from lastBadHtml counts as new,
     * including every URL while lastBadHtml is null.
     */
    private boolean isNewBadHtml(String url) {
        boolean newBad = false;
        if (url != null) {
            newBad = !url.equals(this.lastBadHtml);
        }
        return newBad;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Retries the content ad in the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Empty or null text shows nothing; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices, such as a position not yet bound, are ignored.
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Group ids encode the action and item ids carry the track index, which
        // onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm,
        // 4 share.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem currentItem = this.playlist.getItem(index);
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                // Track info is offered only when the item exists; otherwise a generic header is
                // used.
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the refusal in setAsSound.
            if (this.canSetRingtone && this.isCellularCapable()) {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.canSetNotificationSound) {
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.canSetAlarmSound) {
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.canShare) {
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index and goes to the superclass; every handled group
        // returns true, even when its checks leave nothing done.
        if(itemId != -1) {
            int group = item.getGroupId();
            if (group != 6) {
                switch(group) {
                    case 1:
                        // Setting a sound first needs the system write-settings grant, then the
                        // storage permission, so each step can pause the action until the user
                        // answers.
                        if(this.canSetRingtone) {
                            if(this.canWriteSettings()) {
                                this.setAsSoundWithPermission(SET_RINGTONE_REQ_CODE, itemId);
                            } else {
                                this.requestSettingsPermission(SET_RINGTONE_REQ_CODE, itemId);
                            }
                        }
                        break;
                    case 2:
                        if(this.canSetNotificationSound) {
                            if(this.canWriteSettings()) {
                                this.setAsSoundWithPermission(SET_NOTIFICATION_REQ_CODE, itemId);
                            } else {
                                this.requestSettingsPermission(SET_NOTIFICATION_REQ_CODE, itemId);
                            }
                        }
                        break;
                    case 3:
                        if(this.canSetAlarmSound) {
                            if(this.canWriteSettings()) {
                                this.setAsSoundWithPermission(SET_ALARM_REQ_CODE, itemId);
                            } else {
                                this.requestSettingsPermission(SET_ALARM_REQ_CODE, itemId);
                            }
                        }
                        break;
                    case 4:
                        // Shares the selected track's listening text, or the activity title when
                        // that text is empty; missing playlist or item shows an error toast
                        // instead.
                        if(this.canShare) {
                            Intent shareIntent = null;
                            if(this.playlist != null) {
                                AudioItem selectedItem = this.playlist.getItem(itemId);
                                if(selectedItem != null) {
                                    String listeningText = this.buildListeningText(selectedItem);
                                    String shareText = listeningText.length() == 0
                                            ? this.getString(R.string.listening_to, new Object[]{ActivityIndex.getTitle(this, this.defaultTitleResId)})
                                            : listeningText;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if(shareIntent != null) {
                                this.startActivity(shareIntent);
                            }
                        }
                        break;
                    // Groups 11 to 19 control playback and caching of a single track.
                    case 11:
                        if(this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemId);
                            if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from IdGenerator,
                                // so it is not merged with an earlier one built from an equal
                                // intent.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = selectedItem.title;
                                // Play intent fired once the download completes; it carries track
                                // index, playlist id, the manager's action prefix, the title when
                                // present, and a load intent so the playlist can be reloaded
                                // before playing.
                                Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                                if(currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio622045_PlaylistManager.getActionPrefix());
                                if(title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio622045_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if(playPendingIntent != null) {
                                    // A bound cache service downloads directly; otherwise a
                                    // DOWNLOAD start intent carries the same URL, auto-play flag
                                    // and play intent.
                                    if(this.cacheService != null) {
                                        this.cacheService.downloadAudio(selectedItem.url, false, true, playPendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selectedItem.url);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        this.startService(downloadIntent);
                                    }
                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        // Download without auto-play, again directly when bound or through a
                        // DOWNLOAD start intent; live streams and non-downloadable items are
                        // skipped.
                        if(this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemId);
                            if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                                if(this.cacheService == null) {
                                    Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selectedItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                } else {
                                    this.cacheService.download(selectedItem.url);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancelling needs a bound cache service; without it nothing happens.
                        if(this.playlist != null && this.cacheService != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemId);
                            if(selectedItem != null) {
                                this.cacheService.cancelDownload(selectedItem.url);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        this.playTrack(itemId);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause and stop act only on the service's current track of this same
                        // playlist, so a menu on another row does nothing.
                        if(this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    case 17:
                        if(this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                        break;
                    case 18:
                        // Rewinding the current track seeks the service to 0 and resets stored
                        // progress; for other tracks only the stored progress resets, and only
                        // when the cache service is bound. The list redraws when anything changed.
                        if(this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if(this.cacheService != null) {
                                    this.cacheService.setProgress2(this.playlist.getUrl(itemId), 0);
                                }

                                changed = true;
                            } else if(this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUrl(itemId), 0);
                                changed = true;
                            }

                            if(changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if(this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemId);
                            if(selectedItem != null) {
                                // Deletes the cached copy, directly when bound or through a DELETE
                                // start intent.
                                if(this.cacheService == null) {
                                    Intent deleteIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selectedItem.url);
                                    this.startService(deleteIntent);
                                } else {
                                    this.cacheService.deleteCached(selectedItem.url);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // fetch for it.
                AudioItem selectedItem = this.playlist.getItem(itemId);
                if (selectedItem != null) {
                    this.pendingTrackInfoItem = selectedItem;
                    this.showDialog(GET_TRACK_INFO_DIALOG_ID);
                }
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Appends album, artist and year in brackets, each only when non-empty, then a space and the
     * URL. For example, title "Song", album "LP" and artist "Band" give "Song (LP, Band)" followed
     * by the URL. A null or empty title uses the URL alone, and a null item yields an empty title.
     */
    private String buildListeningText(AudioItem item) {
        String title = "";

        if (item != null) {
            title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }

                    title += item.url;
                }
            } else {
                String url = item.url;

                if (url != null && url.length() > 0) {
                    title = item.url;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[] {title});
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the
     * service's path exists.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    // Brings the service's playlist in line with a newly loaded or expanded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            // A service with no playlist just receives the new one below.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist differs from the local one and is not the same
                // playlist as the new one, the service is left alone, since it plays something
                // unrelated.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item matches the service's current
                    // item; otherwise the current item is looked up in the new playlist, first as
                    // an item and then by URL. For example, a reordered playlist gets the index at
                    // which the playing URL now sits.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's player state, so the list shows the
                // live playback state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Walks the playlist in the background and makes cache entries agree with the files on disk
     * and with what the service is playing; it reads the activity's fields directly.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio622045 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void[] voids) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean didUpdate = false;
            if (playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // When the service plays another playlist, no item here counts as playing.
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in, so
                    // that matches below finds no item.
                    AudioItem playingItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.url;
                            boolean isPlayingItem = audioItem.matches(playingItem);

                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                                // A cached flag without its file, or with caching disabled, is
                                // cleared; a DOWNLOADED entry without the flag gets it when the
                                // file exists, or falls back to NONE.
                                if (cacheItem.cached) {
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(fromUri, false);
                                        didUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    didUpdate = true;
                                }

                                // This state is the one read before the updates above, so an entry
                                // reset to NONE in this pass is still judged by its old state.
                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued entries start downloading when the
                                // item is downloadable and not live; a PLAYING or STREAMING entry
                                // that is not the one now playing becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isPlayingItem)) {
                                    activity.cacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                    didUpdate = true;
                                }
                            }

                            if (isPlaying && isPlayingItem) {
                                CacheItem.CacheState playingState;

                                // The playing item's entry becomes STREAMING or PLAYING while
                                // playing, PAUSED while paused, and is left as is in any other
                                // state.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setItemState(fromUri, playingState);
                                didUpdate = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and entries whose state already
                    // matches the disk are skipped.
                    int count = playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUri = audioItem.url;

                            if (activity.cacheService.containsItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.cacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                didUpdate = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }

            return didUpdate;
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // The list redraws only when the pass changed something and was not cancelled.
            if (!this.isCancelled() && updated && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlists delivered by the manager and keeps the refresh progress in step with
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            Playlist.RepeatMode currentRepeatMode;
            Playlist.ShuffleMode currentShuffleMode;
            Playlist loadedPlaylist;

            if ("com.mivorio.dev731714.app805204.Audio622045.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to push the playlist to the service is decided against the old local
                // playlist, before it is replaced: no service, or a service on a different
                // playlist, means no push.
                if (Audio622045.this.audioService == null || Audio622045.this.audioService.getPlaylist() != null
                        && !Audio622045.this.audioService.getPlaylist().isSamePlaylist(Audio622045.this.playlist)) {
                    updateService = false;
                }
                currentRepeatMode = Audio622045.this.getRepeatMode();
                currentShuffleMode = Audio622045.this.getShuffleMode();
                loadedPlaylist = Audio622045_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the saved modes, is synced with the service,
                    // shown, and saved back so the file records these modes.
                    Audio622045.this.playlist = loadedPlaylist;
                    Audio622045.this.playlist.repeatMode = currentRepeatMode;
                    Audio622045.this.playlist.shuffleMode = currentShuffleMode;
                    Audio622045.this.syncServicePlaylist(Audio622045.this.playlist);
                    Audio622045.this.refreshPlaylistView();
                    Audio622045.this.updateShuffleIcon(Audio622045.this.getShuffleMode());
                    Audio622045.this.updateRepeatIcon(Audio622045.this.getRepeatMode());
                    Audio622045.this.savePlaylist();

                    if (updateService) {
                        Audio622045.this.audioService.setPlaylist(Audio622045.this.playlist);
                        Audio622045.this.audioService.startIndex = 0;
                    }

                    Audio622045.this.updatePlayerUi();

                    // A service paused on this playlist resumes the blinking time display.
                    if (Audio622045.this.audioService != null && Audio622045.this.isServicePlaylistCurrent()
                            && Audio622045.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if (Audio622045.this.blinkTask != null) {
                            Audio622045.this.blinkTask.start();
                        }
                    }
                }
                return;
            }

            // A playlist that could not be loaded is rebuilt by expansion from the resource
            // arrays.
            if ("com.mivorio.dev731714.app805204.Audio622045.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio622045.this.expandPlaylist();
                return;
            }

            // Same handling as a load, except the manager has already saved the result; the
            // refresh progress is hidden whether or not a playlist arrived.
            if ("com.mivorio.dev731714.app805204.Audio622045.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio622045.this.audioService == null || Audio622045.this.audioService.getPlaylist() != null
                        && !Audio622045.this.audioService.getPlaylist().isSamePlaylist(Audio622045.this.playlist)) {
                    updateService = false;
                }
                currentRepeatMode = Audio622045.this.getRepeatMode();
                currentShuffleMode = Audio622045.this.getShuffleMode();
                loadedPlaylist = Audio622045_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio622045.this.playlist = loadedPlaylist;
                    Audio622045.this.playlist.repeatMode = currentRepeatMode;
                    Audio622045.this.playlist.shuffleMode = currentShuffleMode;
                    Audio622045.this.syncServicePlaylist(Audio622045.this.playlist);
                    Audio622045.this.refreshPlaylistView();
                    Audio622045.this.updateShuffleIcon(Audio622045.this.getShuffleMode());
                    Audio622045.this.updateRepeatIcon(Audio622045.this.getRepeatMode());

                    if (updateService) {
                        Audio622045.this.audioService.setPlaylist(Audio622045.this.playlist);
                        Audio622045.this.audioService.startIndex = 0;
                    }
                }

                Audio622045.this.hideRefreshAction();
                return;
            }

            // Only the ERROR action reaches the status check; an unknown status name makes valueOf
            // throw IllegalArgumentException.
            if (!"com.mivorio.dev731714.app805204.Audio622045.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app805204.Audio622045.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio622045.this.hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every player broadcast is ignored unless the service plays this screen's playlist,
            // so another screen's playback does not change these controls.
            if (!Audio622045.this.isServicePlaylistCurrent()) {
                return;
            }

            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlayerState constant; valueOf throws on an unknown
                // name.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateName);

                switch (newState) {
                    // Preparing shows the new title and the pause button, and resets progress to
                    // "0:00" before the track starts.
                    case Preparing:
                        if (Audio622045.this.audioService != null) {
                            Audio622045.this.setTrackTitle(Audio622045.this.audioService.getNowPlayingText());
                        }

                        Audio622045.this.updatePlayControls(true);
                        Audio622045.this.stopTimeBlink();

                        if (Audio622045.this.progressSeekBar != null) {
                            Audio622045.this.progressSeekBar.setProgress(0);
                        }

                        Audio622045.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        Audio622045.this.updatePlayerUi();
                        Audio622045.this.updatePlayControls(true);
                        Audio622045.this.stopTimeBlink();
                        break;
                    // Paused shows the play button and starts the blinking time; Playing stops the
                    // blink and refreshes the whole player area.
                    case Paused:
                        Audio622045.this.updatePlayControls(false);

                        if (Audio622045.this.blinkTask != null) {
                            Audio622045.this.blinkTask.start();
                        }
                        break;
                    // Stopped resets the bar and time and clears the title to blank unless it
                    // already reads "no track".
                    case Stopped:
                        if (Audio622045.this.progressSeekBar == null) {
                            Audio622045.this.progressSeekBar = (SeekBar) Audio622045.this.findViewById(R.id.seekbar);
                        }

                        if (Audio622045.this.progressSeekBar != null) {
                            Audio622045.this.progressSeekBar.setProgress(0);
                        }

                        Audio622045.this.setCurrentTime("0:00");
                        Audio622045.this.updatePlayControls(false);
                        Audio622045.this.stopTimeBlink();

                        if (Audio622045.this.statusText != null && !Audio622045.this.statusText.equals(Audio622045.this.getString(R.string.no_track))) {
                            Audio622045.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change, so row indicators follow the
                // player.
                RecyclerView.Adapter adapter = Audio622045.this.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio622045.this.progressSeekBar != null) {
                    // A missing position extra defaults to 0.
                    int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    Audio622045.this.progressSeekBar.setProgress(position);
                    Audio622045.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");

                // Empty text becomes "no track"; new text while stopped with a real title on
                // screen is replaced by a blank, matching the Stopped state handling.
                if (text == null || text.length() == 0) {
                    text = Audio622045.this.getString(R.string.no_track);
                } else if (Audio622045.this.audioService != null && Audio622045.this.audioService.getState() == AudioService.PlayerState.Stopped
                        && Audio622045.this.statusText != null && !Audio622045.this.statusText.equals(Audio622045.this.getString(R.string.no_track))) {
                    text = "";
                }

                Audio622045.this.setTrackTitle(text);
            } else if (!"com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                // An error message replaces the title only when the extra is present.
                String message = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");

                if (message != null) {
                    Audio622045.this.setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
