/*
 * Drives an Android screen that lists an audio playlist and controls its playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of tracks. The playlist
 * is either built in place from resource arrays or obtained through Audio621920_PlaylistManager,
 * whose results arrive as local broadcasts. It is handed to the playback service when the service
 * holds no list or the same list. onStart binds both services and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so service references and cached views
 * must tolerate being null between those calls. Shuffle and repeat modes are kept in shared
 * preferences and applied to both the local and the service playlist. A per-track context menu
 * adds track info, sharing, downloads, and setting a track as ringtone, notification or alarm
 * sound once the needed permissions are granted.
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

public class Audio621920 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Keys in the file returned by getPlaybackPrefs; both modes are stored as enum constant names
     * and read back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity's own getPreferences file, written by saveListState; only
     * PREF_LIST_INDEX is read back, by restoreListPosition.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * Extra keys shared with AudioService, AudioCacheService and the playlist manager; the
     * receiving services must read the same strings.
     */
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev731714.app805204.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev731714.app805204.extra.PLAYER_TYPE";
    private static final String EXTRA_TITLE = "com.mivorio.dev731714.app805204.extra.TITLE";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app805204.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev731714.app805204.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev731714.app805204.extra.FROM_URI";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME";
    /**
     * File name the playlist manager loads, saves and expands into for this screen; the same name
     * goes into the load intent wrapped in a PendingIntent for download-then-play.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio621920_playlist.json";
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending sound action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three values serve as context-menu group ids, as runtime permission request codes and
     * as the value kept in pendingPermissionRequest, so they must stay distinct from every other
     * group id and request code used here.
     */
    private static final int PERMISSION_ACTION_SET_RINGTONE = 1;
    private static final int PERMISSION_ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ACTION_SET_ALARM_SOUND = 3;

    private static boolean defaultEnabled = true;
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    private int toolbarSwatchColor;

    /**
     * Resource id passed to ActivityIndex.getTitle to build fallback share text when no track text
     * can be built.
     */
    int listeningToFallbackResId = -1;
    /**
     * Action and track index waiting on a permission; -1 means nothing is pending. They are set
     * before a dialog or permission request, read when the answer arrives, and reset to -1
     * afterwards.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Playlist shown in the list; after onServiceConnected finds the service holding the same
     * list, this field points at the service's own object, so index and mode changes are shared.
     */
    private Playlist playlist;
    private AudioService audioService;
    private PlaylistLoader cacheBinding;
    private AudioCacheService audioCacheService;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheSyncTask cacheSyncTask;
    /**
     * Track info dialog contents, filled by setTrackInfo, shown by onPrepareDialog and carried
     * across recreation through onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track info dialog; reset to 0 for a new dialog and reapplied
     * after layout when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Item whose track info is being fetched; non-null only while the please-wait dialog is up. It
     * is saved as a parcelable so a recreated activity can tell that a fetch was under way.
     */
    AudioItem pendingContextItem;
    /**
     * Running metadata task, cancelled on destroy and when the please-wait dialog is cancelled.
     */
    TrackInfoTask metadataTask;
    /**
     * A URL equal to this value is not fetched for stream info again; see shouldFetchStreamInfo.
     * It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Group id of the track info context menu item, handled in onContextItemSelected.
     */
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP = 6;
    /**
     * True when the playlist comes through the playlist manager service rather than being built
     * directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification; cleared once an auto-play
     * decision is made.
     */
    private boolean autoPlayOnStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Guards a second bind of the cache service in onStart; cleared on unbind or disconnect.
     */
    private boolean cacheBound;
    /**
     * needRefreshAction keeps the refresh item in the options menu; refreshSpinning records a
     * spinner request made before that item existed.
     */
    private boolean needRefreshAction;
    private boolean refreshSpinning;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private MenuItem refreshMenuItem;
    private Toast defaultToast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Default icon colors until applyToolbarTheme runs; baseColor marks active controls and
     * tintColor marks inactive shuffle and repeat indicators.
     */
    private int baseColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * serviceBinding is set when bindService is called and keeps onStart from binding again before
     * the connection callback sets serviceBound; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches checked both when the context menu is built and when one of its items is
     * handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on every blink tick.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * through it run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once by onServiceConnected or refreshList, whichever first finds both the playlist and the
     * service.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service. On connect it reconciles the local and service
     * playlists, performs any requested auto-play, and refreshes the controls and mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The service comes from the binder's serviceRef; the result may be null, which the
            // checks below allow for.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null) {
                // Resume blinking the time display when the service is paused on this same list.
                if (isServicePlaylistCurrent()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused && blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Three cases: a service with no tracks receives the local list, a service holding the
            // same list has its object adopted here, and a service playing a different list is
            // left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's object lets the list rows show the service's current
                    // index and state.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-play only when nothing would be interrupted: the service is stopped, or it
                // is paused on another list. For example, a service paused on this same list
                // yields false, so the paused track is kept.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                // An explicit track index wins over plain auto-play of track 0; both flags are
                // cleared even when playback was not started, so auto-play is tried once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // Refresh the indicators here because the current modes can depend on the
            // now-connected service.
            updateShuffleIcon(getCurrentShuffleMode());
            updateRepeatIcon(getCurrentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; once bound, it prepares the cache files and starts a
     * CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Both file calls run before the sync task starts, and that task reads cache items
            // through containsItem and getCacheItem.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio621920_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio621920.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the view between visible and invisible; stopBlink restores it to
            // visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time once a second while the service reports playing, and stops
     * rescheduling itself as soon as it does not.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the text then falls back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onItemClick(int itemIndex) {
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(TRACK_INFO_CONTEXT_MENU_GROUP, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices whose phone type is not PHONE_TYPE_NONE.
            if (ringtoneEnabled && isTelephonyAvailable()) {
                contextMenu.add(PERMISSION_ACTION_SET_RINGTONE, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(PERMISSION_ACTION_SET_NOTIFICATION_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(PERMISSION_ACTION_SET_ALARM_SOUND, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                // Group 4 is the share action handled in onContextItemSelected.
                contextMenu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621920_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingContextItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int selectedBgColor, int textColor) {
        if (selectedBgColor != -1) {
            toolbarSwatchColor = selectedBgColor;
            LinearLayout myFrame = (LinearLayout) findViewById(R.id.music_controls);
            if (myFrame != null) {
                myFrame.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    // A text color of -1 means the color is taken from the toolbar theme.
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
                baseColor = textColor;
            }
        } else {
            baseColor = textColor;
        }
        tintColor = baseColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), baseColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN replaces the icon's pixels with the color while keeping its shape.
            playImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(baseColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(baseColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(baseColor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareMenuItem;
        if (shareMenuEnabled) {
            if ((shareMenuItem = menu.findItem(R.id.share)) != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that the refresh item can
            // be found.
            if (refreshSpinning) {
                startRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean consumed = false;
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first, because expanding replaces the list and
                // refreshList later restores the saved position.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = (menuItem.getItemId() == R.id.shuffle_mode_off ?
                        Playlist.ShuffleMode.SEQUENTIAL :
                        Playlist.ShuffleMode.SHUFFLE
                );
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Repeat mode changes only when a playlist is loaded.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    switch (menuItem.getItemId()) {
                        case R.id.repeat_mode_off:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        default:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                    }
                    setRepeatMode(repeatMode, null);
                    consumed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            // Builds share text. It prefers the service's now-playing text plus the current item's
            // URL, then the local playlist's current item, then the fallback title. For example,
            // now-playing text "Song" with URL "a.mp3" gives the listening_to text for "Song"
            // followed by a space and "a.mp3".
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as a title.
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null && nowPlayingItem.hasUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += nowPlayingItem.url;
                    }
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem nowPlayingItem = playlist.getCurrentItem();
                        shareMessage = buildNowPlayingText(nowPlayingItem);
                    }
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, ActivityIndex.getTitle(this, listeningToFallbackResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode savedShuffleMode = getCurrentShuffleMode();
                MenuItem item;
                if (savedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                MenuItem item;
                Playlist.RepeatMode savedRepeatMode = getCurrentRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (savedRepeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        break;
                }
                item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_PLEASE_WAIT:
                // Cancelling the wait dialog cancels the fetch and removes the dialog, so the next
                // showDialog builds a new one and onPrepareDialog starts a new fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingContextItem = null;
                            removeDialog(DIALOG_PLEASE_WAIT);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            // Each optional section (artist, album, year, stream, description) shows its heading,
            // divider and text only when its value is non-empty, and is removed from layout
            // otherwise.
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the dialog has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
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
            }
        } else if (dialogId == DIALOG_PLEASE_WAIT) {
            // The fetch starts here rather than at the menu click, so it runs each time the wait
            // dialog is prepared.
            AudioItem audioItem = pendingContextItem;
            if (audioItem != null) {
                // Live streams get stream info unless the URL matches lastBadHtml; in that case
                // the dialog opens at once with empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (shouldFetchStreamInfo(audioItem.url)) {
                        pendingContextItem = audioItem;
                        Audio621920Closure16 callback = new Audio621920Closure16(this, audioItem);
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(callback);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                pendingContextItem = audioItem;
                Audio621920Closure17 callback = new Audio621920Closure17(this, audioItem);
                // Asset tracks are read from the APK. For example, folder "music" and url "a.mp3"
                // open "music/a.mp3", and a null or empty folder opens "a.mp3".
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    metadataTask = assetTask;
                    try {
                        String url = audioItem.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingContextItem = null;
                        if (handler != null) {
                            handler.post(new Audio621920Closure18(this, audioItem));
                        }
                    }
                    return;
                }
                // Other tracks are fetched from their URL.
                StreamInfoTask remoteTask = new StreamInfoTask(callback);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.url});
                return;
            }
            // No pending item, for example after a cancelled fetch, posts a different callback to
            // the handler.
            if (handler != null) {
                handler.post(new Audio621920Closure19(this));
            }
        }
    }

    // Shows the track info dialog for the given item.
    static void showStreamMetadata(Audio621920 activity, AudioItem audioItem, TrackMetadata shoutcastInfo) {
        // Static and package-visible, so code holding an activity can reach the private
        // showTrackInfo.
        activity.showTrackInfo(audioItem, shoutcastInfo);
    }

    /**
     * Clears the fetch state right away and then switches dialogs on the UI thread.
     * showingTrackInfo is set before showDialog because onPrepareDialog fills the view only when
     * that flag is true.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata shoutcastInfo) {
        metadataTask = null;
        pendingContextItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PLEASE_WAIT);
                    setTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    shouldFetchStreamInfo(audioItem.url);
                }
            });
        }
    }

    /**
     * Copies an item and its optional stream metadata into the trackInfo fields. For example,
     * title "Radio" with song title "Tune" gives "Radio", two line separators, then "Tune".
     * Artist, album and year are cleared and the description comes from the item.
     */
    private void setTrackInfo(AudioItem audioItem, TrackMetadata shoutcastInfo) {
        String shoutcastText;
        // TrackMetadata.empty() is compared by identity as the "no info" marker.
        if (shoutcastInfo != null && shoutcastInfo != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle()
                    : audioItem.title;
            // status 0 is shown as offline, and any other value as online.
            shoutcastText = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Null URLs and the URL stored in lastBadHtml return false, so "x" returns false after
     * lastBadHtml was set to "x".
     */
    private boolean shouldFetchStreamInfo(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean consumed;
        int itemIndex = menuItem.getItemId();
        if (itemIndex != -1) {
            Intent intent = null;
            Intent cacheIntent = null;
            consumed = true;
            switch (menuItem.getGroupId()) {
                // Sound actions first need permission to write system settings, then storage
                // permission; without settings permission the user is asked first and the action
                // resumes in onActivityResult.
                case PERMISSION_ACTION_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(PERMISSION_ACTION_SET_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ACTION_SET_RINGTONE, itemIndex);
                        }
                    }
                    break;
                case PERMISSION_ACTION_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(PERMISSION_ACTION_SET_NOTIFICATION_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ACTION_SET_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                    break;
                case PERMISSION_ACTION_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithStoragePermission(PERMISSION_ACTION_SET_ALARM_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_ACTION_SET_ALARM_SOUND, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String shareMessage = buildNowPlayingText(audioItem);
                                if (shareMessage.length() == 0) {
                                    shareMessage = getString(R.string.listening_to, ActivityIndex.getTitle(this, listeningToFallbackResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Group 11 downloads a track and plays it afterwards. It builds a PLAY intent for
                // AudioService with the track, playlist id, manager prefix, title and a nested
                // PendingIntent that reloads the playlist file, and hands that PendingIntent to
                // the cache service.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator so a
                            // new one does not match and reuse an earlier one.
                            int actionId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String currentTitle = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, itemIndex);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            }
                            playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Audio621920_PlaylistManager.getActionPrefix());
                            if (currentTitle != null && !currentTitle.isEmpty()) {
                                playIntent.putExtra(EXTRA_TITLE, currentTitle);
                            }
                            Intent playlistLoadIntent = Audio621920_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
                            playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, actionId, playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(audioItem.url, false, true, pendingIntent);
                                } else {
                                    cacheIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                    cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    cacheIntent.putExtra(EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 only downloads; live streams and items that are not downloadable are
                // skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                                cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                            }
                        }
                    }
                    break;
                // Group 13 cancels a download, and only when the cache service is bound.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the chosen row is the current track of the
                // service's own list.
                case 16:
                    if (audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Group 18 rewinds a track to 0. For the service's current track it also seeks the
                // player; otherwise only the stored progress is reset, and with no cache service
                // nothing changes, so the list is not redrawn.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean refresh = true;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(itemIndex), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(itemIndex), 0);
                            } else {
                                refresh = false;
                            }
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached copy, directly or through a DELETE intent to the
                // cache service.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.url);
                            } else {
                                cacheIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(EXTRA_FROM_URI, audioItem.url);
                            }
                        }
                    }
                    break;
                // Showing the wait dialog triggers the actual fetch in onPrepareDialog.
                case TRACK_INFO_CONTEXT_MENU_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            pendingContextItem = audioItem;
                            showDialog(DIALOG_PLEASE_WAIT);
                        }
                    }
                    break;
                default:
                    consumed = super.onContextItemSelected(menuItem);
                    break;
            }
            // A cache intent built above is sent here when the cache service was not bound.
            if (cacheIntent != null) {
                startService(cacheIntent);
            }
        } else {
            consumed = super.onContextItemSelected(menuItem);
        }
        return consumed;
    }

    /**
     * Moves the local current index and asks the service to play that track. The item is looked up
     * through the adapter, and nothing is sent when the item or the service is missing.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (listAdapter != null) {
            audioItem = (AudioItem) listAdapter.getItem(itemIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, itemIndex);
            startService(intent);
            // Clearing titleView makes setTrackTitle look the view up again.
            titleView = null;
            // An unbound service is bound with the same intent, and the connection callback
            // refreshes the controls; a bound one is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio621920_activity_title);
        // The controls layout is inflated from a stub; a failed inflate hides the stub.
        ViewStub pauseControls = (ViewStub) findViewById(R.id.music_controls);
        if (pauseControls != null) {
            pauseControls.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID leaves the inflated layout's own id in place, so the
            // findViewById calls for the controls below still work.
            pauseControls.setInflatedId(View.NO_ID);
            View pauseControlsView = pauseControls.inflate();
            if (pauseControlsView == null) {
                pauseControls.setVisibility(View.GONE);
            }
        }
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
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The local flag also becomes true when a fetch was in progress, while the field keeps
        // only the saved dialog state; both feed the reload delay below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingContextItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingContextItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restores the last title shown.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The launching auto-play index is honored only on a fresh start, not after
            // recreation.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = (savedInstanceState == null && !fromNotification);
        // When the manager is idle, an expandable playlist is loaded from its saved file and other
        // playlists are built directly from resource arrays. When it is busy, the result arrives
        // later through PlaylistManagerReceiver.
        if (!Audio621920_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621920_track_types, R.array.Audio621920_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload right away when track info is being restored.
                startPlaylistLoad(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio621920/playlist_45";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio621920_track_files, R.array.Audio621920_track_titles,
                        R.array.Audio621920_track_descriptions, R.array.Audio621920_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getCurrentShuffleMode();
                resourceExpander.repeatMode = getCurrentRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                // The resource-built list uses the stored modes and the class name as its id,
                // which later isSamePlaylist checks compare.
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // On recreation these flags were already restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621920_track_types, R.array.Audio621920_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio621920_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }
        // Volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme-derived colors before any toolbar swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621920.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621920.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621920.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingContextItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingContextItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ACTION_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_ACTION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ACTION_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Called when this activity is re-showing to the user after having been
     * stopped.
     */
    @Override
    protected void onRestart() {
        // For an expandable playlist: a status of EXPANDED expands again, SAVED reloads the file
        // with a 24-hour maximum age, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio621920_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio621920_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        titleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns "audio_event": "Audio" lowercased to "audio" plus the suffix.
     */
    private static String getEventName() {
        String eventName = "Audio";

        eventName = eventName.toLowerCase();
        return eventName + "_event";
    }

    /**
     * Named preferences file for playback modes, separate from the activity's getPreferences file
     * used for list position.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sequential shows the shuffle icon in the dimmer tint; shuffle shows it in the active base
     * color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = baseColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks first in saved preferences, then the local playlist, then the service, then defaults
     * to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode result = getSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored string that is not a constant name, so
     * only setShuffleMode should write this key.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences sharedPrefs = getPlaybackPrefs();
        if (sharedPrefs != null) {
            result = Playlist.ShuffleMode.valueOf(sharedPrefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Applies the mode to the local list, then to the service's list, then updates the icon, saves
     * the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the local
                // list's, so a list that was just shuffled above is not shuffled again.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPrefs = getPlaybackPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so the mode is on disk before the next read.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off uses the plain repeat icon in the tint color, one-track the repeat-one icon, and
     * all-tracks the plain icon in an active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = baseColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatImage.setColorFilter(colorPrimary);
                    color = baseColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same fallback order as getCurrentShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences sharedPrefs = getPlaybackPrefs();
        if (sharedPrefs != null) {
            result = Playlist.RepeatMode.valueOf(sharedPrefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * The service is updated first so current playback follows the new mode, then the local list,
     * the icon and the saved preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPrefs = getPlaybackPrefs();
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_REPEAT_MODE, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Scrolls to the index saved by saveListState, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * player state and current index.
     */
    private void saveListState() {
        LinearLayoutManager linearLayoutManager = layoutManager;
        if (linearLayoutManager != null) {
            int firstVisiblePosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PREF_LIST_INDEX, firstVisiblePosition);
                    if (playlist != null) {
                        prefsEditor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            Intent intent;
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlaylistCurrent()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                switch (repeatMode) {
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
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * statusText is stored even when the view is missing, so the title survives recreation and is
     * compared against no_track elsewhere.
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

    /**
     * Looks up the view lazily because the field is filled only on first use.
     */
    private void setCurrentTime(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    private void setTotalTime(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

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
     * Applies playlist manager results to the screen. LOADED and EXPANDED swap in the manager's
     * playlist, NOT_LOADED falls back to expanding from resources, and ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.Audio621920.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares the service's list
                // with the old local list.
                boolean replacePlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // The stored modes override those inside the loaded playlist.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Audio621920_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());
                    // The loaded list is saved back through the manager right away.
                    requestPlaylistSave();
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isServicePlaylistCurrent()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused && blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app805204.Audio621920.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaylist = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist loadedPlaylist = Audio621920_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getCurrentShuffleMode());
                    updateRepeatIcon(getCurrentRepeatMode());
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefresh();
            } else if ("com.mivorio.dev731714.app805204.Audio621920.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.Audio621920.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's list matches the activity's playlist field, which callers have
        // already set to newPlaylist, only the player state is copied. A different list with
        // another identity returns early and is not handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's index no longer points at its current item, that item is
                    // searched in the new list, first by identity and then by URL. For example, a
                    // playing "b.mp3" at index 2 of the old list that sits at index 0 of the new
                    // one sets index 0.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Syncs seek bar, times, title and play/pause buttons with the service when it holds this
     * list; otherwise the controls are reset to the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces only a missing title or the no_track placeholder,
                    // so an error or status text shown earlier is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second progress updater while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only user drags seek, and only when the service holds this list;
                                // the time text follows the drag either way.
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
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Attaches or updates the adapter, restores the scroll position and starts a cache sync if the
     * cache service is bound. Pending auto-play runs only when both the playlist and the service
     * exist; otherwise the flags stay set for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621920));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // A playlist that arrives after the cache service connected is synced here.
        if (audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio621920.this;
            cacheSyncTask.execute();
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in onServiceConnected: play only when stopped, or when paused on a
                // different list.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * This compares playlist identity through isSamePlaylist, not the play state. It is true while
     * paused or stopped on this list.
     */
    private boolean isServicePlaylistCurrent() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
        );
    }

    /**
     * Does nothing until the time view has been looked up; afterwards it leaves the time visible.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The argument means playing. Pause shows and play hides only when playing on this list; for
     * example, true while the service holds another list still shows play.
     */
    private void updatePlayPauseButtons(boolean enabled) {
        boolean makeInvisible = enabled;
        makeInvisible = makeInvisible && isServicePlaylistCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (makeInvisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (makeInvisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated calls replace the text instead of queuing several
     * toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (defaultToast == null) {
                defaultToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (defaultToast != null) {
                defaultToast.setText(text);
                defaultToast.show();
            }
        }
    }

    /**
     * Records the pending action and track, then sets the sound at once if storage permission is
     * held. Otherwise it shows a rationale dialog whose OK requests the permission, or requests it
     * directly; the answer arrives in onRequestPermissionsResult with the action as request code.
     */
    private void setSoundWithStoragePermission(int action, int item) {
        pendingPermissionRequest = action;
        pendingPermissionItem = item;
        boolean permissionGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);
        if (permissionGranted) {
            switch (action) {
                case PERMISSION_ACTION_SET_RINGTONE:
                    setSystemSound(item, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_ACTION_SET_NOTIFICATION_SOUND:
                    setSystemSound(item, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ACTION_SET_ALARM_SOUND:
                    setSystemSound(item, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio621920.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        }
    }

    /**
     * Asks the user to allow writing system settings; OK opens the system screen for this package,
     * while negative or cancel drops the pending action.
     */
    private void requestWriteSettingsPermission(int action, int item) {
        pendingPermissionRequest = action;
        pendingPermissionItem = item;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        // The pending action is continued in onActivityResult.
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                        setSoundWithStoragePermission(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Rejects the request when external storage is unmounted, the playlist or item is missing, the
     * track is a live stream, or a ringtone is requested on a device without telephony. Otherwise
     * it passes the item, folder and sound type to SetRingtoneService.
     */
    private void setSystemSound(int itemIndex, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isTelephonyAvailable()) {
                        if (soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value.
     */
    private String getSoundTypeName(int type) {
        int typeStringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeStringId);
    }

    /**
     * Before API 23 this permission needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Only a phone type of PHONE_TYPE_NONE counts as unavailable; a missing TelephonyManager
     * counts as available.
     */
    private boolean isTelephonyAvailable() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Shows the refresh progress, or remembers to do so once the menu item exists.
    private void startRefresh() {
        // Expanding the refresh item's action view shows the progress indicator.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the indicator if the menu item exists and drops any pending request.
     */
    private void stopRefresh() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Formats title, then album, artist and year in parentheses joined by commas, then the URL.
     * For example, title "Song", album "LP", year "1999" and url "a.mp3" give "Song (LP, 1999)
     * a.mp3". With no title the URL alone is used, and the result is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String shareMessage = "";
        if (audioItem != null) {
            String shareText = audioItem.title;
            if (shareText != null && shareText.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    shareText += " (";
                    if (hasAlbum) {
                        shareText += album;
                        if (hasArtist) {
                            shareText += ", " + artist;
                        }
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasArtist) {
                        shareText += artist;
                        if (hasYear) {
                            shareText += ", " + year;
                        }
                    } else if (hasYear) {
                        shareText += year;
                    }
                    shareText += ")";
                }
                if (audioItem.hasUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += audioItem.url;
                }
            } else {
                shareText = audioItem.url;
                if (shareText == null || shareText.length() <= 0) {
                    shareText = "";
                }
            }
            shareMessage = shareText;
        }
        shareMessage = getString(R.string.listening_to, shareMessage);
        return shareMessage;
    }

    /**
     * The manager loads the file only if it is within the given age; the outcome comes back to
     * PlaylistManagerReceiver as LOADED or NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621920.PlaylistManager.action.LOAD", null,
                this, Audio621920_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is staged in the manager's static slot before the service starts, so the SAVE
     * action finds it.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621920.PlaylistManager.action.SAVE", null,
                this, Audio621920_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
        Audio621920_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stages an empty playlist carrying the stored modes and this class name as id, passes the
     * four resource array ids, asks for a save afterwards and shows the spinner until the EXPANDED
     * or error broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621920.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio621920_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio621920/playlist_45";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getCurrentShuffleMode();
        expander.repeatMode = getCurrentRepeatMode();
        expander.playlistId = getClass().getName();
        Audio621920_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621920_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621920_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621920_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621920_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE_NAME);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    }

    /**
     * Reflects playback service broadcasts in the controls, ignoring every broadcast while the
     * service holds a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylistCurrent()) {
                return;
            }
            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateString = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateString);
                switch (playerState) {
                    case Stopped:
                        // Stopped resets progress and buttons and blanks a real title, leaving the
                        // no_track placeholder as is.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so they show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                // Skipped until the seek bar has been looked up.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingTitle = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text arriving while stopped blanks a
                // title that is already shown.
                if (nowPlayingTitle == null || nowPlayingTitle.length() == 0) {
                    nowPlayingTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingTitle = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingTitle);
            } else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache state of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list the task uses; set before execute and read
         * from the background thread.
         */
        Audio621920 owner;

        /**
         * For each playlist item the cache knows, it fixes the cached flag against settings and
         * files, auto-downloads queued items and marks stale playing entries as stopped. With a
         * service, it then sets the current item's state. Returns whether anything changed, and
         * the loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            if (playlist != null && owner.audioCacheService != null) {
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                    // isCurrent is only used together with isSame, so the placeholder item for
                    // another list never affects the result.
                    AudioItem currentItem = (isSame ? audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUrl = audioItem.url;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (owner.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.cached) {
                                    // A flagged item loses the flag when caching is off or its
                                    // file is gone.
                                    if (!(keepDownloads && owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(itemUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isSame || !isCurrent)) {
                                    owner.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The service's current item takes STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves it unchanged.
                            if (isSame && isCurrent) {
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    cacheState = audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                owner.audioCacheService.setItemState(itemUrl, cacheState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and downloaded-file checks run; items that
                    // need no change skip the updated mark through continue.
                    int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUrl = audioItem.url;
                            if (owner.audioCacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUrl);
                                if (cacheItem.cached) {
                                    if (keepDownloads && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepDownloads && owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        owner.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        /**
         * Redraws the rows only when the task was not cancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    private static final int DIALOG_PLEASE_WAIT = 3;

    /**
     * True while the track info dialog should be visible; set before showDialog, cleared on OK or
     * cancel, and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Content view of the track info dialog, created in onCreateDialog.
     */
    private View trackInfoView;

    /**
     * Last text given to setTrackTitle; saved, restored and compared with the no_track string.
     */
    private String statusText;
}
