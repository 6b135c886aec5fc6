/*
 * Shows one playlist of audio tracks in a RecyclerView and drives a control bar of play, pause,
 * previous, next, shuffle, repeat, a seek bar and time labels. Playback goes through a bound
 * AudioService and downloads through a bound AudioCacheService. Both bindings and four local
 * broadcast receivers are made in onStart and released in onStop. The playlist is either built
 * straight from resource arrays or loaded and expanded by Audio622052_PlaylistManager, which takes
 * requests as service intents and returns results through broadcasts and its static current
 * playlist. The context menu sets tracks as ringtone, notification or alarm sound after permission
 * checks, and opens a track info dialog fed by background tasks.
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

public class Audio622052 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean autoRestore = true;
    /**
     * One helper shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Muted toolbar swatch colour, painted behind the music controls by onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, even when the title view was not found. It is saved under
     * "StatusText" and compared with the no_track string to decide whether a title may be
     * replaced.
     */
    private String statusText;

    /**
     * Set when the player binding connects and cleared only in onDestroy. It is null until the
     * first connection, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between a cache connection and its disconnect or unbind; onStart skips binding again
     * while it is set.
     */
    private boolean cacheBound;
    /**
     * Cache service from the binder; while it is null, cache actions are sent as startService
     * intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Latest cache sync started; a new one replaces the reference each time the cache connects or
     * the list is refreshed, and onStop cancels the current one.
     */
    private Audio622052.CacheSyncTask cacheSyncTask;
    /**
     * Inflated content of dialog 2; onPrepareDialog fills its rows and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoDialog;
    /**
     * Vertical scroll of the description scroll view, saved with the instance state and reapplied
     * after dialog 2 is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by applyTrackInfo and saved and restored with the instance
     * state, so dialog 2 can be refilled after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3; it is non-null only while a fetch is due or
     * running, and is saved as a parcelable so a restored activity can pick up the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cleared when results arrive, the fetch fails, the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;
    /**
     * URL compared by isNewUrl. It is saved and restored with the instance state, and is volatile
     * because more than one thread may read it.
     */
    volatile String lastUrl;
    /**
     * True when the playlist comes from the playlist manager rather than straight from resources;
     * it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh start that did not come from the notification; the first chance with both a
     * playlist and a bound service starts track 0 and clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set just before the activity hands over state for a configuration change and cleared again
     * in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, held only while the menu keeps it; null when needRefreshAction is
     * false.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps its refresh item; true only for a manager-backed playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen; cleared by its OK button or by cancelling it.
     */
    boolean trackInfoShowing;

    /**
     * Playlist shown in the list. It may be replaced by the service's instance on connection or by
     * the manager's result on a load or expand broadcast.
     */
    private Playlist playlist;
    private PlaylistLoader cacheClient;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;

    private ImageButton playBtn;
    private ImageButton pauseBtn;

    /**
     * Passed to ActivityIndex.getTitle when building fallback share text.
     */
    int defaultIconRes = -1;

    /**
     * Sound type 1, 2 or 3 (ringtone, notification, alarm) kept across permission prompts, with -1
     * for none. The same number serves as the storage permission request code.
     */
    private int pendingSoundType = -1;
    /**
     * Playlist index of the track waiting to become a sound, with -1 for none; it is reset
     * together with pendingSoundType.
     */
    private int pendingSoundIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, with its text swapped before each show.
     */
    private Toast defaultToast = null;

    /**
     * Tint for active controls; applyToolbarColors replaces it with a theme or swatch colour.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for idle shuffle and repeat icons, derived from activeColor in applyToolbarColors.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBound is set on connect; serviceBinding is set when bindService is called. Together
     * they keep onStart from binding again while a bind is pending or live.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the next blink tick applies to the current time label.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted work runs on the UI thread; track info results and
     * failures are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, with -1 for none; it takes
     * priority over autoPlayPending and is cleared after one attempt.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // On connection, takes the service, refreshes the control bar, then reconciles playlists:
        // a matching non-empty service playlist replaces the local one so its position and state
        // show, and an empty service gets the local list. Any pending auto-play then runs once.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder exposes the service through its serviceRef field.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled, so the bar reflects whatever the service
            // held at connect time.
            updatePlaybackUi();

            // A paused service playing this playlist makes the current time label blink.
            if (audioService != null && isServicePlaylistCurrent()
                    && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service holding a different non-empty playlist is left alone, and so is the
                // local playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopting the service's own instance keeps its current index and player state
                    // in the list.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Measured after the reconciliation above, so it is true whenever the service now
                // holds this playlist.
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this is true while preparing, or while paused on a
                // different playlist. For example, a service paused on this same playlist gives
                // matches true and blocks auto-play unless it is preparing.
                boolean mayAutoPlay = audioService.isPreparing()
                        || audioService.isPaused()
                        && !matches;

                // An explicit track wins over the generic start; both flags are cleared whether or
                // not playback began, so auto-play is tried at most once per connection.
                if (autoPlayTrack >= 0)
                {
                    if (mayAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (mayAutoPlay)
                    {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }

            // Runs last because getShuffleMode and getRepeatMode can fall back to the service or
            // playlist just settled.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is reset; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            // The switch comes before the merge, so the merged entries land in the file just
            // selected.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio622052_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio622052.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // Disconnecting also drops cacheClient along with the flag.
            cacheClient = null;
        }
    };

    /**
     * Each tick flips the current time label between visible and invisible; it runs while playback
     * is paused and stops with stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeText != null)
            {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time to the service position once a second. It posts itself
     * again only while playing, and stops once seekBar is nulled in onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    // A position of -1 means the service has none; the bar still receives -1 and
                    // the label shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        setCurrentTimeText(formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);

                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Each static helper below resets one field and returns the value it assigned. Inner classes
     * use them to clear state on this activity.
     */
    static int clearAutoPlayTrack(Audio622052 audio)
    {
        audio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoPlayFlag(Audio622052 audio)
    {
        audio.autoPlayPending = false;
        return false;
    }

    static PlaylistLoader clearCacheListener(Audio622052 audio)
    {
        audio.cacheClient = null;
        return null;
    }

    static boolean access$2800()
    {
        return true;
    }

    static void showStreamMetadata(Audio622052 audio, AudioItem item, TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    static boolean access$3600()
    {
        return false;
    }

    static boolean access$4000()
    {
        return true;
    }

    /**
     * Returns the constant false and reads no service state.
     */
    static boolean isServiceAutoPlayEnabled()
    {
        return false;
    }

    static int clearPendingRequestCode(Audio622052 audio)
    {
        audio.pendingSoundType = -1;
        return -1;
    }

    static int clearPendingTrackIndex(Audio622052 audio)
    {
        audio.pendingSoundIndex = -1;
        return -1;
    }

    static int resetTrackInfoScroll(Audio622052 audio)
    {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Audio622052 audio)
    {
        audio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio622052 audio)
    {
        audio.infoTask = null;
        return null;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.mivorio.dev731714.app805204.R.array.activity_000_classes);
    }

    /**
     * The reachability test is delegated to the shared helper with the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.mivorio.dev731714.app805204.R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev731714.app805204.R.string.Audio622052_activity_title);

        // The controls come from a ViewStub; View.NO_ID makes the inflated root keep the id from
        // its own layout rather than take one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not cached yet; updatePlayPauseButtons uses the same
        // lazy lookups.
        if (playBtn == null)
            playBtn = (ImageButton) findViewById(R.id.play);

        if (playBtn != null)
        {
            playBtn.setOnClickListener(this);
        }

        if (pauseBtn == null)
            pauseBtn = (ImageButton) findViewById(R.id.pause);

        if (pauseBtn != null)
        {
            pauseBtn.setOnClickListener(this);
        }

        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);

        if (prevBtn != null)
        {
            prevBtn.setOnClickListener(this);
        }

        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);

        if (nextBtn != null)
        {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleBtn != null)
        {
            shuffleBtn.setOnClickListener(this);
        }

        ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatBtn != null)
        {
            repeatBtn.setOnClickListener(this);
        }

        // The layout is expected to contain this RecyclerView; later code calls it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the restored state had the info dialog open or a fetch pending; such a restore
        // asks the manager for a load with a maximum age of 0 instead of one day.
        boolean waitForRestore;

        if (savedInstanceState != null)
        {
            waitForRestore = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = waitForRestore;
            lastUrl = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means the info fetch must resume, which also forces
            // waitForRestore.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                waitForRestore = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the last shown title back on the control bar before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            // The refresh animation cannot start before the menu exists, so its pending request is
            // restored here and picked up in onCreateOptionsMenu.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            waitForRestore = false;
        }

        Intent startIntent = getIntent();
        boolean fromNotification;

        if (startIntent != null)
        {
            // The auto-play index is read only on a fresh start, so recreating the activity does
            // not start the track again.
            if (savedInstanceState == null)
                autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        else
        {
            fromNotification = false;
        }

        // For example, a fresh start from the launcher sets it, while any restore or a launch from
        // the notification clears it.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable list is requested from it and a plain list is
        // built here and shown at once.
        if (!Audio622052_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    com.mivorio.dev731714.app805204.R.array.Audio622052_track_types,
                    com.mivorio.dev731714.app805204.R.array.Audio622052_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 0 when restoring the dialog or a fetch, otherwise 24 * 60 *
                // 60 * 1000 = 86,400,000 ms (one day).
                refreshPlaylist(trackInfoShowing || waitForRestore ? 0 : 24 * 60 * 60 * 1000L);
            }
            else
            {
                // The builder takes files, titles, descriptions and types from parallel resource
                // arrays, and copies the stored shuffle and repeat modes into the new playlist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.name = "Audio622052/playlist_77";
                expander = expander.fromResources(this,
                        com.mivorio.dev731714.app805204.R.array.Audio622052_track_files,
                        com.mivorio.dev731714.app805204.R.array.Audio622052_track_titles,
                        com.mivorio.dev731714.app805204.R.array.Audio622052_track_descriptions,
                        com.mivorio.dev731714.app805204.R.array.Audio622052_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The class name is the playlist id that isSamePlaylist checks use to tell this
                // list apart.
                expander.playlistId = getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        }
        else
        {
            // While the manager is busy, the expandable flag is recomputed only on a fresh start;
            // a restore keeps its saved value.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev731714.app805204.R.array.Audio622052_track_types,
                        com.mivorio.dev731714.app805204.R.array.Audio622052_track_files);
            }

            // An expansion in progress brings back the spinner, deferred through refreshInProgress
            // because the menu does not exist yet.
            if (Audio622052_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(com.mivorio.dev731714.app805204.R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyToolbarColors to take the colour from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // The scroll offset is read from the live dialog, as the field is only updated at save
        // time.
        if (trackInfoShowing && trackInfoDialog != null)
        {
            View v = trackInfoDialog.findViewById(com.mivorio.dev731714.app805204.R.id.scrollview);

            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout ll = (LinearLayout) findViewById(com.mivorio.dev731714.app805204.R.id.contentAdLayout);
        AdManager.loadContentAd(this, ll);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                // Ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // Notification sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // Alarm sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setSound(pendingSoundIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingSoundType = -1;
        pendingSoundIndex = -1;
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
            // Play does nothing until the service is bound.
            if (audioService != null)
            {
                // make sure the audio service has the current playlist
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                // With no playlist, play asks for track 0.
                int index = 0;

                if (playlist != null)
                {
                    index = playlist.getCurrentIndex();
                }

                intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);
                // Player type 0 is sent with every play intent built here.
                intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);

                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is on another playlist, only the local cursor moves and the rows
            // redraw to show the new current track.
            if (isServicePlaylistCurrent())
            {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // Playing this playlist?
            if (isServicePlaylistCurrent())
            {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, announcing the new state in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.mivorio.dev731714.app805204.R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.mivorio.dev731714.app805204.R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.mivorio.dev731714.app805204.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.mivorio.dev731714.app805204.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.mivorio.dev731714.app805204.R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Runs context actions with group ids 11 to 19 on the track at index. Cache actions call the
     * cache service directly when bound, otherwise they start it with an intent. Play and
     * download-and-play mark an analytics event.
     */
    private void handleGroupOrder(int order, int index)
    {
        Intent cacheIntent;
        boolean trackEvent = false;
        AudioItem item;

        switch (order)
        {
            case 11:
                // download and play
                if (playlist != null)
                {
                    item = playlist.getItem(index);

                    // Downloads apply only to downloadable items that are not live streams; other
                    // items fall through silently.
                    if (item != null
                            && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // A fresh request code from IdGenerator keeps this PendingIntent from
                        // matching an earlier one with the same intent.
                        int code = IdGenerator.next();
                        Playlist p = playlist;
                        String title = item.title;

                        // Once the download finishes, the cache service fires this play intent. It
                        // carries the index, playlist id, manager action prefix, title and a
                        // PendingIntent that loads the playlist file, so playback can start
                        // without this activity.
                        Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this,
                                AudioService.class);

                        intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);

                        if (p != null)
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", p.id);

                        intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio622052_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);

                        Intent loadIntent = Audio622052_PlaylistManager.createLoadIntent(this, "Audio622052_playlist.json");

                        intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, code, intent, 0);

                        // A null PendingIntent means the play request cannot be passed on, so the
                        // user sees an error instead.
                        if (autoplayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadAudio(item.url, false, true, autoplayIntent);
                            }
                            else
                            {
                                cacheIntent = new Intent(
                                        "com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                cacheIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                                cacheIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }

                            trackEvent = true;
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // download only
                if (playlist != null)
                {
                    item = playlist.getItem(index);

                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // When not bound, the DOWNLOAD intent carries AUTOPLAY false and no
                        // autoplay intent.
                        if (audioCacheService == null)
                        {
                            cacheIntent = new Intent(
                                    "com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                            cacheIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else
                        {
                            audioCacheService.download(item.url);
                        }
                    }
                }
                break;

            case 13:
                // cancel download
                if (playlist != null && audioCacheService != null)
                {
                    item = playlist.getItem(index);

                    if (item != null)
                        audioCacheService.cancelDownload(item.url);
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                trackEvent = true;
                break;

            case 16:
                // pause
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                break;

            case 17:
                // stop
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
                break;

            case 18:
                // rewind
                if (audioService != null && playlist != null)
                {
                    boolean invalidate = false;

                    // For the track now in the service, playback seeks to 0 and the stored
                    // progress resets. For any other track only the stored progress resets, and
                    // only if the cache is bound. Either way the rows redraw.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUrl(index), 0);

                        invalidate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getUrl(index), 0);

                        invalidate = true;
                    }

                    if (invalidate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // delete cached file
                if (playlist != null)
                {
                    item = playlist.getItem(index);

                    if (item != null)
                    {
                        if (audioCacheService == null)
                        {
                            cacheIntent = new Intent(
                                    "com.mivorio.dev731714.app805204.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            cacheIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                            startService(cacheIntent);
                        }
                        else
                        {
                            audioCacheService.deleteCached(item.url);
                        }
                    }
                }
                break;

            default:
                break;
        }

        // Only the play actions (11 when a download started, 14 and 15) reach this block.
        if (trackEvent)
        {
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // A negative index, such as a row with no position, is ignored.
        if (index < 0)
            return;

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            // An item that cannot be read still gets the sound and share entries, under a generic
            // header.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, com.mivorio.dev731714.app805204.R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(com.mivorio.dev731714.app805204.R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio, per hasPhoneService.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, position, Menu.NONE, com.mivorio.dev731714.app805204.R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, Menu.NONE, com.mivorio.dev731714.app805204.R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, Menu.NONE, com.mivorio.dev731714.app805204.R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, Menu.NONE, com.mivorio.dev731714.app805204.R.string.audio_context_menu_share);
        }
    }

    private boolean isNewUrl(String url)
    {
        return url != null && !url.equals(lastUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(com.mivorio.dev731714.app805204.R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(com.mivorio.dev731714.app805204.R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(com.mivorio.dev731714.app805204.R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshInProgress)
                startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();

            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS maps to the off entry.
                int checkedId = R.id.repeat_mode_off;

                switch (repeatMode)
                {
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

                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;

        // Handle item selection
        switch (id)
        {
            // Repeat choices need a playlist; without one they fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // The shuffle choices leave handled false, so super.onOptionsItemSelected is still
            // called after them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:

                // The scroll position is stored before expanding, so refreshList can scroll back
                // when the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:

                // Share text comes from the service's now-playing text plus the current URL when a
                // track is loaded. Otherwise it comes from the local current item. If both are
                // empty, it falls back to the activity title.
                String link;
                String text = "";

                if (audioService != null && audioService.hasTrack())
                {
                    link = audioService.getNowPlayingText();

                    // The placeholder no_track text is left out, so only real titles enter
                    // listening_to. For example, now-playing "Song" with URL "u" gives
                    // listening_to("Song") followed by " u".
                    if (link != null && link.length() > 0
                            && !link.equals(getString(com.mivorio.dev731714.app805204.R.string.no_track)))
                    {
                        text = getString(com.mivorio.dev731714.app805204.R.string.listening_to, link);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.hasUrl())
                    {
                        if (text.length() > 0)
                            text += " ";

                        text += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, ActivityIndex.getTitle(this, defaultIconRes));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;

            // connect to AudioService
            Intent intent = new Intent(
                    "com.mivorio.dev731714.app805204.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            // The START intent with player type 0 is used only for binding; BIND_AUTO_CREATE
            // creates the service if needed.
            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null)
        {
            // Service state, now-playing text, position, track change and error broadcasts all go
            // to one receiver.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (audioCacheServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // The service may still be connecting, in which case this shows the empty no-track state
        // until onServiceConnected refreshes it.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio622052_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopBlinking();

        // Dropping these views stops the progress loop, which checks seekBar, and forces fresh
        // lookups the next time the bar updates.
        titleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio622052_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                refreshPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColorMuted, int toolbarColor)
    {
        if (toolbarColorMuted != -1)
        {
            this.toolbarColor = toolbarColorMuted;

            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);

            if (ll != null)
                ll.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColors(toolbarColor);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The list scroll, player state and current track are stored whenever the screen leaves
        // the foreground.
        saveListPosition();

        configChanging = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        // The running info task is cancelled so it does not deliver results to a destroyed
        // activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change before the base class hands its state to the next instance.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.mivorio.dev731714.app805204.R.string.Audio622052_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Records the pending sound, then makes sure external storage may be written before calling
     * setSound. If permission is missing, it either explains first with a confirm dialog or asks
     * at once, and onRequestPermissionsResult finishes the job. If permission is already held, the
     * sound is set now and the pending state cleared.
     */
    private void setSoundWithPermission(int soundType, int index)
    {
        pendingSoundType = soundType;
        pendingSoundIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingSoundIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingSoundType doubles as the request code, so
                                // onRequestPermissionsResult can map it back to a ringtone type.
                                ActivityCompat.requestPermissions(Audio622052.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;

                            default:
                                pendingSoundType = -1;
                                pendingSoundIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, ok, cancel);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else
        {
            // The type maps 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any
            // other value sets nothing but still clears the pending state.
            switch (soundType)
            {
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingSoundType = -1;
            pendingSoundIndex = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingSoundType != -1
                        && pendingSoundIndex != -1)
                {
                    setSoundWithPermission(pendingSoundType, pendingSoundIndex);
                }
            }
            else
            {
                pendingSoundType = -1;
                pendingSoundIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        }
        else
        {
            // remember to start it once the menu item exists
            refreshInProgress = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        refreshInProgress = false;
    }

    private void expandPlaylist()
    {
        Intent i = new Intent("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio622052_PlaylistManager.class);
        // The expander only carries name, modes and id; it is handed to the manager as its current
        // playlist before the service starts.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio622052/playlist_77";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();

        Audio622052_PlaylistManager.setCurrentPlaylist(expander.build());

        i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev731714.app805204.R.array.Audio622052_track_files);
        i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev731714.app805204.R.array.Audio622052_track_titles);
        i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev731714.app805204.R.array.Audio622052_track_descriptions);
        i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev731714.app805204.R.array.Audio622052_track_types);
        i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
                "Audio622052_playlist.json");
        i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(i);
        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        Intent i = new Intent("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.action.SAVE", null,
                this, Audio622052_PlaylistManager.class);

        i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622052_playlist.json");
        Audio622052_PlaylistManager.setCurrentPlaylist(playlist);

        startService(i);
    }

    private void refreshPlaylist(long maxLoadAge)
    {
        Intent i = new Intent("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.action.LOAD", null,
                this, Audio622052_PlaylistManager.class);

        i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622052_playlist.json");
        i.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadAge);
        startService(i);
    }

    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = readRepeatMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = readShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private Playlist.RepeatMode readRepeatMode()
    {
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
            String val = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());

            return Playlist.RepeatMode.valueOf(val);
        }

        return null;
    }

    private Playlist.ShuffleMode readShuffleMode()
    {
        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
            String val = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

            return Playlist.ShuffleMode.valueOf(val);
        }

        return null;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // The service's list is reshuffled only if there is no local list or its order differs
            // from the local one, so a shared instance is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before any later
                // read in this method's caller.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (iv != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);

        SharedPreferences prefs = getAudioPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null)
        {
            switch (mode)
            {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter on the next line replaces this one, so activeColor is the
                    // tint in effect.
                    iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (defaultToast == null)
            {
                defaultToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (defaultToast != null)
            {
                defaultToast.setText(text);
                defaultToast.show();
            }
        }
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener ok,
            DialogInterface.OnCancelListener cancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, ok)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    private void setSound(int index, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(
                    this,
                    getString(com.mivorio.dev731714.app805204.R.string.unable_to_set_no_external_storage,
                            getSoundTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
        else if (playlist != null)
        {
            // An out-of-range index gives a null item and the could-not-get-selected-item toast.
            AudioItem item = playlist.isValidIndex(index)
                    ? playlist.getItem(index)
                    : null;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(com.mivorio.dev731714.app805204.R.string.unable_to_set_live_stream, getSoundTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                }
                else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this,
                            com.mivorio.dev731714.app805204.R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        com.mivorio.dev731714.app805204.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean isServicePlaylistCurrent()
    {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this);
    }

    private boolean hasPhoneService()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getSoundTypeLabel(int type)
    {
        int resId;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) // Track info
        {
            // Preparing dialog 2 without the flag or inflated view leaves it unfilled.
            if (!trackInfoShowing || trackInfoDialog == null)
            {
                return;
            }

            TextView view;
            View divider;

            view = (TextView) trackInfoDialog.findViewById(com.mivorio.dev731714.app805204.R.id.title_text);

            if (view != null)
            {
                // An empty or missing title falls back to the track_has_no_title string.
                view.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(com.mivorio.dev731714.app805204.R.string.track_has_no_title));
            }

            View headerView = trackInfoDialog.findViewById(com.mivorio.dev731714.app805204.R.id.artist_heading);
            divider = trackInfoDialog.findViewById(com.mivorio.dev731714.app805204.R.id.artist_line);
            view = (TextView) trackInfoDialog.findViewById(com.mivorio.dev731714.app805204.R.id.artist_text);

            // Each optional field shows its heading, divider and text together when non-empty, and
            // hides all three otherwise, so no empty section is left.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);

                if (divider != null)
                    divider.setVisibility(View.VISIBLE);

                if (view != null)
                {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);

                if (divider != null)
                    divider.setVisibility(View.GONE);

                if (view != null)
                    view.setVisibility(View.GONE);
            }

            headerView = trackInfoDialog.findViewById(com.mivorio.dev731714.app805204.R.id.album_heading);
            divider = trackInfoDialog.findViewById(com.mivorio.dev731714.app805204.R.id.album_line);
            view = (TextView) trackInfoDialog.findViewById(com.mivorio.dev731714.app805204.R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);

                if (divider != null)
                    divider.setVisibility(View.VISIBLE);

                if (view != null)
                {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);

                if (divider != null)
                    divider.setVisibility(View.GONE);

                if (view != null)
                    view.setVisibility(View.GONE);
            }

            headerView = trackInfoDialog.findViewById(com.mivorio.dev731714.app805204.R.id.year_heading);
            divider = trackInfoDialog.findViewById(com.mivorio.dev731714.app805204.R.id.year_line);
            view = (TextView) trackInfoDialog.findViewById(com.mivorio.dev731714.app805204.R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);

                if (divider != null)
                    divider.setVisibility(View.VISIBLE);

                if (view != null)
                {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);

                if (divider != null)
                    divider.setVisibility(View.GONE);

                if (view != null)
                    view.setVisibility(View.GONE);
            }

            headerView = trackInfoDialog.findViewById(com.mivorio.dev731714.app805204.R.id.shoutcast_heading);
            divider = trackInfoDialog.findViewById(com.mivorio.dev731714.app805204.R.id.shoutcast_line);
            view = (TextView) trackInfoDialog.findViewById(com.mivorio.dev731714.app805204.R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);

                if (divider != null)
                    divider.setVisibility(View.VISIBLE);

                if (view != null)
                {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);

                if (divider != null)
                    divider.setVisibility(View.GONE);

                if (view != null)
                    view.setVisibility(View.GONE);
            }

            headerView = trackInfoDialog.findViewById(com.mivorio.dev731714.app805204.R.id.description_heading);
            divider = trackInfoDialog.findViewById(com.mivorio.dev731714.app805204.R.id.description_line);
            view = (TextView) trackInfoDialog.findViewById(com.mivorio.dev731714.app805204.R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (headerView != null)
                    headerView.setVisibility(View.VISIBLE);

                if (divider != null)
                    divider.setVisibility(View.VISIBLE);

                if (view != null)
                {
                    view.setText(trackInfoDescription);
                    view.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            (ScrollView) trackInfoDialog.findViewById(com.mivorio.dev731714.app805204.R.id.scrollview);

                    if (scrollView != null)
                    {
                        // The scroll is restored in a posted runnable, since scrolling before
                        // layout would be lost.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (headerView != null)
                    headerView.setVisibility(View.GONE);

                if (divider != null)
                    divider.setVisibility(View.GONE);

                if (view != null)
                    view.setVisibility(View.GONE);
            }
        }
        else if (id == 3)
        {
            AudioItem item = pendingItem;

            // No pending item means nothing to fetch, so a follow-up is posted and the method
            // returns.
            if (item == null)
            {
                if (handler != null)
                {
                    handler.post(new Audio622052Closure19(this));
                }

                return;
            }

            if (item.type.isLiveStream()) // a stream of some sort
            {
                // A live stream's metadata is fetched only for a URL other than lastUrl; for the
                // same URL, the dialog opens at once with empty metadata.
                if (isNewUrl(item.url))
                {
                    pendingItem = item;
                    Audio622052Closure16 callback = new Audio622052Closure16(this, item);
                    MetadataFetchTask task = new MetadataFetchTask(callback);
                    infoTask = task;
                    task.execute(new String[]{item.url});
                }
                else
                {
                    showTrackInfo(item, TrackMetadata.empty());
                }

                return;
            }

            pendingItem = item;
            Audio622052Closure17 callback = new Audio622052Closure17(this, item);

            if (item.isAsset()) // file in APK assets folder
            {
                AssetInfoTask task = new AssetInfoTask(callback);
                infoTask = task;

                try
                {
                    String url = item.url;
                    String folder = playlist != null ? playlist.folder : null;
                    // For example, folder "audio" and url "a.mp3" give the asset path
                    // "audio/a.mp3"; a null or empty folder uses the url alone.
                    String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    infoTask = null;
                    pendingItem = null;

                    if (handler != null)
                    {
                        handler.post(new Audio622052Closure18(this, item));
                    }
                }

                return;
            }

            StreamInfoTask task = new StreamInfoTask(callback);
            infoTask = task;
            task.execute(new String[]{item.url});
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        infoTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards dialog 3, so the next showDialog(3) builds and
                    // prepares it again and starts a new fetch.
                    removeDialog(3);

                    applyTrackInfo(item, metadata);

                    trackInfoScrollY = 0;
                    trackInfoShowing = true;

                    // Show track info dialog
                    showDialog(2);

                    isNewUrl(item.url);
                }
            });
        }
    }

    private void applyTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;

        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String lineEnd = System.getProperty("line.separator");

            // For example, item "Radio" with song "Tune" gives "Radio", two line separators, then
            // "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineEnd + lineEnd + metadata.getSongTitle()
                    : item.title;

            StringBuilder builder = new StringBuilder();
            // A status of 0 is shown as offline and any other value as online.
            builder.append(getString(metadata.status != 0
                    ? com.mivorio.dev731714.app805204.R.string.metadata_status_online
                    : com.mivorio.dev731714.app805204.R.string.metadata_status_offline));
            builder.append(lineEnd);
            builder.append(getString(com.mivorio.dev731714.app805204.R.string.metadata_current_listeners,
                    metadata.currentListeners,
                    metadata.uniqueListeners));
            builder.append(lineEnd);
            builder.append(getString(com.mivorio.dev731714.app805204.R.string.metadata_peak_listeners, metadata.peakListeners));
            builder.append(lineEnd);
            builder.append(getString(com.mivorio.dev731714.app805204.R.string.metadata_max_listeners, metadata.maxListeners));
            builder.append(lineEnd);
            builder.append(getString(com.mivorio.dev731714.app805204.R.string.metadata_bitrate, metadata.bitrate));
            shoutcast = builder.toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always emptied, so dialog 2 hides those rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case 2:
                trackInfoDialog = LayoutInflater.from(this).inflate(
                        com.mivorio.dev731714.app805204.R.layout.audio_track_info,
                        null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev731714.app805204.R.string.track_info_dialog_title)
                        .setView(trackInfoDialog)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(com.mivorio.dev731714.app805204.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling does nothing once the task has finished and infoTask is null.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                text = item.title;

                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";

                    if (hasArtist)
                    {
                        text += artist;

                        if (hasAlbum)
                            text += ", " + album;

                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        text += album;

                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }

                    text += ")";
                }

                if (item.hasUrl())
                {
                    if (text.length() > 0)
                        text += " ";

                    text = text + item.url;
                }
            }
            else
            {
                String url = item.url;

                if (url != null && url.length() > 0)
                {
                    text = item.url;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            case 6:
            {
                if (playlist != null)
                {
                    AudioItem pItem = playlist.getItem(index);

                    if (pItem != null)
                    {
                        // Only the item is recorded here; onPrepareDialog for dialog 3 starts the
                        // fetch.
                        pendingItem = pItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                handleGroupOrder(item.getGroupId(), index);
                break;

            case 1:
            {
                if (ringtoneEnabled)
                {
                    // With write-settings allowed, the request goes straight to the storage check;
                    // otherwise the user is first sent to grant write-settings access.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
            }
            break;

            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
            }
            break;

            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
            }
            break;

            case 4:
            {
                if (shareEnabled)
                {
                    // The share text is built the same way as in the options menu share; a missing
                    // item or playlist gives an error toast and no share.
                    Intent sharingIntent = null;

                    if (playlist != null)
                    {
                        String text;

                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            text = buildNowPlayingText(audioItem);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ActivityIndex.getTitle(this, defaultIconRes));

                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sharingIntent != null)
                        startActivity(sharingIntent);
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingSoundType = type;
        pendingSoundIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));

                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingSoundIndex = -1;
                    }
                }
        );
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isServicePlaylistCurrent())
                return;

            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlayerState name; valueOf throws on any other string.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    // Preparing shows the new title and pause button and resets the time to 0.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Stopping blanks the title only if it is not already the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, which show per-track state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. Non-empty text from a stopped
                // service is blanked when a title other than no_track is already shown.
                if (text != null && text.length() != 0)
                {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(com.mivorio.dev731714.app805204.R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(com.mivorio.dev731714.app805204.R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");

                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean updateService = true;

                // The check uses the playlist from before replacement: the service is updated only
                // if bound and holding no playlist or one that isSamePlaylist accepts.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }

                // The modes are read before the playlist is replaced, so the new list inherits the
                // user's settings, not those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio622052_PlaylistManager.getCurrentPlaylist();

                if (p != null)
                {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    // A freshly loaded list is saved back through the manager.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isServicePlaylistCurrent()
                            && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to building the list by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio622052_PlaylistManager.getCurrentPlaylist();

                if (p != null)
                {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshList();

                    updateModeIndicators();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev731714.app805204.Audio622052.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");

                if (statusStr != null)
                {
                    // The status extra must be a PlaylistStatus name; only ERROR_EXPANDING acts,
                    // by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private void mergeServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // carry the current track over into the loaded playlist
                    int i = servicePlaylist.getCurrentIndex();

                    if (i == -1 || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            i = newPlaylist.indexOf(current);

                            if (i == -1)
                                i = newPlaylist.indexOfUrl(current.url);
                        }
                        else
                        {
                            i = -1;
                        }
                    }

                    // For example, if the service's index 3 no longer holds its current item and
                    // the lookup finds that item at 5, the new list's current index becomes 5; a
                    // miss (-1) leaves it unchanged.
                    if (newPlaylist.isValidIndex(i))
                    {
                        newPlaylist.setCurrentIndex(i);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void applyToolbarColors(int toolbarPrimaryColor)
    {
        if (toolbarPrimaryColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // Without a toolbar_theme attribute, activeColor keeps its previous value, initially
            // 0xdfffffff.
            if (themeId != 0)
            {
                toolbarPrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
                activeColor = toolbarPrimaryColor;
            }
        }
        else
        {
            activeColor = toolbarPrimaryColor;
        }

        // Inactive starts equal to active and changes only when the theme supplies a secondary
        // colour.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null)
        {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null)
        {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null)
        {
            title.setTextColor(activeColor);
        }

        title = (TextView) findViewById(R.id.time_current);

        if (title != null)
        {
            title.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null)
        {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null)
        {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
        {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null)
        {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        title = (TextView) findViewById(R.id.time_total);

        if (title != null)
        {
            title.setTextColor(activeColor);
        }
    }

    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleText == null)
            titleText = (TextView) findViewById(com.mivorio.dev731714.app805204.R.id.track_title);

        if (titleText != null)
            titleText.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(com.mivorio.dev731714.app805204.R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    private boolean isCachedFileAvailable(String path)
    {
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null
                ? (AudioItem) adapter.getItem(index)
                : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());

            intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached title view makes the next title update look the view up again.
            titleText = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, com.mivorio.dev731714.app805204.R.layout.audio_list_row_audio622052));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // A playlist that arrives after the cache service connected is synced here.
        if (audioCacheService != null)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio622052.this;
            cacheSyncTask.execute();
        }

        if (playlist != null && audioService != null)
        {
            boolean matches;

            if (autoPlayTrack >= 0)
            {
                matches = playlist.isSamePlaylist(audioService.getPlaylist());

                // Same rule as on connection: play when preparing, or when paused on a different
                // playlist.
                if (audioService.isPreparing()
                        || audioService.isPaused()
                        && !matches)
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                matches = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isPreparing()
                        || audioService.isPaused()
                        && !matches)
                {
                    playTrack(0);
                }
            }
            else
            {
                // With nothing to auto-play, the method returns before clearing autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(com.mivorio.dev731714.app805204.R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingHere = isPlaying && isServicePlaylistCurrent();

        if (playBtn == null)
            playBtn = (ImageButton) findViewById(R.id.play);

        if (playBtn != null)
        {
            if (isPlayingHere)
                playBtn.setVisibility(View.GONE);
            else
                playBtn.setVisibility(View.VISIBLE);
        }

        if (pauseBtn == null)
            pauseBtn = (ImageButton) findViewById(R.id.pause);

        if (pauseBtn != null)
        {
            if (isPlayingHere)
            {
                pauseBtn.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseBtn.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    private void stopBlinking()
    {
        if (blinker != null && this.currentTimeText != null)
        {
            blinker.stop();

            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null || !isServicePlaylistCurrent())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.mivorio.dev731714.app805204.R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only if no title view is cached
                    // yet or the current text is empty or the no_track placeholder.
                    if (titleText == null
                            || statusText == null
                            || statusText.equals(getString(com.mivorio.dev731714.app805204.R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String totalText;
                    String current;

                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        current = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);

                        current = "0:00";
                    }

                    setCurrentTimeText(current);

                    int duration = audioService.getDuration();

                    // A duration of -1 shows "0:00".
                    totalText = duration != -1
                            ? TimeFormatter.format(duration)
                            : "0:00";

                    setTotalTimeText(totalText);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags move playback, and only while the service holds this
                        // playlist; the time label follows the drag in both cases.
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlaylistCurrent())
                                audioService.seekTo(progress);

                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Off the UI thread, reconciles the cache service's records with files on disk and with what
     * the service is playing. It reports whether any record changed, so onPostExecute can redraw
     * the list. It reads the activity's fields through the activity reference set by its creator.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio622052 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                // Despite their names, these hold whether caching is enabled and whether automatic
                // download is enabled.
                boolean wifiEnabled = CacheSettings.isCacheEnabled();
                boolean networkConnected = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null)
                {
                    boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    // A different playlist gives AudioItem.empty(), and isServiceItem is acted on
                    // only together with matches.
                    AudioItem serviceItem = matches
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.url;
                            boolean isServiceItem = item.matches(serviceItem);

                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(uri);

                                // A cached flag survives only while caching is enabled and the
                                // file exists. A DOWNLOADED record without the flag is flagged
                                // when its file is present and reset to NONE otherwise.
                                if (cachedItem.cached)
                                {
                                    if (!(wifiEnabled && activity.isCachedFileAvailable(cachedItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (wifiEnabled && activity.isCachedFileAvailable(cachedItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cachedItem.state;

                                // Queued items are downloaded only with automatic download on, and
                                // only if downloadable and not live streams.
                                if (networkConnected && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.download(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!matches || !isServiceItem))
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; any other service state leaves it
                            // unchanged.
                            if (matches && isServiceItem)
                            {
                                CacheItem.CacheState newState;

                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!audioService.isPaused())
                                        continue;

                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no bound player, only the cached flag and downloaded state are
                    // reconciled, with the same rules as above.
                    int count = playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.url;

                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cachedItem = activity.audioCacheService.getCacheItem(uri);

                                if (cachedItem.cached)
                                {
                                    if (wifiEnabled && activity.isCachedFileAvailable(cachedItem.fileName))
                                        continue;

                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else
                                {
                                    if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (wifiEnabled && activity.isCachedFileAvailable(cachedItem.fileName))
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                // Reached only after a flag or state was written; records that are
                                // already consistent continue earlier.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            // A cancelled run or one with no changes leaves the list as it is.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
