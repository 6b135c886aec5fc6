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
 * Acts as click listener for its own transport buttons and as the item click and context menu
 * callback for PlaylistAdapter, which refreshList creates with this activity passed in three
 * times.
 */
public class Audio621898
        extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean autoRefresh = true;
    /**
     * Static, so every instance shares it; isParentReachable is its only user here, asking it
     * about the "material" theme.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    /**
     * Key under which setRepeatMode stores the RepeatMode name in the getPrefs() file;
     * getSavedRepeatMode reads it back with OFF as the default.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Despite its wording this key holds the ShuffleMode name; setShuffleMode writes it and
     * getSavedShuffleMode reads it back with SEQUENTIAL as the default.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * The next three extras travel on the intent setAsSound sends to SetRingtoneService: the
     * AudioItem, the playlist folder and the RingtoneManager type.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM";

    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER";

    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Extras for the AudioService play intent that the add-to-downloads path wraps in a
     * PendingIntent; the other play intents here carry only the track index and the player type.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT";

    private static final String EXTRA_TITLE = "com.mivorio.dev731714.app805204.extra.TITLE";

    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev731714.app805204.extra.PLAYER_TYPE";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.extra.PLAYLIST_ID";

    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX";

    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev731714.app805204.extra.TRACK_INDEX";

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult acts only on this code.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids for the managed dialogs: showDialog with one of them calls onCreateDialog once per
     * created dialog and onPrepareDialog on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group ids for context menu entries; the item id of each entry is the playlist index, so
     * onContextItemSelected switches on the group and uses the item id as the track index.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;

    private static final int CONTEXT_MENU_NOTIFICATION = 2;

    private static final int CONTEXT_MENU_ALARM = 3;

    private static final int CONTEXT_MENU_SHARE = 4;

    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_ADD_TO_DOWNLOADS = 11;

    private static final int CONTEXT_MENU_ADD_TO_CACHE = 12;

    private static final int CONTEXT_MENU_INTERRUPT_DOWNLOAD = 13;

    private static final int CONTEXT_MENU_PLAY_SUBMENU = 14;

    private static final int CONTEXT_MENU_PLAY = 15;

    private static final int CONTEXT_MENU_PAUSE = 16;

    private static final int CONTEXT_MENU_STOP = 17;

    private static final int CONTEXT_MENU_CLEAR_BOOKMARK = 18;

    private static final int CONTEXT_MENU_DELETE_FROM_CACHE = 19;

    /**
     * Passed to ActivityIndex.getTitle to produce the fallback share text when no track text is
     * available.
     */
    int iconResId = -1;
    /**
     * Last toolbar background color from onToolbarSwatchReady, which also paints it onto the
     * controls layout.
     */
    private int toolbarSwatch;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; saved in the
     * bundle, and compared with the no_track string to decide whether a new now-playing text may
     * replace it.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; null before the first connection,
     * so its uses are guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * True between a cache service connection and onStop or a disconnect; onStart binds again only
     * while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Most recent CacheUpdateTask, started on each cache connection and on each refreshList while
     * the cache service is known; onStop cancels it.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Inflated in onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    // Track info shown in the track info dialog
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    /**
     * The background task fetching track info; the progress dialog's cancel listener and onDestroy
     * cancel it, and showTrackInfo drops it once results arrive.
     */
    TrackInfoTask pendingTask;

    // Store the last bad HTML file we got until we get a different one.
    volatile String lastBadHtml;

    /**
     * When true the playlist comes from the playlist manager and onStop saves it; restored from
     * the bundle so a recreated activity keeps the value it first read from the resources.
     */
    private boolean playlistExpandable;
    /**
     * True only on a first creation that did not come from the notification; the first attempt to
     * start playback in onServiceConnected or refreshList clears it whether or not playback
     * started.
     */
    private boolean autoStartPlayback;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view is expanded as a progress indicator; null until the
     * menu is built and whenever the refresh entry is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a showRefreshAction call made before the menu existed, so onCreateOptionsMenu can
     * expand the item later; also saved in the bundle.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button and by
     * cancelling, and saved so onPrepareDialog fills the dialog again after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader cacheHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Request code 1, 2 or 3 and the playlist index of a ringtone request that waits on a dialog
     * or a permission result; -1 means none, and the dialog, permission and settings paths reset
     * both when they finish.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the old one instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Tints for control icons and labels; applyThemeColors sets accentColor every time, and
     * normalColor keeps this starting value only when no swatch is passed and no toolbar theme
     * resolves.
     */
    private int normalColor = -536870913;
    private int accentColor = -536870913;
    /**
     * serviceBinding is raised before each audio bindService call so onStart does not bind a
     * second time while a connection is pending; onStop clears both flags only when a connection
     * was made.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the context menu entries and the share action; the selection handlers test the same
     * flags again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility flip-flop for the blinking current-time label.
     */
    private boolean blinkOn = false;

    // Used for updating activity fields on the UI thread instead of the asynch task thread.
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; stays -1 if no display was found.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra on first creation, -1 otherwise; it takes
     * priority over autoStartPlayback and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // On each connection the service's playlist and the local one are reconciled before any
        // automatic playback, so playTrack works on the list the service will actually use.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // serviceBound is raised even if the reference resolves to null, which is why the
            // blocks below test audioService itself.
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the seek bar first reflects whatever the
            // service was already doing.
            updateSeekBar();

            // A service paused on this same playlist makes the current-time label blink, the same
            // cue the Paused broadcast gives.
            if (audioService != null && isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service gets the local list without autoplay; a service already holding
                // the same playlist keeps it, and the activity adopts the service's instance so
                // both work on one object with one current index and order.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Automatic playback may start only when nothing would be interrupted: the service
                // is stopped, or paused on a different playlist. Example: a service paused on this
                // same list gives false, so reopening the screen does not restart the paused
                // track.
                final boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // A track index from the launching intent beats starting at track 0; both requests
                // are dropped after this one attempt so later rebinds from onStart do not replay
                // them.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPlayback = false;
                } else if (autoStartPlayback) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoStartPlayback = false;
                }
            }
            // Icons are redrawn even without a playlist, using the stored preferences first.
            updateShuffleIcon(getDefaultShuffleMode());
            updateRepeatIcon(getDefaultRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference, so guarded code may
            // still call into it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Each connection makes the two file calls on the service and only then starts a new
        // CacheUpdateTask, owned by this activity, to reconcile cache state with the current
        // playlist.
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Audio621898_cache.dat");
            cacheTask = new CacheUpdateTask();
            cacheTask.owner = Audio621898.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Clears the bound flag and cacheHolder; cacheService keeps its reference, so cache
            // operations still reach it until the next connection replaces it.
            cacheBound = false;
            cacheHolder = null;
        }
    };

    // Toggles the current time view on each tick while blinking
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick sets visibility from the flag and then flips it; starting from false the first
        // tick hides the label and the second shows it. Does nothing until setCurrentTime has
        // found the view.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while it plays; it reposts itself only while isPlaying is
     * true, so pausing or stopping ends the loop.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    // -1 means the service has no position; the label then reads 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Static entry that hands stream metadata to the activity; showTrackInfo posts its view work
     * to the handler, so a background task can call this.
     */
    static void showStreamMetadata(final Audio621898 activity, final AudioItem item, final TrackMetadata trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type are reported to the base class for analytics.
        return getString(com.mivorio.dev731714.app805204.R.string.Audio621898_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.mivorio.dev731714.app805204.R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, asking whether the parent is reachable under the
        // "material" theme.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the screen in a fixed order: controls stub, button listeners, list, saved state,
     * intent extras, then the playlist, which needs recyclerView and the restored flags to exist
     * first.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev731714.app805204.R.string.Audio621898_activity_title);

        final ViewStub musicControls = (ViewStub) findViewById(com.mivorio.dev731714.app805204.R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(com.mivorio.dev731714.app805204.R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // the stub's.
            musicControls.setInflatedId(ViewStub.NO_ID);

            final View view = musicControls.inflate();
            if (view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The stub is inflated first, since these lookups can only find buttons already in the
        // view tree.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev731714.app805204.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev731714.app805204.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(com.mivorio.dev731714.app805204.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(com.mivorio.dev731714.app805204.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(com.mivorio.dev731714.app805204.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(com.mivorio.dev731714.app805204.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Used without a null check here and in many handlers, so the layout must provide it.
        recyclerView = (RecyclerView) findViewById(com.mivorio.dev731714.app805204.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when a track info dialog or its fetch was showing before recreation; an expandable
        // playlist is then loaded with a max age of 0 instead of one day.
        boolean dialogShowing = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo) {
                dialogShowing = true;
            }

            // Key spelled to match onSaveInstanceState exactly; the two sets of keys must stay in
            // step.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means an info fetch was still pending when the activity went away.
            if (trackInfoItem != null) {
                dialogShowing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before any service connection supplies a new one.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // Read only on a first creation, so a rotation does not start the requested track
            // again.
            autoPlayTrack = (savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from the notification or a recreation never starts playback on its own.
        autoStartPlayback = (savedInstanceState == null && !fromNotification);

        // While the playlist manager is loading or expanding, its broadcasts deliver the playlist,
        // and expandability is read from the resources only on the first creation. On later
        // creations the value restored from the bundle is used.
        final boolean managerRunning = Audio621898_PlaylistManager.isLoading(this);
        if (managerRunning) {
            if (savedInstanceState == null) {
                // First time the activity is being loaded, so check the playlist resources
                playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev731714.app805204.R.array.Audio621898_track_types,
                        com.mivorio.dev731714.app805204.R.array.Audio621898_track_files);
                // needRefresh follows expandability, so the refresh entry appears only for
                // manager-driven playlists.
                needRefresh = playlistExpandable;
            }

            // An expansion already under way shows the progress action, or defers it through
            // startProgressPending until the menu exists.
            if (Audio621898_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // With no manager work running, the resources are checked on every creation.
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev731714.app805204.R.array.Audio621898_track_types,
                    com.mivorio.dev731714.app805204.R.array.Audio621898_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day is 1000 * 60 * 60 * 24 = 86,400,000 ms; with a dialog to restore, the
                // limit drops to 0. The answer comes back as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED, and the receiver turns the latter into expandPlaylist.
                loadPlaylist(dialogShowing ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // Build the playlist directly from the track resources
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // expandPlaylist sets the same name, modes and playlistId on its builder, so both
                // paths describe the playlist alike.
                builder.name = "Audio621898/playlist_28";
                final Playlist.PlaylistExpander trackBuilder = builder
                        .fromResources(this, com.mivorio.dev731714.app805204.R.array.Audio621898_track_files,
                                com.mivorio.dev731714.app805204.R.array.Audio621898_track_titles,
                                com.mivorio.dev731714.app805204.R.array.Audio621898_track_descriptions,
                                com.mivorio.dev731714.app805204.R.array.Audio621898_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Modes come from the stored preferences first, so saved shuffle and repeat
                // choices survive a restart.
                trackBuilder.shuffleMode = getDefaultShuffleMode();
                trackBuilder.repeatMode = getDefaultRepeatMode();
                trackBuilder.playlistId = getClass().getName();

                playlist = trackBuilder.build();

                // Creates the adapter; in onCreate the services are not yet bound, so the cache
                // task and automatic playback in refreshList wait for the connections.
                refreshList();
            }
        }

        // Ensure we're volume controlling the playback stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adHouse = (LinearLayout) findViewById(com.mivorio.dev731714.app805204.R.id.contentAdLayout);
        // The same ad area is loaded again from onDelayedAdLoad.
        AdManager.loadContentAd(this, adHouse);

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds share text: title, then album, artist and year in parentheses with ", " between those
     * present, then the URL. Example: title "Song", album "A", no artist, year "1999", URL "u"
     * gives "Song (A, 1999) u". With no title only the URL is used, a null item gives empty inner
     * text, and the result is always wrapped in listening_to.
     */
    private String describeItem(final AudioItem item) {
        String title = "";
        if (item != null) {
            final String name = item.title;

            if (name != null && name.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                final StringBuilder nameBuilder = new StringBuilder(name);
                if (hasAlbum || hasArtist || hasYear) {
                    nameBuilder.append(" (");
                    if (hasAlbum) {
                        nameBuilder.append(album);
                        if (hasArtist) {
                            nameBuilder.append(", ").append(artist);
                        }
                        if (hasYear) {
                            nameBuilder.append(", ").append(year);
                        }
                    } else if (hasArtist) {
                        nameBuilder.append(artist);
                        if (hasYear) {
                            nameBuilder.append(", ").append(year);
                        }
                    } else if (hasYear) {
                        nameBuilder.append(year);
                    }

                    nameBuilder.append(")");
                }

                // The URL is appended whenever the item reports one, after a space.
                if (item.hasUrl()) {
                    if (nameBuilder.length() > 0) {
                        nameBuilder.append(" ");
                    }
                    nameBuilder.append(item.url);
                }

                title = nameBuilder.toString();
            } else {
                final String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    title = item.url;
                }
            }
        }

        return getString(com.mivorio.dev731714.app805204.R.string.listening_to, title);
    }

    /**
     * requestCode 1, 2 and 3 select ringtone, notification and alarm. The same codes are used by
     * the context menu and onRequestPermissionsResult, so they must stay in step. position is the
     * playlist index, held in pendingTrackIndex until the permission result arrives.
     */
    private void requestRingtonePermission(final int requestCode, final int position) {
        // Stored before any check so the dialog callbacks and onRequestPermissionsResult, which
        // run later, can find the request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the confirm dialog asks first; only its OK
            // button leads to the system request, reusing pendingRequestCode as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.mivorio.dev731714.app805204.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio621898.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The grant result arrives in onRequestPermissionsResult under this same code,
                // which maps it back to the ringtone type.
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: assign the sound at once and clear the pending request.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist no older than maxAgeMillis.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.action.LOAD", null, this,
                Audio621898_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621898_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the pending task and item at once, then does all view work on the handler, so results
     * can come from a background thread through showStreamMetadata.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        pendingTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next showDialog
                    // for that id creates a new one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    final String newline = System.getProperty("line.separator");

                    String shoutcast = "";
                    // A result equal to TrackMetadata.empty() means there is no stream metadata, so
                    // only the item title is shown.
                    if (trackInfo != null && trackInfo != TrackMetadata.empty()) {
                        // A non-empty song title goes two lines below the item title; example:
                        // "Radio" and "Song" give "Radio", a blank line, then "Song".
                        trackInfoTitle = (trackInfo.getSongTitle().length() > 0 ? item.title + newline + newline + trackInfo.getSongTitle() : item.title);

                        // Any nonzero status counts as online.
                        final String status = getString(
                                trackInfo.status != 0 ? com.mivorio.dev731714.app805204.R.string.metadata_status_online : com.mivorio.dev731714.app805204.R.string.metadata_status_offline);
                        final String current = getString(com.mivorio.dev731714.app805204.R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        final String peak = getString(com.mivorio.dev731714.app805204.R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        final String max = getString(com.mivorio.dev731714.app805204.R.string.metadata_max_listeners, trackInfo.maxListeners);
                        final String bitrate = getString(com.mivorio.dev731714.app805204.R.string.metadata_bitrate, trackInfo.bitrate);
                        // The five lines are joined with the platform line separator, as the title
                        // is.
                        shoutcast = status + newline + current + newline + peak + newline + max + newline + bitrate;
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only title, stream statistics and description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // Leads to onPrepareDialog, which copies these fields into the dialog views.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode reset the shuffle drawable and use the accent tint; SHUFFLE
     * only switches to the normal tint and keeps the current drawable.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton shuffleIcon = (ImageButton) findViewById(com.mivorio.dev731714.app805204.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(com.mivorio.dev731714.app805204.R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(com.mivorio.dev731714.app805204.R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list, redraws the icon, stores the
     * mode and optionally shows a toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        final Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When onServiceConnected adopted the service's instance both fields are one
                // object that the step above already shuffled; this check is what keeps it from
                // being shuffled again, provided hasSameOrder reports a match.
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK and ALL_TRACKS both end with the normal tint and OFF with the accent tint; on
     * ALL_TRACKS the colorPrimary tint from the first call is replaced by the second call.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView repeatIcon = (ImageView) findViewById(com.mivorio.dev731714.app805204.R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(com.mivorio.dev731714.app805204.R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(com.mivorio.dev731714.app805204.R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, com.mivorio.dev731714.app805204.R.attr.colorPrimary));
                    repeatIcon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: // Playlist.RepeatMode.OFF
                    repeatIcon.setImageDrawable(getResources().getDrawable(com.mivorio.dev731714.app805204.R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first through its setter, then the local list, the icon, the stored
     * preference and the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText) {
        final AudioService tempAudioService = audioService;
        if (tempAudioService != null) {
            tempAudioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by which; cancelListener covers
     * dismissal by cancelling, such as the back key.
     */
    private void showConfirmDialog(final String text, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener
            cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A playing service counts only when it holds this activity's playlist; with both views
     * present exactly one of play and pause is visible afterwards.
     */
    private void updatePlayButtons(final boolean playerPlaying) {
        final boolean playing = playerPlaying && isServicePlaylistCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev731714.app805204.R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev731714.app805204.R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a connected cache service, a non-empty name and an existing file at the
     * service's path; CacheUpdateTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URL never counts as new; any other URL is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(final String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Keeps the ringtone request pending while the user visits the system write-settings page for
     * this package; onActivityResult resumes it with the storage permission step.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(com.mivorio.dev731714.app805204.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands newList to the service while carrying over the service's current track. If the service
     * list differs from the local one and is not the same playlist as newList, the service keeps
     * its own list and nothing changes.
     */
    private void syncServicePlaylist(final Playlist newList) {
        if (audioService != null && newList != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.prepare();
                // In the receivers playlist is already newList, so this compares the service list
                // with the incoming one.
                if (!audioPlaylist.isEqualTo(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newList)) {
                        return;
                    }
                    // Example: the service list's index is 2 but its item at 2 is not the
                    // service's current item; the current item is then looked up in newList, by
                    // item and then by URL, and the index found is applied only if valid.
                    int currentTrack = audioPlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // Find the service's current track in the new list
                        final AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentTrack = newList.indexOf(serviceItem);
                            if (currentTrack == -1) {
                                currentTrack = newList.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newList.isValidIndex(currentTrack)) {
                        newList.setCurrentIndex(currentTrack);
                    }
                }

                // The new list takes over the service's player state before it replaces the
                // service's list.
                newList.playerState = audioService.getState();
            }

            // Also reached when the service has no playlist yet; startIndex is reset to 0 as on
            // every hand-over.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text; creates the toast lazily and reuses it afterwards.
     */
    private void showToast(final String text) {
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

    /**
     * A swatch of -1 derives the normal color from the toolbar theme's primary color; any other
     * value is used as is. The accent starts equal to the normal color and is replaced by the
     * theme's secondary color, given normalColor as second argument, when a toolbar theme
     * resolves.
     */
    private void applyThemeColors(final int swatch) {
        int newSwatch = swatch;
        if (newSwatch == -1) {
            final int swatchResId = ThemeUtils.resolveResourceId(this, com.mivorio.dev731714.app805204.R.attr.toolbar_theme);
            if (swatchResId != 0) {
                newSwatch = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, swatchResId));
                normalColor = newSwatch;
            }
        } else {
            normalColor = newSwatch;
        }

        accentColor = normalColor;

        final int swatchResId = ThemeUtils.resolveResourceId(this, com.mivorio.dev731714.app805204.R.attr.toolbar_theme);
        if (swatchResId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, swatchResId), normalColor);
        }

        // Transport icons and the time and title texts get the normal color, shuffle and repeat
        // get the accent; updateShuffleIcon and updateRepeatIcon later retint those two by mode.
        ImageView icon = (ImageView) findViewById(com.mivorio.dev731714.app805204.R.id.play);
        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(com.mivorio.dev731714.app805204.R.id.pause);
        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(com.mivorio.dev731714.app805204.R.id.track_title);
        if (text != null) {
            text.setTextColor(normalColor);
        }

        text = (TextView) findViewById(com.mivorio.dev731714.app805204.R.id.time_current);
        if (text != null) {
            text.setTextColor(normalColor);
        }

        icon = (ImageView) findViewById(com.mivorio.dev731714.app805204.R.id.prev);
        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(com.mivorio.dev731714.app805204.R.id.next);
        if (icon != null) {
            icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(com.mivorio.dev731714.app805204.R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(com.mivorio.dev731714.app805204.R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(com.mivorio.dev731714.app805204.R.id.time_total);
        if (text != null) {
            text.setTextColor(normalColor);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, an item at the index, not a live
     * stream, and telephony when the type is a ringtone; each failure shows its own long toast. On
     * success SetRingtoneService does the work and reports by broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(final int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.mivorio.dev731714.app805204.R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // A device without a phone can still take notification and alarm sounds;
                        // only the ringtone type needs telephony.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(EXTRA_AUDIO_ITEM, item);
                            intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                            intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(com.mivorio.dev731714.app805204.R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up lazily and cached; setCurrentTime does the same for its label.
     */
    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivorio.dev731714.app805204.R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev731714.app805204.R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Puts the seek bar at 0 and the current time at 0:00; the total time label is left alone.
     */
    private void resetPlaybackViews() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev731714.app805204.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adHouse = (LinearLayout) findViewById(com.mivorio.dev731714.app805204.R.id.contentAdLayout);
        AdManager.loadContentAd(this, adHouse);
    }

    /**
     * Marks the index current locally, then looks the item up through the adapter, so the index
     * must be a valid adapter position. Without an item or a service nothing happens; otherwise
     * the service receives this playlist and a play intent carrying the index.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter lookup is what guards against an index outside the list.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem trackItem = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);

                startService(intent);

                // Dropping the cached title view makes setTrackTitle look it up again.
                titleView = null;

                // When not yet bound, binding here makes onServiceConnected refresh the seek bar;
                // otherwise it is refreshed directly.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Builds "audio_event" from the lower-cased type name.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for messages; any other type throws
     * IllegalArgumentException, and setAsSound only passes these three.
     */
    private String ringtoneTypeName(final int ringtoneType) {
        final int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = com.mivorio.dev731714.app805204.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = com.mivorio.dev731714.app805204.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = com.mivorio.dev731714.app805204.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringResId);
    }

    private void setTrackTitle(final String text) {
        // Stored before the view lookup, so the text survives in the bundle even when no title
        // view exists.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.mivorio.dev731714.app805204.R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Seeds the manager with a playlist template carrying this playlist's name, modes and id but
     * no track arrays, then asks the manager service to expand the arrays, save the result to the
     * JSON file and answer by broadcast. The progress action shown at the end is hidden on
     * PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or by onStop.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio621898_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio621898/playlist_28";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getDefaultShuffleMode();
        builder.repeatMode = getDefaultRepeatMode();
        builder.playlistId = getClass().getName();
        Audio621898_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev731714.app805204.R.array.Audio621898_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev731714.app805204.R.array.Audio621898_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev731714.app805204.R.array.Audio621898_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev731714.app805204.R.array.Audio621898_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621898_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Sets up or updates the adapter, restores the saved scroll position, refreshes cache state
     * and then makes one automatic playback attempt. Runs after every new playlist, including both
     * manager broadcasts.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            // Set up the RecyclerView
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    com.mivorio.dev731714.app805204.R.layout.audio_list_row_audio621898);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListIndex();
        // A playlist that arrives after the cache service connected is synced here.
        if (cacheService != null) {
            cacheTask = new CacheUpdateTask();
            cacheTask.owner = Audio621898.this;
            cacheTask.execute();
        }

        // Automatic playback needs both the playlist and a connected service; without them the
        // pending requests stay for onServiceConnected.
        if (playlist == null || audioService == null) return;

        if (autoPlayTrack >= 0) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            final boolean playlistMatches = playlist.isSamePlaylist(audioPlaylist);
            // Same rule as in onServiceConnected: start only when the service is stopped, or
            // paused on another playlist.
            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoStartPlayback) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            final boolean playlistMatches = playlist.isSamePlaylist(audioPlaylist);
            if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
                playTrack(0);
            }
        } else {
            // No request is pending, so autoStartPlayback stays as it is.
            return;
        }

        // Reached after either request, so an autoPlayTrack attempt also cancels the start-at-zero
        // request.
        autoStartPlayback = false;
    }

    private SharedPreferences getPrefs() {
        // A named file, separate from the activity's own getPreferences file that holds the list
        // position.
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode falls back to OFF when nothing is stored, so the playlist and service
     * branches run only when it returns null, which happens only if getPrefs returns null. A
     * stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    /**
     * Same order for shuffle: stored preference with SEQUENTIAL as default, then the playlist, the
     * service, and SEQUENTIAL.
     */
    private Playlist.ShuffleMode getDefaultShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        return (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode
                .SEQUENTIAL.name())) : null);
    }

    /**
     * Scrolls to the first fully visible row recorded by saveListIndex, or to row 0 if none was
     * stored.
     */
    private void restoreListIndex() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int firstVisible = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Records the first fully visible row, 0 when none is fully visible, plus the playlist's
     * player state and current index.
     */
    private void saveListIndex() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only with a service, a local playlist and isSamePlaylist matching the service's list;
     * transport, seek and receiver code use it to ignore a service busy with another playlist.
     */
    private boolean isServicePlaylistCurrent() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Write-settings permission exists only from Android M (API 23); earlier versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu built, expands the refresh item's action view now; otherwise remembers the
     * request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a request made before the menu existed is dropped too.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * The seek bar is looked up anew on each call. With the service holding this playlist it is
     * enabled, ranged to the track duration, filled with position and times and given a listener;
     * otherwise it is disabled, reset, and the title falls back to no_track.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(com.mivorio.dev731714.app805204.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    final int totalDuration = audioService.getDuration();
                    seekBar.setMax(totalDuration);

                    // The service's now-playing text replaces the title only when no title view
                    // was cached, no text is stored, or no_track shows, so a title from an error
                    // or broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(com.mivorio.dev731714.app805204.R.string.no_track))) {
                        final String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int currentPosition = audioService.getPosition();
                    String text;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        text = TimeFormatter.format(currentPosition);
                    } else {
                        currentPosition = 0;
                        seekBar.setProgress(currentPosition);
                        text = "0:00";
                    }
                    setCurrentTime(text);

                    final int totalTime = audioService.getDuration();
                    text = (totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    setTotalTime(text);

                    // Starts the once-a-second progressUpdater loop while the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only when the service holds this playlist; the
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlaylistCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                final boolean playing = audioService.isPlaying();
                updatePlayButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.mivorio.dev731714.app805204.R.string.no_track));

                stopBlink();

                // Rows are redrawn after the reset.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the playlist as the manager's last playlist, then asks the manager service to write
     * it to the JSON file; the PLAYLIST_SAVED answer needs no handling.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.action.SAVE", null, this,
                Audio621898_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621898_playlist.json");
        Audio621898_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlink() {
        // Needs the label view; after stopping it forces the label visible so a blink never leaves
        // it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds track info when the item exists, ringtone only with telephony, and notification, alarm
     * and share when enabled, each with the playlist index as item id. An invalid index leaves the
     * menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(CONTEXT_MENU_TRACK_INFO, index, Menu.NONE, com.mivorio.dev731714.app805204.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.mivorio.dev731714.app805204.R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                contextMenu.add(CONTEXT_MENU_RINGTONE, index, Menu.NONE, com.mivorio.dev731714.app805204.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                contextMenu.add(CONTEXT_MENU_NOTIFICATION, index, Menu.NONE, com.mivorio.dev731714.app805204.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                contextMenu.add(CONTEXT_MENU_ALARM, index, Menu.NONE, com.mivorio.dev731714.app805204.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                contextMenu.add(CONTEXT_MENU_SHARE, index, Menu.NONE, com.mivorio.dev731714.app805204.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // After the system settings page closes: if writing settings is now allowed, the pending
        // request goes on to the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View sender) {
        // Clicks come from the transport buttons registered in onCreate; dispatch is by view id.
        if (sender == null) {
            return;
        }

        final int id = sender.getId();

        if (id == com.mivorio.dev731714.app805204.R.id.play) {
            // Resumes from the playlist's current index, or 0 without a playlist; the service
            // receives the local playlist first.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == com.mivorio.dev731714.app805204.R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == com.mivorio.dev731714.app805204.R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == com.mivorio.dev731714.app805204.R.id.prev) {
            // With the service on this playlist the service moves the track; otherwise only the
            // local selection moves and the rows redraw, without starting playback.
            if (isServicePlaylistCurrent()) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == com.mivorio.dev731714.app805204.R.id.next) {
            if (isServicePlaylistCurrent()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == com.mivorio.dev731714.app805204.R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
            final Playlist.ShuffleMode currentMode = getDefaultShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev731714.app805204.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev731714.app805204.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.mivorio.dev731714.app805204.R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            final Playlist.RepeatMode currentMode = getDefaultRepeatMode();
            switch (currentMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev731714.app805204.R.string
                            .repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev731714.app805204.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev731714.app805204.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the playlist index set in onCreateItemContextMenu; -1 skips all handling
        // and leaves the item to the base class.
        final int itemId = item.getItemId();
        boolean used = false;
        if (itemId != -1) {
            final int group = item.getGroupId();

            switch (group) {
                // Records the item and shows the progress dialog; onPrepareDialog for that dialog
                // starts the matching fetch task.
                case CONTEXT_MENU_TRACK_INFO: {
                    if (playlist != null) {
                        final AudioItem detailItem = playlist.getItem(itemId);
                        if (detailItem != null) {
                            trackInfoItem = detailItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    used = true;
                    break;
                }
                // Ringtone assignment first needs write-settings permission, then storage
                // permission; codes 1, 2 and 3 select ringtone, notification and alarm in both
                // steps.
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    used = true;
                    break;

                case CONTEXT_MENU_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    used = true;
                    break;

                case CONTEXT_MENU_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    used = true;
                    break;

                // Shares describeItem text as plain text, or a listening_to line with the app
                // title when it is empty; a missing item or playlist shows a toast instead.
                case CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem theItem = playlist.getItem(itemId);
                            if (theItem != null) {
                                String text = describeItem(theItem);
                                if (text.length() == 0) {
                                    final String appName = ActivityIndex.getTitle(this, iconResId);
                                    text = getString(com.mivorio.dev731714.app805204.R.string.listening_to, appName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.error_could_not_get_selected_item, Toast
                                        .LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    used = true;
                    break;

                // Downloadable items that are not live streams are downloaded with a PendingIntent
                // that later sends the AudioService a play intent for this index, carrying the
                // playlist id, manager prefix, title and a nested PendingIntent that reloads the
                // playlist file.
                case CONTEXT_MENU_ADD_TO_DOWNLOADS: {
                    if (playlist != null) {
                        final AudioItem theItem = playlist.getItem(itemId);
                        if (theItem != null && theItem.isDownloadable() && !theItem.type.isLiveStream()) {
                            // Intent extras are ignored when the system matches PendingIntents, so
                            // only the request code from IdGenerator.next() can tell two of these
                            // play intents apart.
                            final int requestCode = IdGenerator.next();
                            final Playlist thePlaylist = playlist;
                            final String title = theItem.title;
                            final Intent serviceIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (thePlaylist != null) {
                                serviceIntent.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);
                            }
                            serviceIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio621898_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra(EXTRA_TITLE, title);
                            }
                            final Intent loadIntent = Audio621898_PlaylistManager.createLoadIntent(this, "Audio621898_playlist.json");
                            serviceIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent sender = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (sender != null) {
                                // With the bound service the call is direct; without it the same
                                // download goes through a start-service intent carrying the URL,
                                // the autoplay flag and the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.downloadAudio(theItem.url, false, true, sender);
                                } else {
                                    // The cache service is not available, so use the intent instead.
                                    final Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", theItem.url);
                                    intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", sender);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    used = true;
                    break;
                }
                // Same checks as the download entry, but a plain download with no playback
                // afterwards.
                case CONTEXT_MENU_ADD_TO_CACHE: {
                    if (playlist != null) {
                        final AudioItem theItem = playlist.getItem(itemId);
                        if (theItem != null && theItem.isDownloadable() && !theItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(theItem.url);
                            } else {
                                // The cache service is not available, so use the intent instead.
                                final Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", theItem.url);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    used = true;
                    break;
                }
                case CONTEXT_MENU_INTERRUPT_DOWNLOAD: {
                    if (playlist != null && cacheService != null) {
                        final AudioItem theItem = playlist.getItem(itemId);
                        if (theItem != null) {
                            cacheService.cancelDownload(theItem.url);
                        }
                    }
                    used = true;
                    break;
                }
                case CONTEXT_MENU_PLAY_SUBMENU:
                case CONTEXT_MENU_PLAY: {
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    used = true;
                    break;
                }
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds.
                case CONTEXT_MENU_PAUSE: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    used = true;
                    break;
                }
                case CONTEXT_MENU_STOP: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    used = true;
                    break;
                }
                // Resets the stored progress for the item's URL to 0; when the item is the
                // service's current track, playback also seeks to 0. Rows redraw only when
                // something was reset.
                case CONTEXT_MENU_CLEAR_BOOKMARK: {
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
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(itemId), 0);
                            changed = true;
                        }

                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    used = true;
                    break;
                }
                case CONTEXT_MENU_DELETE_FROM_CACHE: {
                    if (playlist != null) {
                        final AudioItem theItem = playlist.getItem(itemId);
                        if (theItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(theItem.url);
                            } else {
                                // The cache service is not available, so use the intent instead.
                                final Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", theItem.url);
                                startService(intent);
                            }
                        }
                    }
                    used = true;
                    break;
                }
                default:
                    break;
            }
        }

        // Unhandled groups and -1 ids go to the base class.
        return (used || super.onContextItemSelected(item));
    }

    /**
     * Managed dialogs are created once per id and reused; removeDialog discards one so the next
     * showDialog creates it again.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog takes the view.
                trackInfoView = inflater.inflate(com.mivorio.dev731714.app805204.R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev731714.app805204.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO: {
                final ProgressDialog localizedProgress = new ProgressDialog(this);
                dialog = localizedProgress;
                localizedProgress.setMessage(getString(com.mivorio.dev731714.app805204.R.string.getting_track_info));
                localizedProgress.setIndeterminate(true);
                localizedProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and clears the item so
                        // it is not saved in the bundle.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        // The share entry is pinned to the action bar when enabled and removed otherwise; the
        // refresh entry stays only when needRefresh is set.
        menuInflater.inflate(com.mivorio.dev731714.app805204.R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(com.mivorio.dev731714.app805204.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev731714.app805204.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev731714.app805204.R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(com.mivorio.dev731714.app805204.R.id.refresh);
            // Replays a progress request made before this menu existed.
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.mivorio.dev731714.app805204.R.id.refresh);
        }

        // The base class receives the inflater and menu to finish the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch so it cannot deliver results after destruction; the service
        // reference is dropped too.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This entry only shows a toast.
            case com.mivorio.dev731714.app805204.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.mivorio.dev731714.app805204.R.id.refresh:
                // Saves the scroll position so refreshList can restore it once the expanded
                // playlist arrives.
                saveListIndex();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat entries need a playlist; without one the item falls through to the base
            // class.
            case com.mivorio.dev731714.app805204.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.mivorio.dev731714.app805204.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.mivorio.dev731714.app805204.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Builds share text from the service's now-playing text and URL when it has a track,
            // else from the playlist's current item, else from the app title.
            case com.mivorio.dev731714.app805204.R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(com.mivorio.dev731714.app805204.R.string.no_track))) {
                        text = getString(com.mivorio.dev731714.app805204.R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(com.mivorio.dev731714.app805204.R.string.listening_to, ActivityIndex.getTitle(this, iconResId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle entries apply the mode but report unhandled, so the base class also sees the
            // selection.
            case com.mivorio.dev731714.app805204.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.mivorio.dev731714.app805204.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.mivorio.dev731714.app805204.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible row each time the screen leaves the foreground.
        saveListIndex();
        retainingInstance = false;
    }

    /**
     * For the info dialog, copies the track info fields into the views and hides each section
     * whose text is empty. For the progress dialog, starts the task that fetches those fields.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text;
                View header;
                View headerDivider;

                text = (TextView) trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.title_text);
                if (text != null) {
                    // An empty title shows the track_has_no_title text instead.
                    text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com
                            .mivorio.dev731714.app805204.R.string.track_has_no_title));
                }

                header = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.artist_heading);
                headerDivider = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (headerDivider != null) {
                        headerDivider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (headerDivider != null) {
                        headerDivider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.album_heading);
                headerDivider = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.album_line);
                text = (TextView) trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (headerDivider != null) {
                        headerDivider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (headerDivider != null) {
                        headerDivider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.year_heading);
                headerDivider = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.year_line);
                text = (TextView) trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (headerDivider != null) {
                        headerDivider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (headerDivider != null) {
                        headerDivider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.shoutcast_heading);
                headerDivider = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (headerDivider != null) {
                        headerDivider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (headerDivider != null) {
                        headerDivider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.description_heading);
                headerDivider = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.description_line);
                text = (TextView) trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (headerDivider != null) {
                        headerDivider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position of the dialog
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.scrollview);
                        if (scroller != null) {
                            // Scrolling is posted so it runs after the new text is laid out;
                            // trackInfoScrollY is 0 after showTrackInfo and comes from the bundle
                            // after recreation.
                            scroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (headerDivider != null) {
                        headerDivider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem itemCopy = trackInfoItem;
            if (itemCopy != null) {
                // For live streams a URL equal to lastBadHtml skips the network fetch and shows
                // empty metadata at once; otherwise MetadataFetchTask reports through
                // Audio621898Closure16.
                if (itemCopy.type.isLiveStream()) {
                    if (isNewHtml(itemCopy.url)) {
                        trackInfoItem = itemCopy;
                        final Audio621898Closure16 listener = new Audio621898Closure16(this, itemCopy);
                        final MetadataFetchTask newTask = new MetadataFetchTask(listener);
                        pendingTask = newTask;
                        newTask.execute(new String[]{itemCopy.url});
                    } else {
                        showTrackInfo(itemCopy, TrackMetadata.empty());
                    }
                    return;
                }

                // It's either a remote file or a track in the APK's assets
                trackInfoItem = itemCopy;
                // Asset and remote files share one listener, Audio621898Closure17.
                final Audio621898Closure17 taskListener = new Audio621898Closure17(this, itemCopy);

                if (itemCopy.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                    pendingTask = assetTask;

                    try {
                        // Assets sit under the playlist folder when one is set; example: folder
                        // "audio" and URL "a.mp3" open "audio/a.mp3".
                        String fileName = itemCopy.url;
                        final String assetFolder = (playlist != null ? playlist.folder : null);
                        if (assetFolder != null && !"".equals(assetFolder)) {
                            fileName = assetFolder + "/" + fileName;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                    } catch (IOException e) {
                        // A missing asset clears the pending state and posts Audio621898Closure18
                        // for the item instead of starting a task.
                        e.printStackTrace();
                        pendingTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Audio621898Closure18(this, itemCopy));
                        }
                    }
                    return;
                }

                final StreamInfoTask remoteTask = new StreamInfoTask(taskListener);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{itemCopy.url});
            } else {
                if (handler != null) {
                    // With no item to fetch, Audio621898Closure19 is posted instead.
                    handler.post(new Audio621898Closure19(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(com.mivorio.dev731714.app805204.R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.mivorio.dev731714.app805204.R.id.shuffle_mode_off
                        : com.mivorio.dev731714.app805204.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(com.mivorio.dev731714.app805204.R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode mode = getDefaultRepeatMode();
                // OFF and any other mode not listed below check the off entry.
                int checkedId = com.mivorio.dev731714.app805204.R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = com.mivorio.dev731714.app805204.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.mivorio.dev731714.app805204.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1, 2 and 3 match those used by requestRingtonePermission; a grant assigns the
        // sound for the pending index. The pending request is cleared after any result, granted or
        // not.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-driven playlists are refreshed; an EXPANDED status expands again, while a
        // SAVED status loads the file with the same one-day limit, 86,400,000 ms, used in
        // onCreate.
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio621898_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is retained across a configuration change; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Keys written here must match those read in onCreate.
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the dialog shows; otherwise no key is written
        // and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position in the track info dialog
            final View scroller = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the services and registers the receivers that onStop releases, then refreshes the seek
     * bar from whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is re-read on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected does the rest.
            final Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // all four, so each start-stop cycle registers each receiver once.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Audio621898_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache task is cancelled before unbinding; its loops check isCancelled between items.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        stopBlink();

        // Dropping these view references makes the next use look them up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int textColor) {
        // -1 means no background color; the text color goes to applyThemeColors, where -1 again
        // means derive from the theme.
        if (backgroundColor != -1) {
            toolbarSwatch = backgroundColor;
            final LinearLayout controls = (LinearLayout) findViewById(com.mivorio.dev731714.app805204.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout whose views onCreate looks up.
        setContentView(com.mivorio.dev731714.app805204.R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's answers on the main thread: a loaded or expanded list
     * replaces the local one, a missing file triggers an expansion, and an expansion error hides
     * the progress action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: true when the service has no list
                // or holds the same playlist as the old local one.
                boolean isBoundToService = false;
                if (audioService != null) {
                    final Playlist thePlaylist = audioService.getPlaylist();
                    isBoundToService = (thePlaylist == null || thePlaylist.isSamePlaylist(playlist));
                }

                // Stored modes are read before the swap and applied to the new list, so the user's
                // choices override what the file held.
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                final Playlist newList = Audio621898_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getDefaultShuffleMode());
                    updateRepeatIcon(getDefaultRepeatMode());

                    // Now save the new list
                    savePlaylist();

                    // A service that was on this playlist, or on none, gets the new instance
                    // directly.
                    if (isBoundToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isServicePlaylistCurrent()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is built again from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isBoundToService = false;
                if (audioService != null) {
                    final Playlist thePlaylist = audioService.getPlaylist();
                    isBoundToService = (thePlaylist == null || thePlaylist.isSamePlaylist(playlist));
                }

                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                final Playlist newList = Audio621898_PlaylistManager.getLastPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getDefaultShuffleMode());
                    updateRepeatIcon(getDefaultRepeatMode());

                    if (isBoundToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The expansion is over, whether or not a playlist arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the list has been saved
            } else if ("com.mivorio.dev731714.app805204.Audio621898.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored while the service holds another playlist, so this screen does
            // not show another list's progress.
            if (!isServicePlaylistCurrent()) return;

            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The STATE extra must hold a PlayerState name; valueOf throws on null or unknown
                // names.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button and resets the position; Stopped resets
                    // views and blanks a real title; Playing rebuilds the seek bar and its update
                    // loop; Paused starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            final String theTitle = audioService.getNowPlayingText();
                            setTrackTitle(theTitle);
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetPlaybackViews();

                        updatePlayButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev731714.app805204.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows redraw on every state change.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position in milliseconds; 0 when the extra is missing.
                    final int posInMillisecs = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(posInMillisecs);

                    final String curTime = TimeFormatter.format(posInMillisecs);
                    setCurrentTime(curTime);
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; while stopped, a new text blanks a title that is
                // already shown instead of replacing it.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(com.mivorio.dev731714.app805204.R.string.no_track);
                } else if (audioService != null) {
                    final boolean isStopped = (audioService.getState() == AudioService.PlayerState.Stopped);
                    if (isStopped && statusText != null && !statusText.equals(getString(com.mivorio.dev731714.app805204.R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                // A service error message replaces the track title.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the current playlist off the main thread: flags
     * follow whether cached files exist and caching is allowed, queued items start downloading
     * when auto-download is on, and the playing item's state follows the service. The result tells
     * onPostExecute whether rows need redrawing.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio621898 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            // Fields are read once at the start; the owner may change them while the loop runs.
            final Playlist thePlaylist = owner.playlist;
            final AudioService audioService = owner.audioService;
            boolean modified = false;

            if (thePlaylist != null && owner.cacheService != null) {
                final boolean allowCache = CacheSettings.isCacheEnabled();
                final boolean allowDownload = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // Make sure the current track is flagged as playing/streaming
                    final boolean playlistMatches = thePlaylist.isSamePlaylist(audioService.getPlaylist());
                    // itemIsPlaying is only acted on together with playlistMatches, so the
                    // placeholder item for another playlist never drives a state.
                    final AudioItem currentItem = (playlistMatches ? audioService.getCurrentItem() : AudioItem.empty());

                    final int count = thePlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = thePlaylist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.url;
                            final boolean itemIsPlaying = item.matches(currentItem);
                            if (owner.cacheService.containsItem(itemUri)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    // Example: an entry flagged cached whose file was deleted, or
                                    // any cached entry while caching is disabled, loses its flag.
                                    if (!(allowCache && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(itemUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download without the flag is flagged when its
                                    // file is usable and caching is on, and otherwise reset to
                                    // NONE.
                                    if (allowCache && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        owner.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }

                                // Read from the CacheItem fetched before the updates above.
                                final CacheItem.CacheState state = cacheItem.state;

                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start downloading queued items that aren't live streams
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistMatches || !itemIsPlaying)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track of this playlist is marked STOPPED.
                                    owner.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }

                            // The current track's state is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playlistMatches && itemIsPlaying) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.cacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (audioService.isPaused()) {
                                    owner.cacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service no item can be playing or streaming
                    final int count = thePlaylist.size();
                    // Only the file and flag reconciliation runs here.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = thePlaylist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.url;
                            if (owner.cacheService.containsItem(itemUri)) {
                                final CacheItem cacheItem = owner.cacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    if (!(allowCache && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.cacheService.setItemFlag(itemUri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.cacheService.setItemFlag(itemUri, true);
                                    } else {
                                        owner.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }

            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Redraws all rows only when doInBackground reported a change and the list still
            // exists.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                // If any data changed then refresh the list
                final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
