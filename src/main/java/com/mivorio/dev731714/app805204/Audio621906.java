/*
 * Runs the audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives an AudioService with start-service intents while reading playback state back through a
 * bound connection and local broadcasts. onStart binds the audio and cache services and registers
 * four LocalBroadcastManager receivers, and onStop unbinds and unregisters them again. A fixed
 * playlist is built at once from resource arrays, while an expandable one is loaded from, or
 * expanded into, a saved JSON file by Audio621906_PlaylistManager, whose broadcasts replace the
 * playlist field and hand it to the service. Before playback commands and UI updates,
 * isSamePlaylist checks whether the service is playing this screen's playlist. Context-menu
 * actions set ringtones through a write-settings then storage permission chain, share tracks,
 * fetch track info into dialogs 2 and 3, and manage cached downloads.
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

public class Audio621906 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //region Members
    private LocalBroadcastManager broadcastManager;

    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and comparing it with
     * the no_track string decides whether the service's now-playing text may overwrite the title.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh menu item while
     * this is set and removes it otherwise.
     */
    private boolean needRefresh;
    /**
     * Records a refresh animation that was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is found. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh menu item whose action view is expanded while the playlist manager is expanding the
     * list. It is null whenever the menu has no refresh item.
     */
    private MenuItem refreshItem;

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    private static boolean enabled = true;

    /**
     * The list the adapter shows and the one compared with the service's playlist. It may stay
     * null until a playlist-manager broadcast delivers one, and it is replaced wholesale on
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED.
     */
    private Playlist playlist;

    /**
     * Feature switches read both when the track context menu is built and again when one of its
     * items is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Set when a configuration change retains this activity's state and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * serviceBinding blocks a second bindService while one is in flight; serviceBound turns true
     * only in onServiceConnected. onStart binds only when both are false.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean blinkVisible = false;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType audioSourceType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for the active controls, and for the shuffle and repeat indicators when those are on.
     * applyThemeColors overwrites it from the toolbar theme.
     */
    private int activeColor = 0xDfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state. applyThemeColors sets it to
     * the theme's secondary color, or to activeColor when there is no toolbar theme.
     */
    private int inactiveColor = 0xDfffffff;
    /**
     * Created with the looper of the thread that constructs the activity, which is the main
     * thread, so anything posted here runs on the UI thread; showTrackInfo relies on this when
     * task callbacks reach it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh launch, -1 otherwise. Whichever of
     * onServiceConnected and refreshList first has both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Passed to ActivityIndex.getTitle when a share has no track text and falls back to the screen
     * title.
     */
    int defaultTitleRes = -1;
    /**
     * Whether the track list comes from the playlist manager rather than straight from resource
     * arrays. It decides the saving in onStop and the reloading in onRestart, and it survives
     * recreation through the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * True on a first launch that did not come from a notification. The first of
     * onServiceConnected and refreshList that has both a playlist and a service starts track 0 and
     * clears it.
     */
    private boolean startPlayback;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Toolbar swatch background, copied onto the music-controls bar.
     */
    private int toolbarColor;
    //endregion

    //region Permission support
    private int permissionRequestCode = -1;
    /**
     * permissionRequestCode (1 ringtone, 2 notification, 3 alarm) and this index carry a pending
     * ringtone request across the system settings screen and the runtime permission dialog; -1 in
     * both means nothing is pending.
     */
    private int permissionTrackIndex = -1;
    //endregion

    // region Service connections and receivers
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on the main thread once a bindService call from onStart or playTrack completes. It
        // redraws the controls, reconciles this activity's playlist with the service's, and then
        // performs any one-shot auto-play the launch asked for.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Takes the service instance out of the binder; every later step checks audioService
            // for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Redraws the seek bar, times and title from the service before the playlist checks
            // below, showing the idle state if the service is not yet playing this playlist.
            refreshPlaybackUi();
            // A service that is paused on this activity's playlist makes the elapsed-time text
            // blink, just as a Paused broadcast would.
            if (audioService != null &&
                    isServicePlaylistCurrent()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // An empty service list receives this activity's playlist. When the service already
            // holds the same playlist, its instance replaces the local one and goes to the
            // adapter, so both sides share one current index and player state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto-start is allowed only when the service is stopped, or when it is paused on
                // a different playlist, so a launch never interrupts a track that is playing or
                // paused on this same list.
                boolean canStart = audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // An explicit AutoPlayTrack wins over startPlayback. Either way both flags are
                // cleared, so the launch request runs at most once even if it cannot start now.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayback = false;
                }
                else if (startPlayback) {
                    if (canStart) {
                        playTrack(0);
                    }
                    startPlayback = false;
                }
            }

            // Redraws both indicator icons from the current modes now that the service is
            // connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only marks the connection as lost, so onStop will not call unbindService for it.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service and, on connection, starts a SyncCacheTask that reconciles playlist
     * items with the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // switchFile and mergeFile both run before the sync task starts, so the task reads
            // cache entries only after both calls.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Audio621906_cache.dat");
            // A new task starts on each connection and is stored so onStop can cancel it.
            syncTask = new SyncCacheTask();
            syncTask.activity = Audio621906.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so the next onStart binds the cache service again.
            cacheBound = false;
            cachePending = null;
        }
    };

    /**
     * Lookup started by onPrepareDialog for dialog 3. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask metadataTask;
    /**
     * Track whose info is being fetched. It is saved as a Parcelable, so a recreated activity sees
     * a lookup in progress and loads the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * Vertical scroll of the info dialog's description. onSaveInstanceState saves it, and
     * onPrepareDialog scrolls back to it after layout.
     */
    int infoScrollY;
    /**
     * Content view of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * child views.
     */
    private View infoView;
    /**
     * Text shown in the info dialog, set by showTrackInfo and restored in onCreate. Any null or
     * empty field hides its heading, line and text views together.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * True from showTrackInfo until the info dialog is dismissed or cancelled. It is saved so a
     * recreated activity refills the dialog.
     */
    boolean showingTrackInfo;

    //endregion

    //region Static methods
    private static String getAnalyticsEvent() {
        // Lowercasing "Audio" and appending the suffix gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Entry point for the track info callbacks
    static void showStreamMetadata(Audio621906 audio, AudioItem item, TrackMetadata metadata) {
        // Static entry point for callbacks that hold only an activity reference. showTrackInfo
        // clears the lookup state and reposts the dialog work to the handler.
        audio.showTrackInfo(item, metadata);
    }
    //endregion

    //region Events
    @Override
    public void onClick(View v) {
        // Null views are ignored. Everything else dispatches on the view id, and ids not listed
        // fall through with no action.
        if (v != null) {
            switch (v.getId()) {
                // Play hands the whole playlist to the service, resets its startIndex, then sends
                // the play action with the playlist's current index, or 0 when there is no
                // playlist. Nothing happens before the service is bound.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        // The intent targets whatever class the bound service instance is, with
                        // the action string that service reports for play.
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this playlist it receives the previous action.
                    // Otherwise only the local current index moves back and the rows are redrawn,
                    // without starting playback.
                    if (isServicePlaylistCurrent()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio621906.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isServicePlaylistCurrent()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    else if (playlist != null) {
                        // Same split as previous: the service moves on its own list, or the local
                        // list advances with reason MANUAL and only the highlight changes.
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio621906.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // The shuffle button is a two-way toggle; any mode other than SEQUENTIAL
                    // switches to SEQUENTIAL, and a toast names the new state.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing
                    // a toast for each new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    }
                    break;
            }
        }
    }

    /**
     * Sets up everything onStop removes: the two service bindings and the four local receivers. It
     * then redraws the playback controls, which show the idle state until onServiceConnected runs.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read on each start so a preference change made elsewhere takes effect when the screen
        // returns.
        audioSourceType = PodcastPreferences.getPlayerType(this);

        // Being bound or mid-bind both skip this block, so repeated onStart calls never stack
        // connections on audioConnection.
        if ((serviceBound == false) && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running. Binding alone does not
            // deliver this START intent to onStartCommand.
            Intent serviceIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not already, with no separate in-flight flag.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop nulls it after
        // unregistering, so every start registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Cache status broadcasts are received, but the handler does nothing with them.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listens for every outcome of the playlist manager's load, expand and save requests,
        // including its errors.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621906.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621906.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621906.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs after registration, so a state broadcast arriving from now on updates views that
        // match what this call draws.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart in reverse: it saves an expandable playlist, cancels the cache sync, unbinds
     * both services, unregisters the receivers and resets the cached views and animations.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on the way out, unless a save is already running, so the
        // next start can load it instead of expanding again.
        if (playlistExpandable && !Audio621906_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancel sync task
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbind from audio service
        if (serviceBound) {
            // Both flags are reset so the next onStart passes its guard and binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister broadcast receivers
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;

        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops the paused-state blink and leaves the time text visible.
        resetTitleBlink();

        // Dropping titleView makes setTrackTitle look the view up again, and it also makes the
        // next refreshPlaybackUi rewrite the title from the service.
        titleView = null;
        seekBar = null;

        // Collapses the refresh action view and clears any pending start request.
        stopRefreshAnimation();
    }

    /**
     * For an expandable playlist it resumes whatever the manager last recorded: EXPANDED triggers
     * a fresh expansion, and SAVED reloads the file if it is at most 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio621906_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 24 × 3600 × 1000 = 86,400,000 ms, the maximum age of the saved playlist file the
                // manager may reuse.
                loadPlaylist(24L * 3600L * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the first fully visible row and the playlist's current track on every pause, so
     * restoreListPosition can scroll back after a reload.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Get first visible item
        saveListPosition();

        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info dialog fields, the last failed metadata URL and the menu and playlist
     * flags, which onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is running; onCreate treats its presence as an interrupted
        // lookup.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll position is read from the live dialog only while it is showing; otherwise the
        // last stored infoScrollY is not written.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Records that state is being retained across a configuration change, before delegating to the
     * superclass.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running metadata lookup and drops the service reference before the superclass
     * tears down, so later callbacks that check audioService for null do nothing.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * After the superclass's delayed ad handling, fills the content ad slot again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A background of -1 means no swatch color and leaves the controls bar as it was. The
     * foreground goes straight to applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }
    //endregion

    //region Method overrides
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the item exists; without it the header falls
                    // back to a generic title.
                    menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // Ringtone is offered only on devices with a phone radio, matching the check
                // setRingtone repeats later.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Negative indexes, such as a click with no adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string-array resource.
     */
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
        return getString(R.string.Audio621906_activity_title);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the indeterminate progress dialog shown while
     * metadata loads. Both are managed dialogs, so onPrepareDialog refills them on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its fields
                // and scroll view.
                View view = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                infoView = view;
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing by OK or by cancelling clears the flag, so a later
                                // recreation does not reopen the dialog.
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
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next showDialog(3) builds a new one and onPrepareDialog starts a fresh lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Case 2 copies the info fields into the dialog, and case 3 starts whichever lookup suits the
     * pending item. Because managed dialogs are prepared on every show, case 3 starts a new task
     * each time dialog 3 appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The dialog is filled only when showTrackInfo set the fields or they were
                // restored; otherwise it keeps its previous contents.
                if (showingTrackInfo && infoView != null) {
                    TextView titleText = infoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title text instead of an
                        // empty line.
                        titleText.setText((infoTitle != null && infoTitle.length() > 0) ?
                                infoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = infoView.findViewById(R.id.artist_text);
                    // Each optional section shows its heading, line and text together, or hides
                    // all three when the field is null or empty; album, year, shoutcast and
                    // description repeat the same pattern.
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(infoArtist);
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

                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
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

                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(infoYear);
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

                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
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

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText = infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout has measured the new
                            // description; it restores infoScrollY, which is 0 for freshly fetched
                            // info.
                            final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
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
                break;
            }
            // Starts the lookup for pendingItem, or posts a callback when there is none. Results
            // reach showTrackInfo, which removes this dialog.
            case 3: {
                AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch station metadata unless this URL equals lastFailedUrl; in
                    // that case the info dialog opens at once with the empty metadata marker.
                    if (item.type.isLiveStream()) {
                        if (isNewFailedUrl(item.url)) {
                            pendingItem = item;
                            Audio621906Closure16 callback = new Audio621906Closure16(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[] { item.url });
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio621906Closure17 callback = new Audio621906Closure17(this, item);
                        // Asset tracks are opened through the AssetManager, under the playlist
                        // folder when one is set; for example, folder "songs" and url "x.mp3" open
                        // "songs/x.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try {
                                String filename = item.url;
                                String subDir = playlist != null ? playlist.folder : null;
                                if (subDir != null && !"".equals(subDir)) {
                                    filename = subDir + "/" + item.url;
                                }
                                AssetFileDescriptor afd = this.getAssets().openFd(filename);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio621906Closure18(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[] { item.url });
                        }
                    }
                } else {
                    // With no pending item, a callback is posted to the handler so the progress
                    // dialog is not left waiting for a task.
                    if (handler != null) {
                        handler.post(new Audio621906Closure19(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the controls and list, restores saved state, then either builds a fixed playlist at
     * once or asks the playlist manager for an expandable one. Playback itself waits for
     * onServiceConnected or refreshList.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before anything else because onStart registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio621906_activity_title);

        // Inflate music controls
        ViewStub controls = this.findViewById(R.id.music_controls);
        // The stub is inflated once here; if inflation yields nothing, the stub is hidden.
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // An inflated id of NO_ID keeps the stub's own id off the inflated layout.
            controls.setInflatedId(View.NO_ID);
            final View inflatedView = controls.inflate();
            if (inflatedView == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up after the stub is inflated, since they live in the inflated
        // layout.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so data-set changes do not trigger a full relayout.
        recyclerView = this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Check to see if we're restoring from a bundle
        boolean settingTrackInfo = false;
        // Restores the info-dialog fields, status text and flags written by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was interrupted, which below forces a playlist
            // load with max age 0.
            if (pendingItem != null) {
                settingTrackInfo = true;
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Pushes the saved title back into the title view before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent callingIntent = getIntent();
        boolean fromNotification = false;
        if (callingIntent != null) {
            // Only a fresh launch honours the AutoPlayTrack extra; after recreation it is -1, so a
            // rotation does not restart a track.
            autoPlayTrack = savedInstanceState == null ? callingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = callingIntent.getBooleanExtra("fromNotification", false);
        }
        // Automatic start is for first launches only; opening from a notification, or recreating
        // the activity, leaves playback as it is.
        startPlayback = (savedInstanceState == null) && !fromNotification;
        // While the manager is not loading, an expandable playlist is loaded from the saved file.
        // A fixed one is built right away from the resource arrays.
        if (!Audio621906_PlaylistManager.isLoading(this)) {
            // An expandable playlist is loaded from the saved file and the refresh menu is
            // enabled.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio621906_track_types,
                R.array.Audio621906_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A showing or interrupted info lookup passes 0 instead of 24 hours (86,400,000
                // ms) as the file's maximum age.
                long maxAgeMillis = (showingTrackInfo || settingTrackInfo) ? 0 : 24 * 3600 * 1000;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A fixed playlist is built from the four resource arrays with the stored shuffle
                // and repeat modes, then shown right away.
                Playlist.PlaylistExpander baseExpander = new Playlist.PlaylistExpander(this);
                baseExpander.name = "Audio621906/playlist_34";
                Playlist.PlaylistExpander expander =
                    baseExpander.fromResources(this,
                            R.array.Audio621906_track_files,
                            R.array.Audio621906_track_titles,
                            R.array.Audio621906_track_descriptions,
                            R.array.Audio621906_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The activity class name is the playlist id, the same id expandPlaylist sets on
                // its template.
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // While the manager is still loading, the playlist arrives later by broadcast. Only a
            // fresh launch recomputes expandability; a recreated one keeps the restored flag.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio621906_track_types,
                    R.array.Audio621906_track_files);
                needRefresh = playlistExpandable;
            }

            // Before the menu exists this only records startProgressWhenReady, and
            // onCreateOptionsMenu starts the animation later.
            if (Audio621906_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the theme colors come from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * -1 means the active color comes from the toolbar theme's primary color; any other value is
     * used as given. The inactive color is the theme's secondary color for that active color, or
     * the active color itself when the theme attribute resolves to 0.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                Context toolbarThemeContext = ThemeUtils.createThemedContext(this, toolbarThemeRes);
                activeColor = ThemeUtils.getPrimaryColor(toolbarThemeContext);
            }
        }
        else {
            activeColor = primaryColor;
        }
        // Without a toolbar theme, active and inactive share one color, so the indicators cannot
        // show on and off by tint.
        inactiveColor = activeColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            Context toolbarThemeContext = ThemeUtils.createThemedContext(this, toolbarThemeRes);
            inactiveColor = ThemeUtils.getSecondaryColor(toolbarThemeContext, activeColor);
        }

        ImageView image = this.findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = this.findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = this.findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = this.findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        image = this.findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = this.findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active one when a mode is on.
        image = this.findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = this.findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = this.findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Inflates the options menu and removes the share and refresh items when their flags are off.
     * The refresh item is captured so the expand animation can drive its action view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Pins the share item to the toolbar with the share icon.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. An animation requested before
        // the menu existed starts now that the item is present.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the superclass's three-argument overload with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu,true);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed, checks the off entry.
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu items that are not consumed here fall through to the superclass, because handled stays
     * false for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            // Repeat entries count as handled only when a playlist exists. The shuffle entries
            // below never set handled, so the superclass also sees them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            // Always handled by showing a toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position first so the list can return to it once the expanded
            // playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Share text comes first from the service, as its now-playing text plus the current
            // item's URL, then from the local current item, and finally from the listening_to
            // string with the screen title.
            case R.id.share: {
                String subject = "";
                if (audioService != null && audioService.hasTrack()) {
                    String titleText = audioService.getNowPlayingText();
                    // Text equal to no_track counts as nothing playing. For text T and URL U the
                    // subject is the listening_to string for T, a space, then U.
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, titleText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            if (subject.length() > 0) {
                                subject = subject + " ";
                            }
                            subject = subject + audioItem.url;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, ActivityIndex.getTitle(this, defaultTitleRes));
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index set in onCreateItemContextMenu. -1 means the item did not
        // come from that menu.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id chooses the action, matching the groups added in onCreateItemContextMenu.
        int groupId = item.getGroupId();
        switch (groupId) {
            // Ringtone, notification and alarm share one chain: write-settings permission first,
            // then storage permission, then setRingtone with the matching RingtoneManager type.
            case 1:// Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:// Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:// Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:// Share
                if (shareEnabled) {
                    // Builds a plain-text send intent for the chosen track, with
                    // buildNowPlayingText output or the listening_to fallback.
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String subject = buildNowPlayingText(audioItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, ActivityIndex.getTitle(this, defaultTitleRes));
                            }
                            sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, subject);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;
            case 6:// Track info
                // Sets the pending item and shows the progress dialog; onPrepareDialog for dialog
                // 3 then starts the lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // For a downloadable, non-live track, builds a play intent wrapped in a PendingIntent
            // and hands it to the cache service along with the autoplay flag. The intent carries
            // the track index, playlist id, manager prefix, title and a nested PendingIntent that
            // reloads the saved playlist file.
            case 11:// Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null,
                                Audio621906.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621906_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio621906_PlaylistManager.createLoadIntent(this, "Audio621906_playlist.json");
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio621906.this, IdGenerator.next(),
                                        loadPlaylistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(
                                Audio621906.this, requestCode,
                                playIntent, 0);
                        // A null PendingIntent shows an error toast and sends no download request.
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes through a DOWNLOAD intent to AudioCacheService with the
                            // autoplay extras.
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.url, false, true, pendingIntent);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:// Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download uses the same direct-or-intent split as above, with
                        // autoplay false and no PendingIntent.
                        if (cacheService != null) {
                            cacheService.download(audioItem.url);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without one nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Both groups play the chosen track.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this playlist and the chosen track is
            // its current one; otherwise the item is consumed with no action.
            case 16:// Pause
                if (audioService != null) {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17:// Stop
                if (audioService != null) {
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // For the service's current track it seeks to 0 and clears the stored progress. For
            // any other track only the stored progress is cleared, which needs the cache service,
            // and rows are redrawn only after a change.
            case 18:// Reset position
                if (audioService != null && playlist != null) {
                    boolean doRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                        }
                        doRefresh = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                            doRefresh = true;
                        }
                    }
                    if (doRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:// Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletion goes through a DELETE intent when the cache service is not
                        // bound, and through a direct call when it is.
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                            startService(serviceIntent);
                        }
                        else {
                            cacheService.deleteCached(audioItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled by this switch consumes the item, even when its action did nothing.
        return true;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    //endregion

    //region Private methods
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request and asks the user. Confirming opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes from there; the
     * negative button, any other button and cancelling all clear the request.
     */
    private void requestWriteSettingsPermission(
            final int requestCode,
            int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package, so the system screen
                                // opens on its own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                                startActivityForResult(intent, ACTIVITY_CHILD_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Returning from the settings screen resumes the pending request only when the permission is
     * now granted and both pending fields are set; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_CHILD_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 &&
                            permissionTrackIndex != -1) {
                        applyWithStoragePermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the ringtone chain. With storage already granted it calls setRingtone for
     * requestCode 1, 2 or 3 and clears the pending fields. Otherwise it requests the permission,
     * after a rationale dialog when the system says so, using requestCode as the permission
     * request code.
     */
    private void applyWithStoragePermission(final int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored code rather than the parameter, so the
                                    // result maps back to the same ringtone type.
                                    ActivityCompat.requestPermissions(Audio621906.this,
                                        new String[] {
                                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 match the ringtone types. An empty grantResults array, as from an
     * interrupted request, sets nothing. The pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * One listener serves both buttons, and the button argument tells them apart, so listeners
     * must switch on BUTTON_POSITIVE and BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Reuses a single Toast, so a quick series of messages replaces the text instead of queueing
     * several toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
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
     * Asks the playlist manager to read the saved JSON file if it is no older than maxAgeMillis.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621906.PlaylistManager.action.LOAD", null,
                Audio621906.this, Audio621906_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621906_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Starts a manager expansion for the resource-array playlist and the refresh animation. The
     * intent carries the array ids, file name and SAVE_AFTER_EXPANDING, and the result returns as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621906.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio621906_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio621906/playlist_34";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The template playlist is placed in the manager's static slot before startService, so it
        // is in place when the request is handled.
        Audio621906_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621906_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621906_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621906_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621906_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621906_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then restores the scroll
     * position, resyncs the cache and handles the one-shot auto-play exactly as onServiceConnected
     * does.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio621906));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // A playlist that arrives after the cache service connected is synced here.
        if (cacheService != null) {
            syncTask = new SyncCacheTask();
            syncTask.activity = Audio621906.this;
            syncTask.execute();
        }

        if (playlist != null && audioService != null) {
            // AutoPlayTrack takes priority. It plays only when the service is stopped or paused on
            // another list, and both flags are cleared regardless.
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlayback = false;
                return;
            }
            if (!startPlayback) {
                return;
            }
            if (playlist != null && audioService != null) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrent)) {
                    playTrack(0);
                }
            }
            startPlayback = false;
        }
    }

    /**
     * Sets the current index even without a service. The adapter's item at the index must exist
     * and the service must be present before a play intent is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // Clearing titleView makes refreshPlaybackUi take the title from the service.
            titleView = null;
            // A service instance that is present but not bound gets a bind with the play intent.
            // onServiceConnected then redraws, so the direct redraw is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records
     * startProgressWhenReady so onCreateOptionsMenu starts the animation.
     */
    private void startRefreshAnimation() {
        boolean actionNotReady = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            actionNotReady = false;
        }
        startProgressWhenReady = actionNotReady;
    }

    /**
     * Collapses the action view if present, and always clears the pending start request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    //endregion

    //region Private helpers
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A missing key gives OFF. A stored name that is not a RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE, defaultValue));
        }
        return repeatMode;
    }

    /**
     * A missing key gives SEQUENTIAL; an unknown stored name throws as in readRepeatMode.
     */
    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_KEY_SHUFFLE_MODE, defaultValue));
        }
        return shuffleMode;
    }

    /**
     * The preference value wins. The fallback to the playlist, then the service, then OFF applies
     * only when readRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(PREF_KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * RecyclerView.NO_POSITION (-1), returned for an empty list or when no row is fully visible,
     * is stored as 0. The playlist's player state and current track are stored alongside.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            int listIndex = firstVisibleItem;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * With no TelephonyManager the device is assumed to have telephony; PHONE_TYPE_NONE, as on
     * devices with no phone radio, means it has none.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or missing storage fails.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the track is
     * not a live stream, and, for the ringtone type, that telephony exists. Each failure shows a
     * toast naming the type. Otherwise it starts SetRingtoneService with the item, folder and
     * type.
     */
    private void setRingtone(int index, int type) {
        AudioItem item = null;
        if (!isStorageMounted()) {
            Toast.makeText(Audio621906.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio621906.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio621906.this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(Audio621906.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio621906.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels; any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * False when either the service or the playlist is missing, so callers can skip their own null
     * checks.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // Hands the loaded playlist to the audio service, keeping the current track in step
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Called after the playlist field was replaced, so playlist and loadedPlaylist are the
        // same object here. A service list that differs is left alone unless it is the same
        // playlist, in which case the playing item's position is carried into the loaded list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        // The service plays some other playlist, so neither its list nor its
                        // startIndex is touched.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // When the service's current index is -1 or points at an item other than the
                    // one playing, the playing item is looked up in the loaded list by match, then
                    // by URL. If it now sits at index 5, 5 becomes current; not found gives -1,
                    // and an invalid index leaves the current index as it was.
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list takes the service's live state, so rows render playing or paused
                // correctly.
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * False without a cache service or a file name; otherwise it checks that the cache service's
     * path for the file exists on disk.
     */
    private boolean hasCachedFile(String localFile) {
        return cacheService != null && localFile != null && localFile.length() > 0 &&
                new File(cacheService.getFilePath(localFile)).exists();
    }
    //endregion

    //region Ringtone Receiver class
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
    //endregion

    //region Playlist Manager handler
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both replace the playlist with the manager's static current playlist
         * while keeping the user's repeat and shuffle modes. NOT_LOADED falls back to expanding
         * from resources, and ERROR_EXPANDING stops the refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.Audio621906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before the playlist field is replaced below. After the
                // swap, isSamePlaylist would compare against the new list. The service adopts the new
                // list only if it had none or was playing this activity's list.
                boolean updateService =
                    (audioService != null) &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read before the swap so the new list inherits the ones in use, not
                // whatever the loaded file held.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio621906_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded list back through the manager, with the carried-over modes
                    // and current index.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Redraws the controls for the new list and restarts the paused blink if the
                    // service is paused on it.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isServicePlaylistCurrent()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev731714.app805204.Audio621906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built afresh by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app805204.Audio621906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOAD except there is no save, since the expand request already
                // asked the manager to save; the refresh animation stops even when no playlist
                // came back.
                boolean updateService =
                    (audioService != null) &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio621906_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev731714.app805204.Audio621906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app805204.Audio621906.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // anything here.
                String status = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }
    //endregion

    //region Audio Service handler
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Broadcasts are ignored unless the service is playing this activity's playlist, so
         * another screen's playback never drives these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylistCurrent()) {
                return;
            }
            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // stateName must name an AudioService.PlayerState constant. After the
                // state-specific work, every state change redraws the list rows.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    // A new track is starting: it shows the service title, the pause button, and a
                    // progress and elapsed time of zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    // refreshPlaybackUi restarts the one-second progress updater when the service
                    // reports it is playing.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }
                    // Shows the play button and blinks the elapsed time until playback resumes.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Resets progress and buttons. The title is blanked only when it shows
                    // something other than no_track, and the seek bar is looked up again if onStop
                    // dropped it.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = Audio621906.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is known, and the elapsed
                // time is formatted from the same value.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows no_track. Real text is blanked instead while the
                // service is stopped and the title is not no_track, so stale track text does not
                // reappear.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    //endregion

    //region Audio Cache Service receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }
    //endregion

    //region Active playback support
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrent = isPlaying && isServicePlaylistCurrent();
        if (playButton == null) {
            playButton = Audio621906.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = Audio621906.this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot before the SAVE request, so the
     * manager writes this list to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621906.PlaylistManager.action.SAVE", null,
                Audio621906.this, Audio621906_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621906_playlist.json");
        Audio621906_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    //endregion

    //region Show Track Info
    private boolean isNewFailedUrl(String aUrlString) {
        return (aUrlString != null) && !aUrlString.equals(lastFailedUrl);
    }

    /**
     * Looks the seek bar up on each call. It enables the bar only when the service plays this
     * playlist, showing duration, position and total, and starts the one-second updater while
     * playing. Otherwise it shows the idle state with zero times and the no_track title.
     */
    private void refreshPlaybackUi() {
        seekBar = Audio621906.this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current one only when the view was dropped,
                    // nothing was shown yet, or the title is no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int duration = audioService.getPosition();
                    String durationText = "";
                    // A position of -1 is treated as no position yet and shown as 0:00.
                    if (duration != -1) {
                        seekBar.setProgress(duration);
                        durationText = TimeFormatter.format(duration);
                    }
                    else {
                        seekBar.setProgress(0);
                        durationText = "0:00";
                    }
                    setCurrentTime(durationText);
                    duration = audioService.getDuration();
                    durationText = "0:00";
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    setTotalTime(durationText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Seeks only on user drags and only while the service still plays this playlist;
                // programmatic progress updates are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser || audioService == null) {
                            return;
                        }
                        if (isServicePlaylistCurrent()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until the elapsed-time view has been found, since the blink acts on that view.
     */
    private void resetTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state still see the new title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = Audio621906.this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = Audio621906.this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = Audio621906.this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible; it does nothing until
     * that view has been found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms while the service plays and stops once it does not;
     * refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        // -1 is passed as the progress, and the SeekBar clamps it to 0.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

            }
        }
    };

    /**
     * Builds the share text as the title, an optional parenthesised album, artist and year, then
     * the URL, all wrapped in listening_to. For title "Song", album "A", artist "B" and URL U it
     * gives the listening_to string for "Song (A, B) U"; with no title only the URL is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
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
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                nowPlayingText = title;
            }
            else if (audioItem.url != null && audioItem.url.length() > 0) {
                nowPlayingText = audioItem.url;
            }
        }
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    // Getting and displaying track info
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Lookup state is cleared at once, so onSaveInstanceState no longer saves a finished
        // lookup.
        metadataTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }
        // Run on UI thread
        handler.post(new Runnable() {
            public void run() {
                // Closes and discards the progress dialog before the info dialog is shown.
                removeDialog(3);
                String title = "";
                String album = "";
                String artist = "";
                String year = "";
                String shoutcast = "";
                String description = "";

                // TrackMetadata.empty() is compared by identity, the marker onPrepareDialog passes
                // for a URL already in lastFailedUrl; that path shows only the item's title and
                // description.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String lineSep = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        // A station's current song title goes under the track title after a blank
                        // line.
                        title = item.title + lineSep + lineSep + metadata.getSongTitle();
                    } else {
                        title = item.title;
                    }

                    // Add ShoutCast metadata
                    shoutcast += getString((metadata.status == 0) ?
                            R.string.metadata_status_offline :
                            R.string.metadata_status_online) +
                            lineSep;
                    shoutcast += getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + lineSep;
                    shoutcast += getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners) + lineSep;
                    shoutcast += getString(R.string.metadata_max_listeners,
                            metadata.maxListeners) + lineSep;
                    shoutcast += getString(R.string.metadata_bitrate,
                            metadata.bitrate);
                    description = item.description;
                } else {
                    title = item.title;
                    description = item.description;
                }

                infoTitle = title;
                infoAlbum = album;
                infoArtist = artist;
                infoYear = year;
                infoShoutcast = shoutcast;
                infoDescription = description;
                // Fresh info always opens scrolled to the top.
                infoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewFailedUrl(item.url);
            }
        });
    }

    /**
     * SEQUENTIAL resets the plain shuffle icon with the inactive tint, SHUFFLE keeps the icon with
     * the active tint, and any other mode resets the icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView = this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local and the service playlists, reshuffling the local one on
     * SHUFFLE. The service list is reshuffled only when hasSameOrder reports a different order or
     * there is no local playlist. The mode is then persisted and a toast shown when a message is
     * given.
     */
    private void setShuffleMode(
            Playlist.ShuffleMode shuffleMode,
            String toastMessage) {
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
                boolean newList = true;
                if (playlist != null) {
                    newList = !servicePlaylist.hasSameOrder(playlist);
                }
                if (newList) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both with the
     * active tint; OFF and any other mode use the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the playlist, redraws the icon and persists it, so
     * getRepeatMode returns the new value from preferences afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes this activity and the "material" key to the shared helper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    //endregion

    //region Sync Cache Task
    final class SyncCacheTask extends AsyncTask {
        /**
         * Set by the creator before execute; every step reads the playlist and services through
         * it.
         */
        Audio621906 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objectArr) {
            Boolean modified = false;
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (currentPlaylist != null && activity.cacheService != null) {
                // The cache settings are read once, before the loop.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean cacheAllowed = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean playingThis =
                            currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, the empty item stands in for the
                    // current one, so the service-state block at the end of the loop does not run.
                    AudioItem currentAudio = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem == null) {
                            continue;
                        }
                        String filename = audioItem.url;
                        boolean isThis = audioItem.matches(currentAudio);
                        // A cached entry whose file is missing, or whose caching is disabled,
                        // loses its cached flag. A DOWNLOADED entry becomes cached if its file
                        // exists, or goes back to NONE otherwise.
                        if (activity.cacheService.containsItem(filename)) {
                            CacheItem item = activity.cacheService.getCacheItem(filename);
                            if (item.cached) {
                                boolean ready = cacheEnabled && activity.hasCachedFile(item.fileName);
                                if (!ready) {
                                    activity.cacheService.setItemFlag(filename, false);
                                    modified = true;
                                }
                            }
                            else {
                                CacheItem.CacheState state = item.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ready = cacheEnabled && activity.hasCachedFile(item.fileName);
                                    if (ready) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                            CacheItem.CacheState state = item.state;
                            // QUEUED entries are downloaded again when auto-download is allowed
                            // and the track is downloadable and not live.
                            if (cacheAllowed &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.url);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // track, or belongs to a list the service is not playing, is set
                                // to STOPPED.
                                boolean changeState = !playingThis ||
                                        !isThis;
                                if (changeState) {
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The service's current track gets PLAYING, STREAMING or PAUSED from the
                        // live service state.
                        if (playingThis && isThis) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.PLAYING);
                                }
                                modified = true;
                            }
                            else if (audioService.isPaused()) {
                                activity.cacheService.setItemState(filename, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file-existence checks run; no playback states are
                    // set.
                    int trackCount = currentPlaylist.size();
                    for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
                        AudioItem audioItem = currentPlaylist.getItem(trackIndex);
                        if (audioItem == null) {
                            continue;
                        }
                        String filename = audioItem.url;
                        if (activity.cacheService.containsItem(filename)) {
                            CacheItem item = activity.cacheService.getCacheItem(filename);
                            if (item.cached) {
                                boolean ready = cacheEnabled && activity.hasCachedFile(item.fileName);
                                if (!ready) {
                                    activity.cacheService.setItemFlag(filename, false);
                                    modified = true;
                                }
                            }
                            else {
                                CacheItem.CacheState state = item.state;
                                if (state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ready = cacheEnabled && activity.hasCachedFile(item.fileName);
                                    if (ready) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    }
                                    else {
                                        activity.cacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return modified;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only when some entry changed and the task was not cancelled.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    //endregion

    //region Remaining state
    private SyncCacheTask syncTask;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int ACTIVITY_CHILD_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Name of the preferences file that holds the repeat and shuffle modes under the two keys
     * below.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.AudioActivity";
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_KEY_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Key for the first fully visible row in the activity's own preferences.
     */
    private static final String PREF_KEY_LIST_INDEX = "listIndex";

    /**
     * URL whose station metadata lookup is skipped. It is saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastFailedUrl;

    /**
     * Set in cacheConnection and cleared in onStop and on disconnect; onStart binds only when it
     * is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private PlaylistLoader cachePending;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Most calls check it for null, since it
     * is missing until the first connection.
     */
    private AudioService audioService;
    //endregion
}
