/*
 * Runs a music player screen: a RecyclerView shows the playlist, a bound AudioService plays it and
 * a bound AudioCacheService tracks downloaded copies. The playlist is either built from resource
 * arrays or loaded, expanded and saved by Audio621916_PlaylistManager. The manager's local
 * broadcasts reach PlaylistManagerReceiver, while AudioServiceReceiver mirrors player state into
 * the control bar. Bindings and receivers are set up in onStart and released in onStop, so the
 * service fields can be null at any time. Context menu actions set sounds through a write-settings
 * then storage permission chain, share tracks, show fetched track info, or manage cache downloads.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio621916 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled;
    /**
     * One helper shared by every instance; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Toolbar swatch colour painted behind the music controls; it is only assigned when
     * onToolbarSwatchReady receives a value other than -1.
     */
    private int musicControlsColor;
    /**
     * Text last put in the track title view. It is saved and restored across recreation, and
     * comparing it with the no_track string tells other methods whether a real title is showing.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * True between cacheConnection connecting and onStop unbinding; onStart binds the cache
     * service again only while it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background reconciliation of cache state with the playlist. It is started when the cache
     * service connects and whenever updateList runs with that service present, and it is cancelled
     * in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog, saved across recreation and reapplied after
     * the dialog content is laid out.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. They are filled by setStreamTrackInfo or the metadata
     * callbacks and saved in onSaveInstanceState, and each non-empty one makes its section visible
     * in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up; null when no fetch
     * is pending. It is saved under GettingTrackInfo, and onCreate treats its presence like an
     * open info dialog.
     */
    AudioItem pendingContextItem;
    /**
     * Running metadata fetch; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask metadataTask;
    /**
     * URL compared by isNewHtml: a live stream whose URL equals it skips the network fetch and
     * shows its info with empty metadata.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a list that Audio621916_PlaylistManager must load or
     * expand; it enables the refresh action, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Auto-play from the first track once playlist and service are both ready. It is true only on
     * a fresh launch that did not come from the notification, and it is cleared after the first
     * attempt.
     */
    private boolean autoPlayOnStart;
    /**
     * Set while the activity hands over state for a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainingState;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Deferred spinner request: set when startRefreshSpinning runs before the refresh menu item
     * exists, and applied by onCreateOptionsMenu once it does.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; only expandable playlists need it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is open. Its OK button or a cancel clears it, and it
     * is saved so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to ActivityIndex.getTitle for the share text when no track text is available; the
     * constructor sets it to -1.
     */
    int listeningToFallbackResId;
    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and track index of a set-as-sound
     * request that is waiting for a permission; -1 in both means nothing is pending. The kind
     * doubles as the runtime permission request code.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionItem;
    private PlayerType playerType;
    /**
     * A single reused toast, so repeated mode changes replace the shown message instead of queuing
     * new toasts.
     */
    private Toast toast;
    /**
     * Tint of the play, pause and skip buttons and the time labels; indicatorColor tints the
     * shuffle and repeat icons when their mode is off.
     */
    private int controlColor;
    private int indicatorColor;
    /**
     * serviceBound becomes true in onServiceConnected; bindingService marks a bind already
     * requested, so onStart does not issue a second one before the connection arrives.
     */
    private boolean serviceBound;
    private boolean bindingService;
    /**
     * Feature switches for the context menu entries and the share menu item; the constructor sets
     * all of them to true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Phase of the pause blink: the blink runnable shows the current time when true, hides it when
     * false, then flips the value.
     */
    private boolean blinkVisible;
    private final Handler handler;
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, to be played once everything is
     * ready; -1 means none, and it is reset after one attempt.
     */
    private int autoPlayTrack;
    private BlinkTimer blinkTimer;
    /**
     * Self-rescheduling position poll, posted on the seek bar every 1000 ms while the service is
     * playing.
     */
    private Runnable progressUpdater;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;

    // Accessors used by the separately compiled callback classes.
    static int clearAutoPlayTrack(Audio621916 audio) {
        // Each of these field helpers assigns the field and returns the value it wrote, so a
        // caller can clear state inside an expression.
        audio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoPlayFlag(Audio621916 audio) {
        audio.autoPlayOnStart = false;
        return false;
    }

    static PlaylistLoader clearCacheListener(Audio621916 audio) {
        audio.cacheBinding = null;
        return null;
    }

    static void fillStreamTrackInfo(Audio621916 audio, AudioItem item, TrackMetadata metadata) {
        audio.setStreamTrackInfo(item, metadata);
    }

    static boolean access$2800() {
        return true;
    }

    static boolean cachedFileExistsFor(Audio621916 audio, String fileName) {
        return audio.isCachedFilePresent(fileName);
    }

    static String formatPosition(int position) {
        return TimeFormatter.format(position);
    }

    static void showStreamMetadata(Audio621916 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    static void handOverPlaylist(Audio621916 audio, Playlist playlist) {
        audio.syncServicePlaylist(playlist);
    }

    static boolean access$3600() {
        return false;
    }

    static boolean access$4000() {
        return true;
    }

    static boolean isServiceAutoPlayEnabled() {
        return false;
    }

    static int clearPendingRequestCode(Audio621916 audio) {
        audio.pendingPermissionRequest = -1;
        return -1;
    }

    static int clearPendingTrackIndex(Audio621916 audio) {
        audio.pendingPermissionItem = -1;
        return -1;
    }

    static int resetTrackInfoScroll(Audio621916 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Audio621916 audio) {
        audio.pendingContextItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio621916 audio) {
        audio.metadataTask = null;
        return null;
    }

    static void resetSeekBarAndTime(Audio621916 audio) {
        audio.resetSeekBar();
    }

    static void startPauseBlink(Audio621916 audio) {
        audio.startBlink();
    }

    static void refreshModeIndicators(Audio621916 audio) {
        audio.updateModeIcons();
    }

    /**
     * Fills the track info fields for a live stream. With real metadata the title becomes the item
     * title, two line separators, then the current song, e.g. "Radio" and song "Tune" give
     * "Radio", blank line, "Tune". The stream section then lists status, listeners, peak, maximum
     * and bitrate; without metadata only the item title and description are kept. Artist, album
     * and year are always blanked, which hides those sections in onPrepareDialog.
     */
    private void setStreamTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String html;
        // The != test against TrackMetadata.empty() is an identity comparison, so only the object
        // that method returns counts as no metadata; onPrepareDialog passes that object when it
        // skips the fetch.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + crlf + crlf + metadata.getSongTitle() : audioItem.title;
            // A non-zero status is reported as online, zero as offline.
            html = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + crlf
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + crlf
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + crlf
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            html = "";
        }
        trackInfoShoutcast = html;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from the metadata callbacks. The work is posted to the handler created with the
     * activity, so the dialogs are swapped on that thread: the progress dialog is removed before
     * the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // Clearing these first marks the fetch as finished, so a later onSaveInstanceState no
        // longer records a pending item.
        metadataTask = null;
        pendingContextItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    setStreamTrackInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * A cache entry counts as present only with the cache service connected, a non-empty file
     * name, and an existing file at the path the service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service holds
     * the very list this screen had, the new list goes over unchanged. If the service holds an
     * unrelated list, nothing is handed over. Otherwise the current track is carried into the new
     * list, the service's player state is copied onto it, and it is set on the service. With no
     * service or a null list nothing happens.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service list equal to this screen's current one needs no index carried over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // The service is on some other playlist: it is left untouched, and setPlaylist
                    // below is skipped.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when it points at the item the
                    // service reports as current; otherwise that item is looked up in the new
                    // list, first as an item and then by URL.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(item.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A failed lookup leaves -1, which fails this check, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied onto the list so saveListPosition records it with the
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Resetting startIndex keeps the service from seeking the newly set list to an old
            // offset.
            audioService.startIndex = 0;
        }
    }

    /**
     * Zeroes the seek bar and the elapsed time label; the seek bar is looked up again when onStop
     * has dropped the cached reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts the pause blink on the current time label; stopBlink ends it and leaves the label
     * visible.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Repaints both mode icons from the modes getShuffleMode and getRepeatMode resolve, normally
     * the saved preferences.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621916_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int tintColor) {
        // -1 means no swatch: the control bar background stays as it was, but the tint is still
        // applied.
        if (toolbarSwatchColor != -1) {
            this.musicControlsColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.musicControlsColor);
            }
        }
        applyColors(tintColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only while a fetch is pending; onCreate treats its presence like an open info
        // dialog.
        if (pendingContextItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingContextItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so a fresh value is saved only
        // while the dialog is showing; otherwise the key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Builds the control bar, restores saved screen state, then obtains the playlist: an
     * expandable one is requested from Audio621916_PlaylistManager and arrives later through
     * PlaylistManagerReceiver, a fixed one is built from resource arrays at once. Services are
     * bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621916_activity_title);
        // The stub is inflated with id NO_ID. The inflated view therefore keeps the id
        // declared in the music_controls layout, which the findViewById calls below depend on.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Every control routes its clicks to onClick, which tells them apart by view id.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the list skip re-measuring itself when the adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo = false;
        // State from a previous instance of this screen; restoringTrackInfo becomes true when the
        // info dialog was open or a fetch was pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingContextItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingContextItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // The auto-play track is read only on a fresh start, so recreation after a rotation
            // does not start playback again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Opening from the notification never auto-plays, and neither does a recreated activity.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // If the manager is already loading or expanding, this instance waits for its broadcast
        // instead of starting another request.
        if (!Audio621916_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621916_track_types, R.array.Audio621916_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // While the info dialog is being restored the load is asked with a maximum age of
                // 0 instead of 86400000 ms (24 hours).
                if (showingTrackInfo || restoringTrackInfo) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(86400000);
                }
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // saved shuffle and repeat modes, and this class's name is used as its id.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio621916/playlist_42";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio621916_track_files, R.array.Audio621916_track_titles, R.array.Audio621916_track_descriptions, R.array.Audio621916_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.playlistId = getClass().getName();
                playlist = trackBuilder.build();
                updateList();
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation they came from the saved
            // state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621916_track_types, R.array.Audio621916_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner for an expansion already running; since the menu usually does not
            // exist yet, startRefreshSpinning defers it.
            if (Audio621916_PlaylistManager.isExpanding(this)) {
                startRefreshSpinning();
            }
        }
        // The hardware volume keys change music volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyColors to derive the colours from the toolbar theme.
        applyColors(-1);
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
        // Marks a configuration change in progress; onPause clears it again.
        retainingState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Also records the text in statusText, which is saved across recreation and compared against
     * no_track elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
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

    /**
     * The argument means "is playing". Pause is shown only when playing and this screen's playlist
     * is the one in the service; otherwise play is shown. E.g. true while the service plays
     * another list still shows play.
     */
    private void setPlayPauseVisible(boolean forPlay) {
        forPlay = forPlay && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (forPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (forPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service is connected and holds the same playlist as this screen; most
     * controls act on the service only then.
     */
    private boolean isPlaylistActive() {
        return (audioService == null || playlist == null) ? false : playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Makes the time label visible again after stopping, since the blink may have hidden it. Does
     * nothing before the label has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Syncs the control bar with the service. With no service or another playlist in it,
     * everything resets to zero and no_track; otherwise duration, position and title are copied
     * from the service and polling starts if it is playing.
     */
    private void refreshPlayback() {
        // Always looked up again, since onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlaylistActive()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                String title;
                seekBar.setMax(audioService.getDuration());
                // The service's now-playing text replaces the title only when no title view is
                // cached or the label shows no_track; playTrack clears titleView to force this.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int pos = audioService.getPosition();
                // -1 from getPosition or getDuration means unknown and is shown as 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    title = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    title = "0:00";
                }
                setCurrentTimeText(title);
                pos = audioService.getDuration();
                if (pos != -1) {
                    title = TimeFormatter.format(pos);
                } else {
                    title = "0:00";
                }
                setTotalTime(title);
                if (audioService.isPlaying()) {
                    // Starts the one-second position poll; progressUpdater keeps reposting itself
                    // while the service plays.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. The time label always follows the drag, but the service
                    // seeks only when it holds this playlist.
                    if (fromUser && audioService != null) {
                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            setPlayPauseVisible(audioService.isPlaying());
        }
    }

    /**
     * Binds both services and registers the four local receivers; onStop undoes each step, and the
     * flags and null checks keep a repeated start from binding or registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!(serviceBound || bindingService)) {
            // Marked before binding, so another onStart before the connection arrives does not
            // bind again.
            bindingService = true;
            Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621916.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls at once from whatever is known; the connection callback refreshes
        // them again when the service arrives.
        refreshPlayback();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback index are written to preferences on every pause.
        saveListPosition();
        retainingState = false;
    }

    @Override
    public void onDestroy() {
        // Stops any metadata fetch and forgets the pending item before the activity goes away.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingContextItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, a manager status of EXPANDED triggers a new expansion, and
        // SAVED triggers a load with the 86400000 ms maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio621916_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Audio621916_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Clearing bindingService along with serviceBound lets the next onStart bind again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindingService = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        stopBlink();
        // The cached views are dropped, so the next refresh looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshSpinning();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The playlist reaches the manager through its static setter; the intent carries only the file
     * name.
     */
    private void savePlaylist() {
        Intent manageIntent = new Intent("com.mivorio.dev731714.app805204.Audio621916.PlaylistManager.action.SAVE", null, this, Audio621916_PlaylistManager.class);
        manageIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621916_playlist.json");
        Audio621916_PlaylistManager.setPlaylist(playlist);
        startService(manageIntent);
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the outcome is handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("com.mivorio.dev731714.app805204.Audio621916.PlaylistManager.action.LOAD", null, this, Audio621916_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621916_playlist.json");

        playlistIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(playlistIntent);
    }

    private boolean canWriteSettings() {
        // Before API 23 writing system settings needed no runtime grant, so the check passes
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing manager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device without a voice radio; ringtone entries are hidden and
        // refused there.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Scrolls back to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        int position = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row (-1 when none is fully visible, stored as 0) and, when a
     * playlist exists, its player state name and current index. commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Holds the shuffle and repeat modes read by the getSaved methods and written by the set
     * methods.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name. A
     * missing key yields OFF, so null comes back only if no preferences object was obtained.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * The fallback to the playlist, then the service, then OFF applies only when nothing could be
     * read from preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same resolution order as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Plays the given row: marks it current, hands the whole playlist to the service and sends the
     * play action with the index. Nothing is sent if the adapter has no item at that index or the
     * service is not connected.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forgetting the title view makes refreshPlayback take the service's now-playing text.
            titleView = null;
            // When the service is not bound yet, the play intent itself is used to bind it, and
            // the connection callback refreshes the controls.
            if (!serviceBound) {
                bindingService = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayback();
            }
        }
    }

    /**
     * Shows the current playlist, restores the scroll position, starts a cache sync and carries
     * out any pending auto-play.
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621916));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            // A playlist that arrives after the cache service connected is synced here.
            if (audioCacheService != null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio621916.this;
                cacheSyncTask.execute();
            }
            if (!(playlist == null || audioService == null)) {
                // An explicit auto-play track wins over autoPlayOnStart. Playback starts only when
                // the service is stopped, or paused on a different playlist, so a running track is
                // not interrupted. E.g. service paused on this same list: nothing plays, yet the
                // flags are still cleared.
                if (autoPlayTrack >= 0) {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!autoPlayOnStart) {
                    return;
                } else {
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistActive)) {
                        playTrack(0);
                    }
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL counts as not new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Second step of setting a sound, after write-settings access is present. Without storage
     * permission it asks the user, with an explanation dialog when Android advises one, and
     * returns; the answer arrives in onRequestPermissionsResult with the kind as request code.
     * With the permission it maps kind 1, 2 or 3 to the RingtoneManager type and clears the
     * pending request.
     */
    private void setMediaWithStorage(int ringtoneType, int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionItem = trackIndex;
        // A result other than PERMISSION_GRANTED means storage access is missing. The pending
        // fields stay set so onRequestPermissionsResult knows which item to apply.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored kind is the request code, so
                                // onRequestPermissionsResult can map it back.
                                ActivityCompat.requestPermissions(Audio621916.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
            return;
        }
        switch (ringtoneType) {
            case 1:
                startSetMedia(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetMedia(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetMedia(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * First step when the app may not write system settings: records the request and, on OK, opens
     * the system screen for this package with request code 50, handled in onActivityResult.
     * Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingPermissionRequest = ringtoneType;
        pendingPermissionItem = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * One listener serves both buttons; it tells them apart by the which value, BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Request codes 1 to 3 are the kinds passed by setMediaWithStorage, and the track comes from
     * pendingPermissionItem. An empty grantResults array counts as denied. The pending request is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetMedia(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetMedia(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetMedia(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: retry with the stored request if access is now
        // present, otherwise give up and clear it.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingPermissionRequest == -1 || pendingPermissionItem == -1)) {
                    setMediaWithStorage(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isStorageMounted() {
        // Only the plain mounted state passes; read-only media does not.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Final checks before handing a track to SetRingtoneService: external storage mounted, a
     * playlist, a valid index, not a live stream, and for ringtones a telephony-capable device.
     * Each failure ends with a toast naming the problem.
     */
    private void startSetMedia(int itemPosition, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getMediaTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getMediaTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value
     * throws.
     */
    private String getMediaTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Starts a full expansion: a playlist built with the current name, modes and id goes to the
     * manager through its static setter, and the intent names the four resource arrays and the
     * file to save to afterwards. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        Intent manageIntent = new Intent("com.mivorio.dev731714.app805204.Audio621916.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621916_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio621916/playlist_42";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio621916_PlaylistManager.setPlaylist(builder.build());

        manageIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621916_track_files);
        manageIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621916_track_titles);
        manageIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621916_track_descriptions);
        manageIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621916_track_types);
        manageIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621916_playlist.json");
        manageIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(manageIntent);
        startRefreshSpinning();
    }

    /**
     * When the refresh item does not exist yet, the request is remembered and applied by
     * onCreateOptionsMenu.
     */
    private void startRefreshSpinning() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
            return;
        }
        refreshSpinning = true;
    }

    private void stopRefreshSpinning() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Builds share text for a track. Whichever of artist, album and year are non-empty follow the
     * title in parentheses, comma separated, then the URL if the item has one. E.g. title Song,
     * artist A, empty album, year 1999 and a URL give "Song (A, 1999) url". Without a title only
     * the URL is used; the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem track) {
        String desc = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String genre = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if (hasArtist || hasAlbum || hasGenre) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist + (hasAlbum ? ", " + album : "");
                        if (hasGenre) {
                            details = details + ", " + genre;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasGenre) {
                            details = details + ", " + genre;
                        }
                    } else if (hasGenre) {
                        details = details + genre;
                    }
                    title = details + ")";
                }
                desc = title;
                if (track.hasUrl()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }
                    desc = desc + track.url;
                }
            } else if (track.url != null && track.url.length() > 0) {
                desc = track.url;
            }
        }
        return getString(R.string.listening_to, new Object[]{desc});
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar buttons. Play, pause and stop go to the service as intents; previous
     * and next go to the service only while it holds this playlist, and otherwise just move this
     * list's cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            Intent intent;
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Handing the playlist over first makes the service play this screen's list
                    // even if it held another; the index is the current one, or 0 without a
                    // playlist.
                    audioService.setPlaylist(this.playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The button toggles between sequential and shuffle and announces the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing the
                // new mode.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Dialog 2 is the track info view, dialog 3 the indeterminate progress shown while info is
     * fetched; both are managed dialogs, so onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog abandons the fetch and removes the
                        // dialog, so it is rebuilt next time.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingContextItem = null;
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

    /**
     * Fills the info dialog from the trackInfo fields or, for the progress dialog, starts the
     * metadata fetch for pendingContextItem. Showing dialog 3 is therefore what starts a fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, divider and text appear only when its field is non-empty, so
            // blank artist, album, year, stream or description data simply disappears.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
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
                } else {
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
                } else {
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
                } else {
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
                } else {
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
                        // The restore is posted so it runs after the dialog content has been laid
                        // out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
                return;
            }
        } else if (id == 3) {
            // Chooses the fetcher by item type: a live stream goes to MetadataFetchTask unless its
            // URL equals lastBadHtml, a packaged asset to AssetInfoTask with an opened file
            // descriptor, anything else to StreamInfoTask. Each task reports through a callback
            // object holding this activity and the item.
            AudioItem item = this.pendingContextItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.url)) {
                        this.pendingContextItem = item;
                        Audio621916Closure16 callback = new Audio621916Closure16(this, item);
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(callback);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.url});
                        return;
                    }
                    // A live stream whose URL equals lastBadHtml skips the network and shows the
                    // dialog with empty metadata right away.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingContextItem = item;
                Audio621916Closure17 callback = new Audio621916Closure17(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    metadataTask = assetTask;
                    try {
                        String uri = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when one is set, e.g. folder audio
                        // and url a.mp3 open audio/a.mp3; otherwise the URL itself is the asset
                        // path.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        this.pendingContextItem = null;
                        if (handler != null) {
                            handler.post(new Audio621916Closure18(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(callback);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.url});
                return;
            }
            // With no pending item a callback is posted instead of starting a task.
            if (handler != null) {
                handler.post(new Audio621916Closure19(this));
            }
        }
    }

    /**
     * Keeps the share item only when sharing is enabled and the refresh item only when needed; a
     * spinner requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinning();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the sub-menu entries matching the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;
        SubMenu subMenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu; items not handled here, including the shuffle choices whose result
     * stays false, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Saves the scroll position before the expansion replaces the list.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;
            // Shares the service's now-playing text plus its current item's URL when the service
            // has a track, otherwise the description of this list's current item; a fallback text
            // is used when both give nothing.
            case R.id.share:
                String shareText = "";
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                } else {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 ||
                            nowPlaying.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.url;
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{ActivityIndex.getTitle(this, listeningToFallbackResId)});
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, this playlist, the icon and the
     * preferences that getRepeatMode reads. A null or empty message suppresses the toast, as on
     * the menu paths.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Applies a shuffle mode to this list and the service's list. The service's list is reshuffled
     * only when there is no local list or its order differs from the local one after the local
     * shuffle, so a list already in the same order is not shuffled again.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * In shuffle mode the current drawable is kept and tinted with the control colour; otherwise
     * the plain shuffle drawable gets the indicator colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain one, both in the control
     * colour; OFF shows the plain drawable in the indicator colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colours the control bar. -1 means take the control colour from the primary colour of the
     * toolbar theme; if no such theme is found, the previous controlColor stays. The indicator
     * colour is the theme's secondary colour with the control colour as fallback, or the control
     * colour itself without a theme.
     */
    private void applyColors(int secondaryColor) {
        ImageView image;
        TextView text;
        if (secondaryColor == -1) {
            int toolBarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolBarThemeId != 0) {
                secondaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolBarThemeId));
                this.controlColor = secondaryColor;
            }
        } else {
            this.controlColor = secondaryColor;
        }
        this.indicatorColor = this.controlColor;
        int toolBarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolBarThemeId != 0) {
            this.indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolBarThemeId), this.controlColor);
        }
        image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(controlColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(controlColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(controlColor);
        }
    }

    /**
     * Negative positions are ignored; a row tap plays that track.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (1 ringtone, 2 notification sound, 3 alarm sound, 4 share, 6
     * track info) and the item id the track position, which onContextItemSelected reads back. The
     * ringtone entry also needs a telephony-capable device.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackPosition) {
        if (playlist != null && playlist.isValidIndex(trackPosition)) {
            AudioItem selectedItem = playlist.getItem(trackPosition);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, trackPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, trackPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackPosition, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set when the menu was built, using the item id as track index.
     * Known groups return true; unknown groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent = null;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            AudioItem audioItem;
            Intent intent;
            switch (item.getGroupId()) {
                // The sound groups check their feature switch, then start the permission chain at
                // the storage step when settings may already be written, or at the write-settings
                // request otherwise.
                case 1:
                    if (!ringtoneEnabled) {
                        break;
                    } else if (canWriteSettings()) {
                        setMediaWithStorage(1, trackIndex);
                        break;
                    } else {
                        requestWriteSettings(1, trackIndex);
                        break;
                    }
                case 2:
                    if (!notificationEnabled) {
                        break;
                    } else if (canWriteSettings()) {
                        setMediaWithStorage(2, trackIndex);
                        break;
                    } else {
                        requestWriteSettings(2, trackIndex);
                        break;
                    }
                case 3:
                    if (!alarmEnabled) {
                        break;
                    } else if (canWriteSettings()) {
                        setMediaWithStorage(3, trackIndex);
                        break;
                    } else {
                        requestWriteSettings(3, trackIndex);
                        break;
                    }
                case 4:
                    if (!shareEnabled) {
                        break;
                    }
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, new Object[]{ActivityIndex.getTitle(this, listeningToFallbackResId)});
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
                            shareIntent = intent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        break;
                    }
                    break;
                // Track info: records the item and shows the progress dialog, whose preparation
                // starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            pendingContextItem = selectedItem;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                // Download then play: a PendingIntent for the play action, carrying the playlist
                // id, manager prefix, title and a second PendingIntent that reloads the saved
                // playlist, is given to the cache service to use after the download.
                case 11:
                    if (playlist == null) {
                        break;
                    } else {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                            break;
                        } else {
                            // Fresh request codes keep these PendingIntents distinct, since
                            // intents that differ only in extras would otherwise match the same
                            // PendingIntent.
                            int alarmRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621916_PlaylistManager.getPrefix());
                            if (!(title == null || title.isEmpty())) {
                                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Audio621916_PlaylistManager.createLoadIntent(this, "Audio621916_playlist.json");
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                            PendingIntent alarmIntent = PendingIntent.getService(this, alarmRequestCode, playIntent, 0);
                            if (alarmIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            } else if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.url, false, true, alarmIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", alarmIntent);
                                startService(intent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                    }
                // Download only, for downloadable non-live items, with the same direct-or-intent
                // choice as above.
                case 12:
                    if (playlist == null) {
                        break;
                    } else {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                                startService(intent);
                                break;
                            }
                            audioCacheService.download(audioItem.url);
                            break;
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist == null) {
                        break;
                    } else if (audioCacheService == null) {
                        break;
                    } else {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                        break;
                    }
                // Both groups play the track the same way a row tap does.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // Resets saved progress to zero: for the current track the service also seeks to
                // 0, for other tracks only the cache entry is reset. The rows redraw when either
                // happened.
                case 18:
                    if (audioService == null || playlist == null) {
                        break;
                    } else {
                        boolean needsRefresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                            }
                            needsRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                // Deletes the cached copy, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                startService(intent);
                                break;
                            }
                            audioCacheService.deleteCached(audioItem.url);
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Always yields audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Applies results from the playlist manager. Loaded and expanded lists replace this screen's
     * list, keep the current modes and are synced into the service; a failed load triggers an
     * expansion, and both expansion outcomes stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist loadedPlaylist;
            if ("com.mivorio.dev731714.app805204.Audio621916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. True when there is no service or the
                // service holds a different list; only otherwise is the new list set on the
                // service directly, which also keeps that call from meeting a null service.
                boolean serviceHasOtherPlaylist = audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Read before the swap, so the loaded list takes the modes currently in effect.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Audio621916_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateModeIcons();
                    // Saved right away, so the file holds the modes just applied.
                    savePlaylist();
                    if (!serviceHasOtherPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayback();
                    // A service paused on this list starts the blinking time at once.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app805204.Audio621916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasOtherPlaylist = audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                loadedPlaylist = Audio621916_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateList();
                    updateModeIcons();
                    if (!serviceHasOtherPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinning();
            } else if (!"com.mivorio.dev731714.app805204.Audio621916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.mivorio.dev731714.app805204.Audio621916.PlaylistManager.broadcast.ERROR".equals(action)) {
                    // valueOf throws for a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    String statusString = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                    if (statusString != null) {
                        switch (PlaylistStatus.valueOf(statusString)) {
                            case ERROR_EXPANDING:
                                stopRefreshSpinning();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the player into the control bar. Every broadcast is ignored unless the service holds
     * this screen's playlist, so playback of another list leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlayerState name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A stop blanks a real title but leaves the no_track text in place.
                    case Stopped:
                        resetSeekBar();
                        setPlayPauseVisible(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayback();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;
                    case Paused:
                        setPlayPauseVisible(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            // An empty or missing text shows no_track; a non-empty text is blanked when the
            // service is stopped and a real title is showing.
            if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED needs no work here; only ERROR shows its message as the title.
            if (!"com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache entry of each playlist track with the files on disk and, when the audio
     * service is bound, with playback. It runs off the UI thread, reading the activity's fields
     * through activity, and returns true when any entry changed so onPostExecute redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio621916 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist and service are read once, so the loop keeps working on the same
            // objects even if the fields change meanwhile.
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean result = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheUsable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean servicePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // Only when this playlist is the service's can an item be the playing one;
                    // otherwise the comparison target is AudioItem.empty().
                    AudioItem playingItem = servicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int len = currentPlaylist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean itemIsPlaying = audioItem.matches(playingItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached flag survives only with caching enabled and the
                                    // file present; otherwise it is cleared.
                                    if (!(cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued items start downloading when auto-download is allowed and
                                // the item is downloadable and not live; a PLAYING or STREAMING
                                // entry for a track that is not playing is marked STOPPED.
                                if (downloadAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylist || !itemIsPlaying)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The playing track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused, unchanged otherwise.
                            if (servicePlaylist && itemIsPlaying) {
                                CacheItem.CacheState playingState;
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
                                activity.audioCacheService.setItemState(uri, playingState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only cached flags and finished downloads are
                    // reconciled, the same way as above.
                    int len = currentPlaylist.size();
                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    static {
        enabled = true;
    }

    /**
     * Sets defaults and builds the callbacks that need this instance: the blink runnable, the
     * position poll and both service connections.
     */
    public Audio621916() {
        listeningToFallbackResId = -1;
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        controlColor = -536870913;
        indicatorColor = -536870913;
        serviceBound = false;
        bindingService = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        // Each tick flips the time label between visible and invisible.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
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
        // While the service plays it reposts itself every 1000 ms; once it stops playing the chain
        // ends at the next tick.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                int pos;
                if (audioService != null) {
                    if (seekBar != null) {
                        pos = audioService.getPosition();
                        if (pos != -1) {
                            seekBar.setProgress(pos);
                            setCurrentTimeText(TimeFormatter.format(pos));
                        } else {
                            seekBar.setProgress(pos);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(this, 1000);
                        }
                    }
                }
            }
        };
        serviceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // Takes the service object from the binder, refreshes the controls, adopts or
                // hands over the playlist and carries out any pending auto-play.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                refreshPlayback();
                if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlink();
                }
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service already has this playlist, its instance is adopted so both
                    // sides refer to one list object; if it has none, this list is handed to it. A
                    // different non-empty list is left alone.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Starting is allowed when stopped, or paused on another playlist. An explicit
                    // track wins over starting from the top, and both flags are cleared after one
                    // attempt.
                    boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playlistActive);
                    if (autoPlayTrack >= 0) {
                        if (canStart) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (canStart) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
                updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // Points the cache service at audio_cache.dat and merges Audio621916_cache.dat
                // before the first reconciliation starts.
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheServiceBound = true;
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeFile("Audio621916_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio621916.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheServiceBound = false;
                cacheBinding = null;
            }
        };
    }
}
