/*
 * Drives a playlist screen for audio tracks. It builds or loads a playlist, shows it in a
 * RecyclerView, and hands playback to a bound AudioService while a bound AudioCacheService tracks
 * downloaded copies. Taps and menu choices become service intents or direct calls on the bound
 * service, and state comes back as local broadcasts that the inner receivers turn into seek bar,
 * time label, button and title updates. The playlist is loaded, expanded from resource arrays or
 * saved by a separate playlist manager service that answers by broadcast, and a playlist that
 * arrives is merged with whatever the service is already playing. Shuffle and repeat modes live in
 * shared preferences and are copied onto both playlists. Binding and receiver registration happen
 * in onStart and are undone in onStop, so the service fields can be null at other times and are
 * checked before use.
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
 * Implements View.OnClickListener for the control strip and the adapter's item-click and
 * context-menu listener interfaces; refreshPlaylistView passes this activity to the adapter in
 * several argument slots.
 */
public class Audio622049 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Passed to ActivityIndex.getTitle for the fallback share text when no track description is
     * available; the constructor sets it to -1 and this class assigns it nowhere else.
     */
    int shareChannel;
    /**
     * The bound cache service, set by cacheConnection once binding completes; it is null before
     * that, so each use is guarded.
     */
    private AudioCacheService cacheService;
    /**
     * True from cacheConnection's connect callback until onStop or a disconnect; onStart binds the
     * cache service again only while it is false.
     */
    private boolean cacheBound;
    /**
     * Obtained in onCreate and used by onStart and onStop to register and unregister the four
     * receivers, so it must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private Audio622049.PlaylistManagerReceiver playlistReceiver;
    /**
     * The running reconcile task, replaced each time the cache service connects or the playlist
     * view refreshes, and cancelled in onStop.
     */
    private Audio622049.CacheSyncTask cacheTask;
    /**
     * View inflated by onCreateDialog for dialog 2 and refilled by onPrepareDialog on every show;
     * onSaveInstanceState also reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area, restored after recreation and applied by a posted
     * scrollTo; showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts of dialog 2's sections; a null or empty one hides its
     * heading, divider and text views in onPrepareDialog. All are saved and restored through the
     * instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for dialog 3. Non-null means a fetch is pending, which
     * onSaveInstanceState records under GettingTrackInfo so onCreate can tell the info flow was
     * under way.
     */
    AudioItem pendingItem;
    /**
     * The fetch task started in onPrepareDialog; cancelled by the progress dialog's cancel
     * listener and by onDestroy, and cleared by showTrackInfo when a result is delivered.
     */
    TrackInfoTask currentTask;
    /**
     * URL compared by isNewBadPage: a live stream whose URL equals it skips the metadata fetch and
     * shows empty metadata at once. Saved and restored under the LastBad7Html key.
     */
    volatile String lastBadPage;
    /**
     * Computed from the track arrays by Playlist.isExpandable; true routes loading through the
     * playlist manager service, false makes onCreate build the playlist in place.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from a notification; whichever of
     * playerConnection and refreshPlaylistView first sees both playlist and service may start
     * track 0, and then clears it.
     */
    private boolean startupPlay;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True means the refresh spinner should start once the refresh menu item exists;
     * startRefreshSpinner sets it only while that item is still missing, and onCreateOptionsMenu
     * acts on it.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be visible; cleared by its OK and cancel listeners and saved so
     * the dialog's texts survive recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader cacheMonitor;
    /**
     * Blinks the elapsed-time label while paused: started on the Paused state and stopped by
     * resetBlinkTimer.
     */
    private BlinkTimer blinkTimer;
    /**
     * Self-reposting task that moves the seek bar and elapsed label once per second while the
     * service plays.
     */
    private Runnable progressUpdater;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Sound request carried across permission dialogs and the system settings screen: the code is
     * 1, 2 or 3 for ringtone, notification or alarm, the index is the playlist position, and -1 in
     * both means nothing pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the current one.
     */
    private Toast toast;
    /**
     * Accent colour for the control icons and labels and tint colour for the shuffle and repeat
     * indicators, both set by applyToolbarColors; the indicator methods pick between them by mode.
     */
    private int accentColor;
    private int tintColor;
    private SeekBar seekBar;
    /**
     * serviceBound is true after playerConnection connects and serviceBinding is true once a bind
     * is requested. onStart binds only when both are false, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Feature switches for the context menu entries and the share action; all start true in the
     * constructor and are checked again when a menu choice arrives.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    private AudioService audioService;
    /**
     * Last text put in the title view. Compared with the no_track string to decide whether the
     * service's now-playing text may replace it, and saved under StatusText.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Phase of the blink: the blink runnable shows the label when true and hides it when false,
     * then flips the value.
     */
    private boolean toggleVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; showTrackInfo and the dialog 3 error paths post through it.
     */
    private final Handler handler;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    private int displayRotation;
    /**
     * Track index from the AutoPlayTrack intent extra on a fresh launch, or -1. It takes
     * precedence over startupPlay and is reset to -1 after its single use.
     */
    private int autoPlayTrack_;
    private static boolean sEnabled;
    /**
     * Shared helper that isParentReachable asks.
     */
    private static MivorioActivity.ActivityHelper parentChecker;
    
    /**
     * Sets every default before any lifecycle callback runs: the -1 sentinels for pending
     * requests, rotation and auto-play, the stream player type, the enable flags, and the service
     * connections and timers that onStart and the state handlers rely on.
     */
    public Audio622049() {
        super();
        this.shareChannel = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both colours start at the same fixed value; applyToolbarColors replaces them during
        // onCreate.
        this.accentColor = -536870913;
        this.tintColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.toggleVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack_ = -1;
        // Handles the player service binding: stores the service, refreshes the controls, then
        // reconciles the screen's playlist with the one the service holds before any one-time
        // auto-play.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder is cast to ServiceBinder and its serviceRef dereferenced; the result
                // can still be null, which is why each later step here checks audioService.
                Audio622049.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio622049.this.serviceBound = true;
                // Runs before the playlist reconciliation below, so the controls first reflect
                // whatever the service held when binding finished.
                Audio622049.this.syncPlayerState();
                // A service already paused on this playlist gets the blinking time label at once
                // instead of waiting for the next state broadcast.
                if (Audio622049.this.audioService != null && Audio622049.this.isServicePlaylistCurrent() && Audio622049.this.audioService.getState() == AudioService.PlayerState.Paused && Audio622049.this.blinkTimer != null) {
                    Audio622049.this.blinkTimer.start();
                }
                // Reconciliation needs both sides; if the playlist has not arrived yet,
                // PlaylistManagerReceiver and refreshPlaylistView do this work later.
                if (Audio622049.this.playlist != null && Audio622049.this.audioService != null) {
                    final Playlist playlist = Audio622049.this.audioService.getPlaylist();
                    // A service with no or an empty playlist takes the screen's playlist;
                    // auto-play is switched off and the start index reset while handing it over.
                    if (playlist == null || playlist.size() == 0) {
                        Audio622049.this.audioService.setPlaylist(Audio622049.this.playlist);
                        Audio622049.this.audioService.startIndex = 0;
                        Audio622049.this.audioService.setAutoPlay(false);
                    }
                    else if (Audio622049.this.playlist.isSamePlaylist(playlist)) {
                        Audio622049.this.playlist = playlist;
                        Audio622049.this.audioService.startIndex = 0;
                        Audio622049.this.audioService.setAutoPlay(false);
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio622049.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                    // sameAs is computed after the possible handover above, so an empty service
                    // that just took the screen's playlist now counts as the same.
                    final boolean sameAs = Audio622049.this.playlist.isSamePlaylist(Audio622049.this.audioService.getPlaylist());
                    // Auto-play is allowed while the service is preparing, or when it is paused on
                    // a different playlist. Example: a service paused on this same playlist gives
                    // false, so an AutoPlayTrack of 2 is dropped rather than replacing the paused
                    // track.
                    final boolean mayAutoPlay = Audio622049.this.audioService.isPreparing() || (Audio622049.this.audioService.isPaused() && !sameAs);
                    // An AutoPlayTrack index wins over startupPlay; either one is consumed here
                    // whether or not it played, so a later rebind cannot replay it.
                    if (Audio622049.this.autoPlayTrack_ >= 0) {
                        if (mayAutoPlay) {
                            Audio622049.this.playTrackAt(Audio622049.this.autoPlayTrack_);
                        }
                        Audio622049.this.autoPlayTrack_ = -1;
                        Audio622049.this.startupPlay = false;
                    }
                    else if (Audio622049.this.startupPlay) {
                        if (mayAutoPlay) {
                            Audio622049.this.playTrackAt(0);
                        }
                        Audio622049.this.startupPlay = false;
                    }
                }
                // The indicators are refreshed last so they show the modes after any playlist
                // swap.
                Audio622049.this.updateShuffleIndicator(Audio622049.this.getEffectiveShuffleMode());
                Audio622049.this.updateRepeatIndicator(Audio622049.this.getEffectiveRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                Audio622049.this.serviceBound = false;
            }
        };
        // Handles the cache service binding: stores the service, points it at its data files and
        // starts a reconcile pass.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio622049.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio622049.this.cacheBound = true;
                // switchFile and mergeFile both run before the reconcile task is created, so the
                // task reads cache records after these two calls.
                Audio622049.this.cacheService.switchFile("audio_cache.dat");
                Audio622049.this.cacheService.mergeFile("Audio622049_cache.dat");
                // A new task object each time, since an AsyncTask instance can execute only once;
                // the task reaches the playlist, player and cache service through its activity
                // field.
                Audio622049.this.cacheTask = new CacheSyncTask();
                Audio622049.this.cacheTask.activity = Audio622049.this;
                Audio622049.this.cacheTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio622049.this.cacheBound = false;
                // cacheMonitor is cleared together with the bound flag.
                Audio622049.this.cacheMonitor = null;
            }
        };
        // Each run flips the label's visibility. Starting with toggleVisible false, the first run
        // hides the label, the second shows it, and so on until resetBlinkTimer stops it and
        // forces it visible.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio622049.this.currentTimeView != null) {
                    if (Audio622049.this.toggleVisible) {
                        Audio622049.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio622049.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio622049.this.toggleVisible = !Audio622049.this.toggleVisible;
                }
            }
        });
        // Posted on the seek bar. A position of -1 means the service has none, and the label then
        // shows 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio622049.this.audioService != null && Audio622049.this.seekBar != null) {
                    final int position = Audio622049.this.audioService.getPosition();
                    if (position != -1) {
                        Audio622049.this.seekBar.setProgress(position);
                        Audio622049.this.setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        Audio622049.this.seekBar.setProgress(position);
                        Audio622049.this.setCurrentTime("0:00");
                    }
                    // Reposts itself only while playing, so pausing or stopping ends the chain
                    // after at most one more run.
                    if (Audio622049.this.audioService.isPlaying()) {
                        Audio622049.this.seekBar.postDelayed(Audio622049.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    static {
        // Static state shared by every instance of this screen.
        Audio622049.sEnabled = true;
        Audio622049.parentChecker = new MivorioActivity.ActivityHelper();
    }
    
    /**
     * Static entry to the private showTrackInfo that takes the activity explicitly, so helpers
     * outside this class in the package can deliver fetched metadata.
     */
    static void showStreamMetadata(final Audio622049 audio, final AudioItem item, final TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }
    
    // True when the cache service has a file on disk for the given cache key.
    private static boolean hasCachedFile(final Audio622049 audio, final String key) {
        // A null or empty key returns false before the cache service is asked for a path.
        return audio.cacheService != null && key != null && key.length() > 0 && new File(audio.cacheService.getFilePath(key)).exists();
    }
    
    @Override
    protected boolean isParentReachable() {
        // Asks the shared ActivityHelper whether the parent screen can be reached, passing this
        // activity and the material key.
        return Audio622049.parentChecker.isReachable(this, "material");
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Finishes a storage permission request started by requestStoragePermissionAndSet: codes 1, 2
     * and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and a grant sets the pending
     * track as that sound. A denial sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, including codes handled by the
        // superclass, so an old index cannot be reused by a later request.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        // -1 means no toolbar colour was supplied; the control strip then keeps its current
        // background.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The text colour is applied even when no toolbar colour came through.
        this.applyToolbarColors(textColor);
    }
    
    /**
     * Second stage of setting a sound, after the write-settings check: stores the request, then
     * shows a rationale dialog, asks the system for storage permission, or, when already granted,
     * sets the sound at once and clears the request.
     */
    private void requestStoragePermissionAndSet(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // A rationale is shown only when the system says one is due; its OK button then makes
            // the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any other button drops the pending request.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Reads the request code from the field because the dialog answers
                                // after this method has returned.
                                ActivityCompat.requestPermissions(Audio622049.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio622049.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio622049.this.pendingRequestCode = -1;
                                Audio622049.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio622049.this.pendingRequestCode = -1;
                        Audio622049.this.pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The request code doubles as the permission request code, so
                // onRequestPermissionsResult can map it back to a sound type.
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            // Permission already held: codes 1, 2 and 3 map straight to the three sound types; any
            // other code sets nothing but still clears the request.
            switch (pendingRequestCode) {
                case 1: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks the playlist manager service to load the saved JSON playlist; maxAgeMillis is passed
     * through unchanged, and the answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio622049.PlaylistManager.action.LOAD", null, this, Audio622049_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622049_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * Builds the share line for one item: the title with any artist, album and year in brackets,
     * then the URL if the item has one, all placed in the listening_to string. Without a title it
     * uses the URL alone, and with neither it passes an empty string.
     */
    private String describeItem(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final int hasArtist = (artist != null && artist.length() > 0) ? 1 : 0;
                final int hasAlbum = (album != null && album.length() > 0) ? 1 : 0;
                final int hasYear = (year != null && year.length() > 0) ? 1 : 0;
                String fullTitle;
                // No details at all leaves the bare title, without empty brackets.
                if (hasArtist == 0 && hasAlbum == 0 && hasYear == 0) {
                    fullTitle = title;
                }
                else {
                    // Parts are joined with comma and space in artist, album, year order. Example:
                    // title A, artist B, no album, year 1999 goes A (B, then A (B, 1999, and ends
                    // as A (B, 1999); album C alone gives A (C).
                    String details = title + " (";
                    if (hasArtist != 0) {
                        final String withArtist = details + artist;
                        if (hasAlbum != 0) {
                            details = withArtist + ", " + album;
                        }
                        else {
                            details = withArtist;
                        }
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum != 0) {
                        details += album;
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear != 0) {
                        details += year;
                    }
                    fullTitle = details + ")";
                }
                text = fullTitle;
                // The URL follows after one space. Example: A (B, 1999) with URL u gives A (B,
                // 1999) u.
                if (audioItem.hasUrl()) {
                    if (fullTitle.length() > 0) {
                        fullTitle += " ";
                    }
                    text = fullTitle + audioItem.url;
                }
            }
            else {
                // Without a title the URL is the whole description; a null or empty URL leaves the
                // text empty.
                final String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }
    
    /**
     * Delivers fetched metadata: clears the pending fetch at once so a cancel or a state save no
     * longer sees it, then on the handler's thread closes the progress dialog, fills the trackInfo
     * fields and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio622049.this.removeDialog(3);
                    // Metadata is used only when it is non-null and not the TrackMetadata.empty()
                    // object; the test is by reference, so only that exact object counts as empty.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // The platform line separator joins the title parts and the five statistic
                        // lines.
                        final String property = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // A non-empty song title goes under the item title after a blank line:
                            // item title, two separators, song title.
                            Audio622049.this.trackInfoTitle = item.title + property + property + metadata.getSongTitle();
                        }
                        else {
                            Audio622049.this.trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline from status, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, each from its own format
                        // string.
                        Audio622049.this.trackInfoShoutcast = Audio622049.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + property
                                + Audio622049.this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + property
                                + Audio622049.this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + property
                                + Audio622049.this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + property
                                + Audio622049.this.getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        Audio622049.this.trackInfoTitle = item.title;
                        Audio622049.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those rows; only
                    // title, statistics and description come from this path.
                    Audio622049.this.trackInfoArtist = "";
                    Audio622049.this.trackInfoAlbum = "";
                    Audio622049.this.trackInfoYear = "";
                    Audio622049.this.trackInfoDescription = item.description;
                    // A new track's description starts at the top, and showingTrackInfo lets
                    // onSaveInstanceState keep the dialog's state across recreation.
                    Audio622049.this.trackInfoScrollY = 0;
                    Audio622049.this.showingTrackInfo = true;
                    Audio622049.this.showDialog(2);
                    Audio622049.this.isNewBadPage(item.url);
                }
            });
        }
    }
    
    /**
     * A negative position, such as an adapter's no-position value, is ignored; any other plays
     * that row through playTrackAt.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }
    
    /**
     * Expands the refresh action view when the menu item exists; otherwise records that it should
     * start once onCreateOptionsMenu finds the item.
     */
    private void startRefreshSpinner() {
        boolean startWhenReady;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        this.progressRunning = startWhenReady;
    }
    
    /**
     * Builds the long-press menu for one row. The group id encodes the action and the item id
     * carries the row position, which onContextItemSelected reads back; an invalid position adds
     * no entries.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; the sound and share entries are
                // added even when the item is null, and setRingtone reports that case with a
                // toast.
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony radio, matching the check setRingtone
            // makes again before starting the service.
            if (this.ringtoneEnabled && this.hasCellularRadio()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Compares with the literal mounted, the value of Environment.MEDIA_MOUNTED, so a read-only
     * mount does not count.
     */
    private static boolean isExternalStorageMounted() {
        final String externalStorageState = Environment.getExternalStorageState();
        return "mounted".equals(externalStorageState);
    }
    
    private boolean hasCellularRadio() {
        // phone is the TELEPHONY_SERVICE name.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager counts as having a radio.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * trackIndex is a playlist index and ringtoneType a sound type of 1, 2 or 4. The work is done
     * by SetRingtoneService, and its outcome arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, index valid and item found, not
        // a live stream, radio present for a ringtone; the first failure shows its own toast and
        // nothing is started.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // A live stream is refused, with the sound type named in the message.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The item, the playlist's folder and the sound type travel as extras to
                        // SetRingtoneService.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException, so callers pass only those constants.
     */
    private String getSoundTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }
    
    /**
     * Routes a context menu choice by group id, with the item id as the playlist position. Groups
     * 1 to 3 set a sound, 4 shares, 6 shows info, 11 downloads then plays, 12 downloads, 13
     * cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the
     * cached copy. An item id of -1 or an unlisted group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                case 1: {
                    if (this.ringtoneEnabled) {
                        // Write-settings permission comes first; only once it is held does the
                        // storage permission flow run, and onActivityResult resumes it after the
                        // system settings screen.
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(1, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    return true;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(2, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    return true;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(3, itemId);
                        }
                        else {
                            this.requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    return true;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            // The share text falls back to the listening_to string with
                            // ActivityIndex's title when describeItem returns an empty string.
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                final String description = this.describeItem(item);
                                String text;
                                if (description.length() == 0) {
                                    text = this.getString(R.string.listening_to, ActivityIndex.getTitle(this, this.shareChannel));
                                }
                                else {
                                    text = description;
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    return true;
                }
                // pendingItem must be set before showDialog(3), because onPrepareDialog reads it
                // to decide which fetch to start.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    return true;
                }
                // Download then play: builds a PLAY intent for this track and playlist, wraps it
                // in a PendingIntent and hands it to the cache service with the download request,
                // instead of starting playback here. Missing, non-downloadable and live stream
                // items are skipped.
                case 11: {
                    if (this.playlist == null) {
                        return true;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                        return true;
                    }
                    // Each PendingIntent gets its own request code from IdGenerator.next, so the
                    // play and load intents do not match and replace one another.
                    final int next = IdGenerator.next();
                    final Playlist playlist = this.playlist;
                    final String title = item.title;
                    final Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", itemId);
                    // Player type 0 is the same value onStart and the play button send.
                    playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio622049_PlaylistManager.getPackagePrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                    }
                    // A PendingIntent for reloading this screen's playlist file travels inside the
                    // play intent.
                    final Intent loadPlaylistIntent = Audio622049_PlaylistManager.createLoadIntent(this, "Audio622049_playlist.json");
                    playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                    final PendingIntent service = PendingIntent.getService(this, next, playIntent, 0);
                    // Without the PendingIntent nothing could start playback later, so the
                    // download is not started either.
                    if (service == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // With the cache service bound the call is direct; otherwise a DOWNLOAD intent
                    // carries the URL, autoplay true and the same PendingIntent.
                    if (this.cacheService != null) {
                        this.cacheService.downloadAudio(item.url, false, true, service);
                    }
                    else {
                        final Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                        downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", service);
                        this.startService(downloadIntent);
                    }
                    // Leaves the switch for the shared return below instead of returning here.
                    break;
                }
                case 12: {
                    if (this.playlist == null) {
                        return true;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                        return true;
                    }
                    // Plain download: a direct call when bound, otherwise a DOWNLOAD intent with
                    // autoplay false.
                    if (this.cacheService != null) {
                        this.cacheService.download(item.url);
                        return true;
                    }
                    final Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                    downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                    return true;
                }
                case 13: {
                    // Cancelling needs the bound service; without it the choice is consumed with
                    // no effect.
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.url);
                        }
                    }
                    return true;
                }
                // Both groups play the chosen row.
                case 14:
                case 15: {
                    this.playTrackAt(itemId);
                    break;
                }
                case 16: {
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // row is its current track; other rows are ignored.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    return true;
                }
                // Rewind: for the current track of this playlist the service seeks to 0 and the
                // cached progress is reset; for any other row only the cached progress is reset,
                // which needs the cache service. The list redraws only when one of these happened.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean update = false;
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress2(this.playlist.getUrl(itemId), 0);
                            }
                            update = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUrl(itemId), 0);
                            update = true;
                        }
                        if (update) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                // Deletes the cached copy, directly when bound or through a DELETE intent
                // otherwise.
                case 19: {
                    if (this.playlist == null) {
                        return true;
                    }
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null) {
                        return true;
                    }
                    if (this.cacheService != null) {
                        this.cacheService.deleteCached(item.url);
                        return true;
                    }
                    final Intent deleteIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                    this.startService(deleteIntent);
                    return true;
                }
            }
            // Reached only by groups that break out of the switch: 11, 14 and 15.
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }
    
    /**
     * Records the text before touching the view, so statusText is current even while the view has
     * not been found.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Asks the playlist manager service to save to the JSON file; the playlist itself is passed
     * through the static setLoadedPlaylist slot, not in the intent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio622049.PlaylistManager.action.SAVE", null, this, Audio622049_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622049_playlist.json");
        Audio622049_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager service.
     * An empty playlist carrying this screen's name, modes and id is placed in the static slot
     * first, and the service is sent the array ids, the file name and a save-afterwards flag. The
     * answer arrives as PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio622049.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio622049_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio622049/playlist_75";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getEffectiveShuffleMode();
        playlistExpander.repeatMode = this.getEffectiveRepeatMode();
        // The class name is the playlist id, the same value onCreate uses when it builds the
        // playlist in place.
        playlistExpander.playlistId = this.getClass().getName();
        Audio622049_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622049_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622049_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622049_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622049_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622049_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }
    
    /**
     * Collapses the spinner if the item exists and drops any deferred start.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressRunning = false;
    }
    
    /**
     * Points the list at the current playlist, restores the saved scroll row, starts a cache
     * reconcile and performs any pending one-time auto-play.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls only swap its playlist.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio622049));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        // A playlist that arrives after the cache service connected is synced here.
        if (this.cacheService != null) {
            Audio622049.this.cacheTask = new CacheSyncTask();
            Audio622049.this.cacheTask.activity = Audio622049.this;
            Audio622049.this.cacheTask.execute();
        }
        // Same auto-play rule as playerConnection: allowed while preparing or when paused on
        // another playlist. AutoPlayTrack wins, and whichever one was pending is cleared whether
        // or not it played.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack_ >= 0) {
                final boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrackAt(this.autoPlayTrack_);
                }
                this.autoPlayTrack_ = -1;
            }
            else {
                // Neither auto-play is pending, so nothing is left to do.
                if (!this.startupPlay) {
                    return;
                }
                final boolean sameAs = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !sameAs)) {
                    this.playTrackAt(0);
                }
            }
            this.startupPlay = false;
        }
    }
    
    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. The seek bar
     * is looked up on every call, and its absence ends the method with nothing updated.
     */
    private void syncPlayerState() {
        if ((this.seekBar = (SeekBar)this.findViewById(R.id.seekbar)) == null) {
            return;
        }
        // When the service is absent or plays another playlist, the controls show an idle state
        // and the time label stays shown.
        if (this.audioService == null || !this.isServicePlaylistCurrent()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetBlinkTimer();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else {
            this.seekBar.setEnabled(true);
            // The bar's maximum is the duration, so getPosition values and seek callbacks share
            // one scale.
            if (this.audioService.hasTrack()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The service's now-playing text replaces the title only when none is shown yet or
                // it still reads no_track, so a status or error text set by a broadcast is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                // A value of -1 from getPosition or getDuration means unknown and shows 0:00.
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    this.setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    this.seekBar.setProgress(0);
                    this.setCurrentTime("0:00");
                }
                final int duration = this.audioService.getDuration();
                if (duration != -1) {
                    this.setTotalTime(TimeFormatter.format(duration));
                }
                else {
                    this.setTotalTime("0:00");
                }
                // Starts the once-a-second refresh only while playing.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.seekBar.setProgress(0);
            }
            // The listener is set again on each sync. Only user drags seek, and only when the
            // service holds this playlist, while the elapsed label follows the thumb in either
            // case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                    if (fromUser && Audio622049.this.audioService != null) {
                        if (Audio622049.this.isServicePlaylistCurrent()) {
                            Audio622049.this.audioService.seekTo(progress);
                        }
                        Audio622049.this.setCurrentTime(TimeFormatter.format(progress));
                    }
                }
                
                @Override
                public final void onStartTrackingTouch(final SeekBar seekBar) {
                }
                
                @Override
                public final void onStopTrackingTouch(final SeekBar seekBar) {
                }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }
    
    /**
     * Plays a row: marks it current on the screen's playlist, then, if the adapter has an item
     * there and the service exists, hands the playlist to the service and sends PLAY with the
     * index. With no service nothing is sent, though the current index has already moved.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem)playlistAdapter.getItem(currentIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            this.trackTitleView = null;
            // If the service is not bound yet, the same PLAY intent is used to bind and
            // playerConnection refreshes the controls; otherwise they are refreshed now.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                this.syncPlayerState();
            }
        }
    }
    
    /**
     * The stored preference wins; the playlist, then the service, then OFF are used only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode savedRepeatMode;
        if ((savedRepeatMode = this.getSavedRepeatMode()) == null) {
            if (this.playlist != null) {
                savedRepeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                savedRepeatMode = this.audioService.getRepeatMode();
            }
            else {
                savedRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedRepeatMode;
    }
    
    private Playlist.RepeatMode getSavedRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        // An absent key reads as OFF; a stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }
    
    private Playlist.ShuffleMode getSavedShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        // Same for shuffle under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }
    
    /**
     * Finds the total-time label once and reuses it; a layout without it is skipped silently.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Same lazy lookup for the elapsed label, which the blink runnable and the progress updater
     * reach through currentTimeView.
     */
    private void setCurrentTime(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Stops blinking and leaves the label visible. toggleVisible keeps its value, so the next
     * blink continues from the last phase.
     */
    private void resetBlinkTimer() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Shows exactly one of play and pause: pause only when the service is playing this screen's
     * playlist, play otherwise, so playback of another playlist shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && this.isServicePlaylistCurrent());
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * SHUFFLE keeps the current drawable with the accent filter; SEQUENTIAL sets the shuffle
     * drawable with the tint filter; any other value gets the drawable and tint filter and returns
     * early.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    private SharedPreferences getPrefs() {
        // The file is shared by key with any other screen that uses this
        // name.
        return this.getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Sets the mode on both the screen's playlist and the service's. message is an optional toast,
     * and null or empty shows none.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        // The screen's playlist is reordered first. The service's playlist gets the same mode and
        // is reshuffled only when hasSameOrder says its order differs from the screen's, or when
        // the screen has no playlist.
        Playlist playlist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!playlist.hasSameOrder(this.playlist)) {
                        playlist.shuffle();
                    }
                }
                else {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The mode is stored under PLAYLIST_MODE, which getSavedShuffleMode reads, so it
                // outlives this screen; commit writes synchronously.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Mirror of getEffectiveRepeatMode: the stored value wins, then the playlist, the service and
     * SEQUENTIAL when preferences are null.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode;
        if ((savedShuffleMode = this.getSavedShuffleMode()) == null) {
            if (this.playlist != null) {
                savedShuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                savedShuffleMode = this.audioService.getShuffleMode();
            }
            else {
                savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedShuffleMode;
    }
    
    /**
     * OFF shows the repeat icon in the tint colour; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in the accent colour; any other value gets the
     * repeat icon in tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to the service and to the screen's playlist, updates the indicator and
     * stores it under REPEAT_MODE; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * True when the service exists and holds the same playlist as the screen. Most controls and
     * the player broadcast handler check this, so the screen does not drive or mirror playback of
     * another playlist.
     */
    private boolean isServicePlaylistCurrent() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Null or empty text shows nothing; otherwise the one Toast gets the new text and is shown
     * again.
     */
    private void showToast(final String text) {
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
    
    /**
     * Picks the control colours. An argument of -1 means derive the accent from the primary colour
     * of the toolbar_theme attribute, and if that attribute is missing the accent stays as it was.
     * The tint is the theme's secondary colour for that accent, or the accent itself. Play, pause,
     * previous, next, title and both time labels get the accent; the two indicators get the tint.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            final int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeResource));
                this.accentColor = accentColor;
            }
        }
        else {
            this.accentColor = accentColor;
        }
        this.tintColor = this.accentColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.accentColor);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        final TextView currentView = (TextView)this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalView = (TextView)this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }
    
    /**
     * First stage of setting a sound: stores the request and asks the user to open the system
     * screen for writing settings. OK starts it with request code 50 for onActivityResult; the
     * negative button or a cancel clears the request.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings screen on this application's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                        Audio622049.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio622049.this.pendingRequestCode = -1;
                        Audio622049.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio622049.this.pendingRequestCode = -1;
                Audio622049.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Below API 23 writing settings needs no separate grant.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }
    
    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the grant
     * is now held and a request is still pending, the storage stage runs next; without the grant
     * the request is dropped. Every result also reaches the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * True for a non-null URL that differs from lastBadPage; null gives false.
     */
    private boolean isNewBadPage(final String url) {
        return url != null && !url.equals(this.lastBadPage);
    }
    
    /**
     * One listener serves both buttons and tells them apart by which; the cancel listener covers
     * back presses and taps outside.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Managed dialogs: 3 is the indeterminate progress shown while track info loads, 2 is the
     * track info dialog. Each is created once and refilled by onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog so its next show is
                // built afresh; with no task running the cancel only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio622049.this.currentTask != null) {
                            Audio622049.this.currentTask.cancel(true);
                            Audio622049.this.currentTask = null;
                            Audio622049.this.pendingItem = null;
                            Audio622049.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Both OK and cancel clear showingTrackInfo, so a recreated activity does
                        // not keep treating the dialog as open.
                        Audio622049.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio622049.this.showingTrackInfo = false;
                    }
                }).create();
            }
        }
    }
    
    /**
     * For dialog 2, sets the title and shows or hides the artist, album, year, statistics and
     * description sections. For dialog 3, starts the fetch that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text;
                    // An empty title falls back to the track_has_no_title string; the title row
                    // itself is never hidden.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    }
                    else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each section shows heading, divider and text together only for non-empty text
                // and hides all three otherwise, so no bare heading is left behind.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio622049.this.trackInfoScrollY);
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
        else if (id == 3) {
            // Live streams use MetadataFetchTask unless their URL equals lastBadPage, in which
            // case empty metadata is shown at once. Assets use AssetInfoTask on a descriptor
            // opened from the app's assets; other items use StreamInfoTask on the URL. With no
            // pending item, Audio622049Closure19 is posted.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (this.isNewBadPage(item.url)) {
                        this.pendingItem = item;
                        final Audio622049Closure16 callback = new Audio622049Closure16(this, item);
                        final MetadataFetchTask liveTask = new MetadataFetchTask(callback);
                        // currentTask is set before execute so the progress dialog's cancel can
                        // reach the task from the start.
                        this.currentTask = liveTask;
                        liveTask.execute(new String[] { item.url });
                        return;
                    }
                    this.showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                final Audio622049Closure17 callback = new Audio622049Closure17(this, item);
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.currentTask = assetTask;
                    try {
                        final String url = item.url;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // The asset path is folder/url when the playlist has a non-empty folder.
                        // Example: folder tracks and url a.mp3 give tracks/a.mp3; no folder gives
                        // a.mp3.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                    }
                    catch (IOException ex) {
                        // openFd failed: the pending state is cleared and Audio622049Closure18 is
                        // posted with the item instead of starting a task.
                        ex.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio622049Closure18(this, item));
                        }
                    }
                    return;
                }
                final StreamInfoTask streamTask = new StreamInfoTask(callback);
                this.currentTask = streamTask;
                streamTask.execute(new String[] { item.url });
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Audio622049Closure19(this));
            }
        }
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * Inflates the list menu, pins the share action with its icon or removes it, and keeps the
     * refresh item only when needRefreshAction is set. A spinner start deferred by
     * startRefreshSpinner is carried out here now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressRunning) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    /**
     * Handles the options menu. goto_current_track only shows a toast; repeat items need a
     * playlist; share builds a text intent; stop sends the service's stop action. The shuffle
     * items set the mode but report false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding so refreshPlaylistView can restore
                // it when the new playlist arrives.
                this.saveListPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text, in order of preference: the service's now-playing text plus the
                // current item's URL, then describeItem for the screen's current row, then the
                // listening_to string with ActivityIndex's title. Example: now-playing text Song
                // with URL u gives listening_to for Song, a space and u.
                String listeningTo = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        listeningTo = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningTo = this.describeItem(this.playlist.getCurrentItem());
                }
                String text = listeningTo;
                if (listeningTo.length() == 0) {
                    text = this.getString(R.string.listening_to, ActivityIndex.getTitle(this, this.shareChannel));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }
    
    /**
     * Checks the shuffle and repeat submenu items that match the effective modes; OFF and any
     * value not listed fall back to repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem((this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode effectiveRepeatMode = this.getEffectiveRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (effectiveRepeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Saves the dialog and fetch state, the refresh flags and the status text. The scroll offset
     * is read from the live view and written only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            // Only a pending fetch is stored; onCreate treats its presence as track info pending.
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadPage);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Scrolls to the first row saved by saveListPosition in this activity's own preferences file,
     * or row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    private void saveListPosition() {
        if (this.layoutManager != null) {
            // No fully visible row yields -1, which is stored as 0 so restoreListPosition gets a
            // valid row.
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", first);
                    if (this.playlist != null) {
                        // Player state and current track are saved beside the list row when a
                        // playlist exists.
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio622049_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /**
     * Returning to an expandable playlist refreshes the ad and reloads according to the manager's
     * last status: EXPANDED expands again, SAVED loads with a limit of 86400000 ms, which is 24
     * hours; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio622049_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The visible list row is saved on every pause.
        this.saveListPosition();
        this.retainingConfig = false;
    }
    
    /**
     * Dispatches the control strip. Play hands the screen's playlist to the service and plays its
     * current index; pause and stop forward to the service; previous and next go to the service
     * only when it holds this playlist and otherwise move the screen's own index; the indicators
     * toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int currentIndex;
                    if (this.playlist != null) {
                        // getCurrentIndex may be -1 when no row is current and is sent unchanged;
                        // 0 is used only when there is no playlist.
                        currentIndex = this.playlist.getCurrentIndex();
                    }
                    else {
                        currentIndex = 0;
                    }
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Without the service on this playlist, previous and next only move the list's
                // current row and redraw it; nothing plays.
                if (this.isServicePlaylistCurrent()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isServicePlaylistCurrent()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (this.getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own toast.
                final Playlist.RepeatMode effectiveRepeatMode = this.getEffectiveRepeatMode();
                switch (effectiveRepeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Cancels any fetch and drops the service and pending item before the superclass tears down;
     * unbinding happens in onStop, not here.
     */
    @Override
    public void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public void onStart() {
        // Binds both services, registers the four local receivers and syncs the controls. Each
        // step is guarded by its flag or null check, so onStart running again without onStop does
        // not bind or register twice.
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Both flags must be false: serviceBinding prevents a second bind while the first is still
        // connecting.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE starts the service if needed. The START action only identifies
            // the binding intent.
            final Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // The cache service is bound whenever it is not bound; its connection starts the first
            // reconcile.
            this.bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Player broadcasts: state, now-playing text, position, track change and error, all in the
        // DEFAULT category.
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.cacheReceiver == null) {
            final IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheIntentFilter);
        }
        // Results from SetRingtoneService: sound set or error.
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        // Playlist manager results under this screen's own action prefix: loaded, not loaded,
        // saved, expanded and error.
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev731714.app805204.Audio622049.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev731714.app805204.Audio622049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev731714.app805204.Audio622049.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev731714.app805204.Audio622049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev731714.app805204.Audio622049.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Syncs the controls before binding completes, so they show the idle state until the
        // service connects.
        this.syncPlayerState();
    }
    
    @Override
    public void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // cancels the reconcile, unbinds both services, unregisters the receivers and drops cached
        // views, undoing what onStart set up.
        super.onStop();
        if (this.playlistExpandable && !Audio622049_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.resetBlinkTimer();
        this.trackTitleView = null;
        // Clearing seekBar makes any progressUpdater already posted return without reposting.
        this.seekBar = null;
        this.stopRefreshSpinner();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Sets up views and restored state, then obtains the playlist in one of three ways: wait for a
     * load or expansion the manager is already running, ask the manager to load the saved file for
     * an expandable playlist, or build it in place from the resource arrays.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Must be set before onStart, which registers receivers through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio622049_activity_title);
        // The music controls come from a ViewStub; if inflation yields nothing the stub is hidden.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id instead of taking the stub's.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Set when the track info dialog was showing or its data was still being fetched.
        boolean trackInfoPending;
        if (bundle != null) {
            // Restores what onSaveInstanceState wrote; a saved pending item also counts as track
            // info pending.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadPage = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored status text is shown at once, before any service binds.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        boolean fromNotification;
        final Intent intent = this.getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh launch, so recreation does not replay it.
            if (bundle == null) {
                this.autoPlayTrack_ = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }
        // startupPlay needs a fresh launch that did not come from the notification.
        this.startupPlay = bundle == null && !fromNotification;
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made.
        if (!Audio622049_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio622049_track_types, R.array.Audio622049_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Max age is 86400000 ms, 24 hours, normally, and 0 when the track info dialog was
                // showing or its fetch was pending before recreation.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the effective modes and the class name as id, then shown.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio622049/playlist_75";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio622049_track_files, R.array.Audio622049_track_titles, R.array.Audio622049_track_descriptions, R.array.Audio622049_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getEffectiveShuffleMode();
                resourceExpander.repeatMode = this.getEffectiveRepeatMode();
                resourceExpander.playlistId = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // The flags are recomputed only on a fresh launch; after recreation the restored
            // values stand. An expansion already in progress restarts the spinner.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio622049_track_types, R.array.Audio622049_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio622049_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // window is the WINDOW_SERVICE name; the rotation is recorded when a display is returned.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColors to derive the accent from the toolbar theme.
        this.applyToolbarColors(-1);
    }
    
    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // A service with no playlist simply receives the new one. Otherwise, if the service's
        // playlist does not equal the new one, a different playlist leaves the service untouched
        // and returns, while the same playlist carries the service's current track over. The
        // service's player state is then copied onto the new list before it is handed over.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's index is kept only if it still points at the playing item;
                    // otherwise the item is searched by identity, then by URL. Example: index -1
                    // and the playing item's URL found at 5 in the new list makes 5 current; if
                    // neither search finds it, the new list's index is left alone.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(item.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied so the new list reports the service's playing, paused or stopped state.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * Reconciles the cache service's per-URL records with the files on disk and, when the service
     * plays this playlist, with the player's state, on a background thread. doInBackground returns
     * whether any record changed, and onPostExecute redraws the list only then and only if not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio622049 activity;
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final Object doInBackground(final Object[] items) {
            final Playlist playlist = this.activity.playlist;
            final AudioService audioService = this.activity.audioService;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // The caching and auto-download settings are read once per pass.
                final boolean keepCachedFiles = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    final boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist the empty item stands in, so no row
                    // counts as the playing one.
                    final AudioItem audioItem = sameAs ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    // The loop checks isCancelled on each row, so onStop's cancel ends a long pass
                    // early.
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String url = item.url;
                        final boolean sameItem = item.matches(audioItem);
                        if (this.activity.cacheService.containsItem(url)) {
                            final CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                            // A record flagged cached loses the flag when caching is off or its
                            // file is gone.
                            if (cacheItem.cached) {
                                if (!(keepCachedFiles && hasCachedFile(this.activity, cacheItem.fileName))) {
                                    this.activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record not yet flagged is flagged when caching is
                                // on and the file exists, and reset to NONE otherwise.
                                if (keepCachedFiles && hasCachedFile(this.activity, cacheItem.fileName)) {
                                    this.activity.cacheService.setItemFlag(url, true);
                                }
                                else {
                                    this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            final CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, queued downloadable non-live items are
                            // started; PLAYING or STREAMING records for rows other than the
                            // playing one become STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.activity.cacheService.download(item.url);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !sameItem)) {
                                this.activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The playing row's record follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and unchanged in any other state.
                        if (sameAs && sameItem) {
                            CacheItem.CacheState cacheState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.cacheService.setItemState(url, cacheState);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without a player only the cached flags are reconciled; play states are left
                    // as they are.
                    final int size = playlist.size();
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            final String url = item.url;
                            if (this.activity.cacheService.containsItem(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (keepCachedFiles && hasCachedFile(this.activity, cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCachedFiles && hasCachedFile(this.activity, cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        this.activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                final AudioCacheService cacheService = this.activity.cacheService;
            }
            return changed;
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            // Skipped when cancelled, when nothing changed, or when the list view is gone.
            final Boolean changed = (Boolean)result;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Mirrors player broadcasts onto the controls, ignoring every one of them while the service
     * does not hold this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio622049.this.isServicePlaylistCurrent()) {
                return;
            }
            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a zeroed bar and label.
                    case Preparing: {
                        if (Audio622049.this.audioService != null) {
                            Audio622049.this.setTrackTitle(Audio622049.this.audioService.getNowPlayingText());
                        }
                        Audio622049.this.updatePlayPauseButtons(true);
                        Audio622049.this.resetBlinkTimer();
                        if (Audio622049.this.seekBar != null) {
                            Audio622049.this.seekBar.setProgress(0);
                        }
                        Audio622049.this.setCurrentTime("0:00");
                        break;
                    }
                    // Stopped zeroes the controls and clears the title, unless it already reads
                    // no_track.
                    case Stopped: {
                        if (Audio622049.this.seekBar == null) {
                            Audio622049.this.seekBar = (SeekBar)Audio622049.this.findViewById(R.id.seekbar);
                        }
                        if (Audio622049.this.seekBar != null) {
                            Audio622049.this.seekBar.setProgress(0);
                        }
                        Audio622049.this.setCurrentTime("0:00");
                        Audio622049.this.updatePlayPauseButtons(false);
                        Audio622049.this.resetBlinkTimer();
                        if (Audio622049.this.statusText != null && !Audio622049.this.statusText.equals(Audio622049.this.getString(R.string.no_track))) {
                            Audio622049.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing resyncs fully, which restarts the once-a-second progress refresh,
                    // and stops any blink.
                    case Playing: {
                        Audio622049.this.syncPlayerState();
                        Audio622049.this.updatePlayPauseButtons(true);
                        Audio622049.this.resetBlinkTimer();
                        break;
                    }
                    // Paused shows play and starts blinking the elapsed label.
                    case Paused: {
                        Audio622049.this.updatePlayPauseButtons(false);
                        if (Audio622049.this.blinkTimer != null) {
                            Audio622049.this.blinkTimer.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change so the rows follow the player.
                final RecyclerView.Adapter adapter = Audio622049.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio622049.this.seekBar != null) {
                    // The position arrives in the SEEK_POSITION extra, defaulting to 0.
                    final int intExtra = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    Audio622049.this.seekBar.setProgress(intExtra);
                    Audio622049.this.setCurrentTime(TimeFormatter.format(intExtra));
                }
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no_track; a non-empty text is blanked while the service is
                // stopped and the title is not the no_track placeholder.
                String text = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio622049.this.getString(R.string.no_track);
                }
                else if (Audio622049.this.audioService != null && Audio622049.this.audioService.getState() == AudioService.PlayerState.Stopped && Audio622049.this.statusText != null && !Audio622049.this.statusText.equals(Audio622049.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio622049.this.setTrackTitle(text);
            }
            else if (!"com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED leads to no action here; ERROR puts its message in the title view
                // when present.
                final String stringExtra = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (stringExtra != null) {
                    Audio622049.this.setTrackTitle(stringExtra);
                }
            }
        }
    }
    
    /**
     * Registered for cache status broadcasts; its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Receives playlist manager results: a loaded or expanded playlist replaces the screen's,
     * takes the effective modes and is merged with the service; not loaded triggers an expansion;
     * an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.Audio622049.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean attachToService = true;
                // Decided against the screen's previous playlist, before it is replaced: attach
                // when the service exists and holds either no playlist or the same one.
                if (Audio622049.this.audioService == null || (Audio622049.this.audioService.getPlaylist() != null && !Audio622049.this.audioService.getPlaylist().isSamePlaylist(Audio622049.this.playlist))) {
                    attachToService = false;
                }
                final Playlist.RepeatMode effectiveRepeatMode = Audio622049.this.getEffectiveRepeatMode();
                final Playlist.ShuffleMode effectiveShuffleMode = Audio622049.this.getEffectiveShuffleMode();
                // The playlist arrives through the manager's static slot, not in the broadcast; a
                // null slot leaves everything unchanged.
                final Playlist loadedPlaylist = Audio622049_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio622049.this.playlist = loadedPlaylist;
                    Audio622049.this.playlist.repeatMode = effectiveRepeatMode;
                    Audio622049.this.playlist.shuffleMode = effectiveShuffleMode;
                    Audio622049.this.syncServicePlaylist(Audio622049.this.playlist);
                    Audio622049.this.refreshPlaylistView();
                    Audio622049.this.updateShuffleIndicator(Audio622049.this.getEffectiveShuffleMode());
                    Audio622049.this.updateRepeatIndicator(Audio622049.this.getEffectiveRepeatMode());
                    // A loaded playlist is sent back for saving with the modes just applied.
                    Audio622049.this.savePlaylist();
                    if (attachToService) {
                        Audio622049.this.audioService.setPlaylist(Audio622049.this.playlist);
                        Audio622049.this.audioService.startIndex = 0;
                    }
                    // Controls and blink are refreshed because the service may now count as
                    // holding this playlist.
                    Audio622049.this.syncPlayerState();
                    if (Audio622049.this.audioService != null && Audio622049.this.isServicePlaylistCurrent() && Audio622049.this.audioService.getState() == AudioService.PlayerState.Paused && Audio622049.this.blinkTimer != null) {
                        Audio622049.this.blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev731714.app805204.Audio622049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no playlist loaded, the list is rebuilt from the resource arrays.
                Audio622049.this.expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app805204.Audio622049.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attachToService = true;
                if (Audio622049.this.audioService == null || (Audio622049.this.audioService.getPlaylist() != null && !Audio622049.this.audioService.getPlaylist().isSamePlaylist(Audio622049.this.playlist))) {
                    attachToService = false;
                }
                final Playlist.RepeatMode effectiveRepeatMode = Audio622049.this.getEffectiveRepeatMode();
                final Playlist.ShuffleMode effectiveShuffleMode = Audio622049.this.getEffectiveShuffleMode();
                final Playlist loadedPlaylist = Audio622049_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    Audio622049.this.playlist = loadedPlaylist;
                    Audio622049.this.playlist.repeatMode = effectiveRepeatMode;
                    Audio622049.this.playlist.shuffleMode = effectiveShuffleMode;
                    Audio622049.this.syncServicePlaylist(Audio622049.this.playlist);
                    Audio622049.this.refreshPlaylistView();
                    Audio622049.this.updateShuffleIndicator(Audio622049.this.getEffectiveShuffleMode());
                    Audio622049.this.updateRepeatIndicator(Audio622049.this.getEffectiveRepeatMode());
                    if (attachToService) {
                        Audio622049.this.audioService.setPlaylist(Audio622049.this.playlist);
                        Audio622049.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not a playlist arrived.
                Audio622049.this.stopRefreshSpinner();
            }
            else if (!"com.mivorio.dev731714.app805204.Audio622049.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev731714.app805204.Audio622049.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action; for ERROR only the ERROR_EXPANDING status stops
                // the spinner, and an unknown status name makes valueOf throw.
                final String stringExtra = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            Audio622049.this.stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Receives SetRingtoneService results; neither RINGTONE_SET nor ERROR changes the screen here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action);
        }
    }
}
