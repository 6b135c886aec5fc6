/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * hands it to a bound AudioService for playback, while the seek bar, time labels, title and
 * play/pause buttons follow the service's state. Loading, expanding and saving the playlist go
 * through intents to Audio621939_PlaylistManager, whose results return as local broadcasts to
 * PlaylistManagerReceiver; player updates reach AudioServiceReceiver. A second binding to
 * AudioCacheService lets CacheSyncTask reconcile each item's cache state, and lets the context
 * menu download, cancel, reset or delete cached audio, or set a track as ringtone, notification or
 * alarm sound after permission checks. onStart binds both services and registers the receivers and
 * onStop undoes them; playlist, audioService and audioCacheService stay null until the matching
 * load or connection completes, so most methods test them first.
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

public class Audio621939 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean restoreAllowed;
    /**
     * Shared by every instance and created once in the static initializer; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper helper;
    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder in playlistConnection and cleared in onDestroy; it is null until the
     * first connection, so every caller checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; CacheSyncTask and the download, cancel and delete menu
     * actions use it, and some of those actions fall back to starting AudioCacheService with an
     * intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache states, started on cache connection and again by
     * refreshPlaylistView; onStop cancels it.
     */
    private CacheSyncTask metadataCacheTask;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text; saved in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info dialog is being prepared; non-null means a fetch is wanted or running, and
     * onCreate treats a restored value as a pending info request.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * Stream url that isNewHtml compares against; a live stream with this url shows empty metadata
     * instead of starting a fetch. Being volatile, a write from any thread is seen by the next
     * read.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays need expanding through the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; whichever of the service
     * connection or refreshPlaylistView has both a playlist and a service first consumes it and
     * starts track 0 if allowed.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once the menu item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshMenuItem stays null.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is shown; cleared by its OK button or cancel, and saved
     * across recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader playlistLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no icon; the value is passed to ActivityIndex.getTitle to build the fallback share
     * text.
     */
    int iconResId = -1;
    /**
     * Tone request held across permission prompts: 1 ringtone, 2 notification, 3 alarm, -1 none.
     * The same 1 to 3 value serves as the permission request code.
     */
    private int pendingToneType;
    /**
     * Playlist position of the track for the pending tone request, -1 when none.
     */
    private int pendingTrackIndex;
    private PlayerType playerType;
    private Toast toast;
    private int accentColor;
    private int iconColor;
    /**
     * True only between onServiceConnected and onStop or a disconnect; it decides whether
     * playTrackAt must bind and whether onStop unbinds.
     */
    private boolean serviceBound;
    /**
     * Set as soon as a bind to AudioService is issued, so onStart does not issue a second one
     * while the first is still pending.
     */
    private boolean bindRequested;
    private boolean showRingtoneItem;
    private boolean showNotificationItem;
    private boolean showAlarmItem;
    private boolean showShareItem;
    private boolean showShareMenu;
    private boolean blinkVisible;
    private final Handler handler;
    /**
     * Display rotation read in onCreate; stays -1 if no default display is returned.
     */
    private int rotation;
    /**
     * Track index passed in the launch intent as AutoPlayTrack, read only when there is no saved
     * state; -1 means none, and it takes priority over autoPlayPending.
     */
    private int autoPlayTrack;
    private ServiceConnection playlistConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinker;
    private Runnable progressUpdater;

    static {
        Audio621939.restoreAllowed = true;
        Audio621939.helper = new MivorioActivity.ActivityHelper();
    }

    public Audio621939() {
        super();
        // The -1 values mean nothing is pending; pendingToneType and pendingTrackIndex must both
        // differ from -1 before onActivityResult resumes a tone request.
        this.pendingToneType = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.iconColor = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.showRingtoneItem = true;
        this.showNotificationItem = true;
        this.showAlarmItem = true;
        this.showShareItem = true;
        this.showShareMenu = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.rotation = -1;
        this.autoPlayTrack = -1;
        // Receives the AudioService binding: it refreshes the controls, reconciles this screen's
        // playlist with the service's, then handles any auto-play asked for at launch.
        this.playlistConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder carries a reference to the service; get() may yield null, which is
                // why the steps below test audioService again.
                Audio621939.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio621939.this.serviceBound = true;
                // The controls are refreshed before the playlists are reconciled, so they first
                // reflect whatever the service was already playing.
                Audio621939.this.refreshPlayerState();
                if (Audio621939.this.audioService != null && Audio621939.this.isServicePlaylistCurrent()
                        && Audio621939.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    Audio621939.this.startBlink();
                }
                // If the service already holds a non-empty copy of this playlist, that copy is
                // adopted, keeping its current index and state; if the service holds nothing, this
                // screen's playlist is pushed to it; a different non-empty playlist in the service
                // is left alone.
                if (Audio621939.this.playlist != null && Audio621939.this.audioService != null) {
                    final Playlist playlist = Audio621939.this.audioService.getPlaylist();
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio621939.this.playlist.isSamePlaylist(playlist)) {
                            Audio621939.this.playlist = playlist;
                            // startIndex is reset to 0 and auto-start is turned off each time the
                            // service's playlist is set or adopted, so binding alone never starts
                            // playback.
                            Audio621939.this.audioService.startIndex = 0;
                            Audio621939.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio621939.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        Audio621939.this.audioService.setPlaylist(Audio621939.this.playlist);
                        Audio621939.this.audioService.startIndex = 0;
                        Audio621939.this.audioService.setAutoPlay(false);
                    }
                    // After the reconciliation, samePlaylist is false only when the service kept
                    // another playlist.
                    final boolean samePlaylist = Audio621939.this.playlist.isSamePlaylist(Audio621939.this.audioService.getPlaylist());
                    // Auto-play is allowed when the service is preparing, or when it is paused on
                    // another playlist. Paused on this same playlist gives false, so a launch
                    // never restarts a paused track of this list.
                    final boolean mayAutoPlay = Audio621939.this.audioService.isPreparing() || (Audio621939.this.audioService.isPaused() && !samePlaylist);
                    // A track named in the launch intent wins over the generic start at 0; both
                    // requests are consumed here whether or not playback started, so a later
                    // reconnect cannot replay them.
                    if (Audio621939.this.autoPlayTrack >= 0) {
                        if (mayAutoPlay) {
                            Audio621939.this.playTrackAt(Audio621939.this.autoPlayTrack);
                        }
                        Audio621939.this.autoPlayTrack = -1;
                        Audio621939.this.autoPlayPending = false;
                    }
                    else if (Audio621939.this.autoPlayPending) {
                        if (mayAutoPlay) {
                            Audio621939.this.playTrackAt(0);
                        }
                        Audio621939.this.autoPlayPending = false;
                    }
                }
                // Shuffle and repeat icons are redrawn after every connection, since
                // getShuffleMode and getRepeatMode may fall back to the service's values.
                Audio621939.this.updateModeIndicators();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio621939.this.serviceBound = false;
            }
        };
        // Receives the AudioCacheService binding; once the reference is stored it selects the
        // cache files and starts a CacheSyncTask, which does nothing while audioCacheService is
        // null.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                Audio621939.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio621939.this.cacheBound = true;
                // The service switches to the shared cache file first and then merges this
                // screen's own file into it; the sync task starts only after both calls.
                Audio621939.this.audioCacheService.switchFile("audio_cache.dat");
                Audio621939.this.audioCacheService.mergeFile("Audio621939_cache.dat");
                Audio621939.this.metadataCacheTask = new CacheSyncTask();
                Audio621939.this.metadataCacheTask.owner = Audio621939.this;
                Audio621939.this.metadataCacheTask.execute();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio621939.this.cacheBound = false;
                Audio621939.this.playlistLoadTask = null;
            }
        };
        // Timer callback for the paused-state blink of the current-time label; startBlink starts
        // it, and resetTitleBlink stops it and leaves the label visible.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio621939.this.currentTimeView != null) {
                    // Each tick flips visibility, so the current-time text blinks with half the
                    // timer period visible and half hidden (INVISIBLE, keeping its layout
                    // space).
                    if (Audio621939.this.blinkVisible) {
                        Audio621939.this.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else {
                        Audio621939.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Audio621939.this.blinkVisible = !Audio621939.this.blinkVisible;
                }
            }
        });
        // Updates the seek bar and current-time label from the service, then reposts itself every
        // 1000 ms while the service is playing; once playback stops the chain ends until
        // refreshPlayerState posts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio621939.this.audioService != null) {
                    if (Audio621939.this.seekBar != null) {
                        final int position = Audio621939.this.audioService.getPosition();
                        // A position of -1 shows 0:00; the raw -1 is still passed to setProgress,
                        // which the seek bar clamps to its minimum.
                        if (position != -1) {
                            Audio621939.this.seekBar.setProgress(position);
                            Audio621939.this.setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else {
                            Audio621939.this.seekBar.setProgress(position);
                            Audio621939.this.setCurrentTimeText("0:00");
                        }
                        if (Audio621939.this.audioService.isPlaying()) {
                            Audio621939.this.seekBar.postDelayed(Audio621939.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }
    
    /**
     * Static forwarder to the private showTrackInfo, reachable through a plain reference to the
     * activity.
     */
    static void showStreamMetadata(final Audio621939 audio, final AudioItem item, final TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }
    
    /**
     * Builds the share text for one item. Example: title Blue, no artist, album Kind, year 1959
     * gives Blue (Kind, 1959); artist and year only give Blue (Art, 1959); year only gives Blue
     * (1959). When the item has a url it follows after a space.
     */
    private String describeItem(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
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
                text = audioItem.hasUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            }
            else {
                final String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        // Every path goes through the listening_to format string, so even a null item yields that
        // string with an empty argument.
        return this.getString(R.string.listening_to, text);
    }
    
    /**
     * Records the request, then either asks for storage write permission or, if it is already
     * granted, applies the tone at once. Example: alarm for row 4 without permission and no
     * rationale stores (3, 4) and requests permission with code 3; onRequestPermissionsResult case
     * 3 then calls setAsTone(4, TYPE_ALARM).
     */
    private void applyToneOrRequestPermission(final int toneType, final int trackIndex) {
        this.pendingToneType = toneType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog comes first; only
            // its positive button issues the request, using the stored pendingToneType as request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // Any answer other than positive clears the pending request.
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio621939.this.pendingToneType = -1;
                                Audio621939.this.pendingTrackIndex = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio621939.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio621939.this.pendingToneType);
                                return;
                            }
                            default: {
                                Audio621939.this.pendingToneType = -1;
                                Audio621939.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio621939.this.pendingToneType = -1;
                        Audio621939.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The pending values stay set here because onRequestPermissionsResult reads
            // pendingTrackIndex once the user answers.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, toneType);
            return;
        }
        // Menu tone codes 1, 2 and 3 are mapped to the RingtoneManager types; any other code does
        // nothing but still clears the pending request below.
        switch (toneType) {
            case 1: {
                this.setAsTone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsTone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsTone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.pendingToneType = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * maxAgeMillis is the maximum age in milliseconds for a stored playlist; 0 asks for a fresh
     * load.
     */
    private void requestPlaylistLoad(final long maxAgeMillis) {
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts
        // that onStart registers for; on NOT_LOADED it falls back to expandPlaylist.
        final Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621939.PlaylistManager.action.LOAD", null, this, Audio621939_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621939_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    // Fills the track info fields from the stream metadata, if any.
    private void fillTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        String shoutcast;
        // Comparison with TrackMetadata.empty() is by reference, so only that exact instance
        // counts as no metadata.
        if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title is the item title, a blank line, then the song,
            // for example Station, empty line, Song; with no song title it is just the item title.
            this.trackInfoTitle = trackMetadata.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle() : audioItem.title;
            // Five lines: online or offline status, current and unique listeners, peak, maximum,
            // and bitrate, separated by the platform line separator.
            shoutcast = new StringBuilder()
                    .append(this.getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(trackMetadata.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(trackMetadata.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(trackMetadata.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied so onPrepareDialog hides those sections; only title,
        // the stream statistics and the description can show.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }
    
    /**
     * Clears the fetch state at once, then on the handler replaces the progress dialog 3 with the
     * info dialog 2, filling the fields and resetting the scroll first so onPrepareDialog reads
     * the new values.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
        this.metadataTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio621939.this.removeDialog(3);
                    Audio621939.this.fillTrackInfo(audioItem, trackMetadata);
                    Audio621939.this.trackInfoScrollY = 0;
                    Audio621939.this.showingTrackInfo = true;
                    Audio621939.this.showDialog(2);
                    Audio621939.this.isNewHtml(audioItem.url);
                }
            });
        }
    }
    
    /**
     * SEQUENTIAL shows the plain shuffle icon in iconColor; SHUFFLE tints the icon in accentColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.iconColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies the mode to this screen's playlist and the service's, redraws the icon, persists it
     * under PLAYLIST_MODE, then shows the optional message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when its order differs from this screen's;
            // if both hold the same shuffled order it is left as is, so one order is shared.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // Persisted as the enum name, which loadShuffleMode reads back with valueOf.
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * OFF shows the plain repeat icon in iconColor, ONE_TRACK the repeat-one icon in accentColor,
     * ALL_TRACKS the plain icon in accentColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.iconColor;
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
                    imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * The service gets the mode first, then the local playlist; it is persisted under REPEAT_MODE
     * and read back by loadRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        if (audioPrefs != null) {
            final SharedPreferences.Editor edit = audioPrefs.edit();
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
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and outside taps.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Exactly one of the two buttons is visible after this call; each is looked up lazily if not
     * yet cached.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        int showPause;
        // The pause button shows only when playing and the service's playlist is this one;
        // otherwise play shows.
        if (playing && this.isServicePlaylistCurrent()) {
            showPause = 1;
        }
        else {
            showPause = 0;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause != 0) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause != 0) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * The stored file name is resolved to a path through the cache service; false when that
     * service is not bound or the name is null or empty.
     */
    private boolean isCachedFileAvailable(final String filePath) {
        return this.audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(this.audioCacheService.getFilePath(filePath)).exists();
    }
    
    /**
     * True for any non-null url other than the one in lastBadHtml, so a null url counts as already
     * bad.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }
    
    /**
     * Stores the request, then on the positive answer opens the system screen for modifying
     * settings for this package with request code 50; onActivityResult checks the outcome.
     */
    private void requestWriteSettingsPermission(final int toneType, final int pendingTrackIndex) {
        this.pendingToneType = toneType;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio621939.this.pendingToneType = -1;
                        Audio621939.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                        Audio621939.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio621939.this.pendingToneType = -1;
                        Audio621939.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio621939.this.pendingToneType = -1;
                Audio621939.this.pendingTrackIndex = -1;
            }
        });
    }
    
    // Hands the given playlist to the service, keeping the track the service is on.
    private void syncWithService(final Playlist playlist) {
        // Nothing is handed over while the service is unbound or the playlist is null. When the
        // service holds no playlist, the given one is handed over unchanged.
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds a playlist equal to this screen's, only the player
                // state is copied; the index is not recomputed.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service playing a different playlist keeps it; this return skips the
                    // setPlaylist call below.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Example: the service playlist is at index 2 and its item there is the
                    // service's current item, so index 2 is applied. If the service is on another
                    // item, that item is looked up in the new playlist, first as an item and then
                    // by url, say found at 5, and 5 is applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied; otherwise the new playlist keeps its own
                    // current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so views built from the new playlist show what the
                // service is doing.
                playlist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.startIndex = 0;
        }
    }
    
    /**
     * One Toast is reused, so a new message replaces the text of the one on screen rather than
     * queuing behind it.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * A value of -1 asks for the accent to be taken from the toolbar theme; if that theme
     * attribute is absent, accentColor keeps its previous value. iconColor is the theme's
     * secondary color, with the accent as fallback.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            final int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeRes));
                this.accentColor = accentColor;
            }
        }
        else {
            this.accentColor = accentColor;
        }
        // Player buttons, title and time labels use the accent, while the shuffle and repeat
        // indicators use the icon color.
        this.iconColor = this.accentColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.iconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.accentColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.accentColor);
        }
        final TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }
    
    /**
     * trackIndex is the track index; toneType is the tone value 1, 2 or 4. Every failure shows a
     * long toast and sends nothing to the service.
     */
    private void setAsTone(final int trackIndex, final int toneType) {
        // Checks run in order: external storage, playlist, valid item, not a live stream, and
        // telephony for ringtones; only when all pass is SetRingtoneService started with the item,
        // folder and type.
        if (!isStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getToneTypeLabel(toneType)), Toast.LENGTH_LONG).show();
        }
        else if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
            AudioItem item;
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            else {
                item = null;
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else if (item.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getToneTypeLabel(toneType)), Toast.LENGTH_LONG).show();
            }
            else if (!this.hasTelephony() && toneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", toneType);
                this.startService(intent);
            }
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Selects the index locally, hands the playlist to the service, and starts playback of that
     * index through a service intent; nothing happens without an adapter item or a service.
     */
    private void playTrackAt(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        // The item comes from the adapter, not the playlist, so the index must be valid for the
        // adapter's current list.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(currentIndex);
        }
        else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Cleared so setTrackTitle looks the view up again and refreshPlayerState treats the
            // title as not yet shown.
            this.trackTitleView = null;
            // The same play intent is reused for binding; bindRequested stops onStart from binding
            // again while this bind is pending.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlayerState();
        }
    }
    
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    private static String buildEventName() {
        // Always returns audio_event.
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a RingtoneManager type to its label; any other value throws, and the callers here pass
     * only the three RingtoneManager constants.
     */
    private String getToneTypeLabel(final int toneType) {
        int labelResId;
        switch (toneType) {
            case RingtoneManager.TYPE_ALARM: {
                labelResId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                labelResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                labelResId = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(toneType)));
            }
        }
        return this.getString(labelResId);
    }
    
    /**
     * Remembers the text in statusText even when the view is missing, so refreshPlayerState and
     * the receivers can compare against it.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * Publishes an empty playlist description to the manager through its static setter, then asks
     * it to expand the track arrays into that playlist and save the result; PLAYLIST_EXPANDED
     * later delivers it, and the refresh spinner runs meanwhile.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621939.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio621939_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio621939/playlist_55";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.playlistId = this.getClass().getName();
        Audio621939_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        // The four resource array ids are sent rather than their contents; the manager reads the
        // arrays itself.
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621939_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621939_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621939_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621939_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621939_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();
    }
    
    /**
     * Returns early without a RecyclerView. The first call creates the adapter, later calls swap
     * its playlist; the saved scroll position is restored in both cases.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio621939));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListIndex();
        // A playlist that arrives after the cache service connected is synced here.
        if (Audio621939.this.audioCacheService != null) {
            Audio621939.this.metadataCacheTask = new CacheSyncTask();
            Audio621939.this.metadataCacheTask.owner = Audio621939.this;
            Audio621939.this.metadataCacheTask.execute();
        }
        // Same launch auto-play rules as in the service connection: a requested track first,
        // otherwise track 0 when autoPlayPending is set, and only when the service is preparing or
        // paused on another playlist.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Without a pending request the method returns before autoPlayPending is touched,
                // which is then already false.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }
    
    private SharedPreferences getAudioPrefs() {
        // Mode preferences are shared under one fixed file name, separate from the per-activity
        // preferences used for the list position.
        return this.getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * loadRepeatMode returns a value whenever the preferences object exists, so the playlist,
     * service and OFF fallbacks apply only when getAudioPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same fallback order as getRepeatMode: stored value, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name; with nothing stored the OFF name is used.
        return audioPrefs != null ? Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }
    
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences audioPrefs = this.getAudioPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
        // constant name; with nothing stored the SEQUENTIAL name is used.
        return audioPrefs != null ? Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }
    
    /**
     * Reads the position saved by saveListIndex from this activity's own preferences, 0 when
     * absent, and scrolls the list there.
     */
    private void restoreListIndex() {
        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    private void saveListIndex() {
        if (this.layoutManager != null) {
            // The first completely visible row is stored; -1, no such row, is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    // The player state and current track are written only when a playlist exists;
                    // the list position is written in either case.
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }
    
    /**
     * True when the service holds a playlist that isSamePlaylist matches to this screen's; most
     * controls act on the service only in that case.
     */
    private boolean isServicePlaylistCurrent() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    private boolean canWriteSettings() {
        // Before Android M no runtime grant exists for writing system settings, so it is treated
        // as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }
    
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        // A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    
    private static boolean isStorageMounted() {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }
    
    /**
     * With no refresh menu item yet, the request is remembered and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startProgressWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }
    
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Rebuilds all player controls from the service. Controls are enabled and filled only when the
     * service plays this screen's playlist; otherwise everything resets to 0:00, no_track and the
     * play button.
     */
    private void refreshPlayerState() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isServicePlaylistCurrent()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's text replaces the title only when no title is shown yet or it
                    // reads no_track, so a newer text set by a broadcast is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String format;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        format = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        format = "0:00";
                    }
                    this.setCurrentTimeText(format);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Restarts the one-second progress chain when playback is running.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service plays this playlist; the label
                // still follows the thumb otherwise.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio621939.this.audioService != null) {
                            if (Audio621939.this.isServicePlaylistCurrent()) {
                                Audio621939.this.audioService.seekTo(progress);
                            }
                            Audio621939.this.setCurrentTimeText(TimeFormatter.format(progress));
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
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.resetTitleBlink();
            // The adapter is refreshed so rows drop any playing highlight.
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621939.PlaylistManager.action.SAVE", null, this, Audio621939_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621939_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE intent starts, so
        // the manager has it to save.
        Audio621939_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }
    
    /**
     * Does nothing if either the timer or the label is missing.
     */
    private void resetTitleBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        buildEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Each menu item's group id names the action and its item id carries the row position;
     * onContextItemSelected reads both back.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // The info entry is added only when the row has an item; the tone and share
                // entries depend on their show flags.
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and telephony, matching the check in
            // setAsTone.
            if (this.showRingtoneItem && this.hasTelephony()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationItem) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmItem) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareItem) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio621939_activity_title);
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Audio621939.helper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingToneType != -1 && this.pendingTrackIndex != -1) {
                    this.applyToneOrRequestPermission(this.pendingToneType, this.pendingTrackIndex);
                }
            }
            else {
                this.pendingToneType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Play needs a bound service; it hands the playlist over and starts its current index,
            // or index 0 when there is no playlist.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                buildEventName();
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
            // Previous and next go to the service when it plays this playlist; otherwise they only
            // move the local selection and redraw the list, with a toast when there is no
            // playlist.
            if (this.isServicePlaylistCurrent()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (this.isServicePlaylistCurrent()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // A plain toggle between SEQUENTIAL and SHUFFLE, starting from the effective current
            // mode.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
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
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Groups 6 and 1 to 4 come from onCreateItemContextMenu; 11 to 19 are also handled here.
        // Each uses the item id as the row index.
        switch (menuItem.getGroupId()) {
            // Info: the item is stored in pendingItem and dialog 3 is shown; onPrepareDialog for
            // dialog 3 starts the fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Tone entries need the settings-write grant first; with it the flow continues to the
            // storage check, without it the settings screen is offered.
            case 1: {
                if (this.showRingtoneItem) {
                    if (this.canWriteSettings()) {
                        this.applyToneOrRequestPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.showNotificationItem) {
                    if (this.canWriteSettings()) {
                        this.applyToneOrRequestPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.showAlarmItem) {
                    if (this.canWriteSettings()) {
                        this.applyToneOrRequestPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            // Share builds a plain-text send intent from describeItem; a null item or missing
            // playlist gives a toast and no intent.
            case 4: {
                if (this.showShareItem) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String description = this.describeItem(item);
                            final String text = description.length() == 0
                                    ? this.getString(R.string.listening_to, ActivityIndex.getTitle(this, this.iconResId)) : description;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            // Download and play: a pending play intent for this row is built so playback can start
            // once the file is ready, then the download starts through the bound cache service or,
            // when unbound, through a DOWNLOAD command.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the two PendingIntents from
                        // matching each other or earlier ones and being reused.
                        final int next = IdGenerator.next();
                        final Playlist playlist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621939_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio621939_PlaylistManager.createLoadIntent(this, "Audio621939_playlist.json");
                        // A pending load intent is passed along so the playlist file can be loaded
                        // again before the track plays.
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, next, playIntent, 0);
                        if (service != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadAudio(item.url, false, true, service);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            buildEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Download only, with AUTOPLAY false when going through the command intent.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            final Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                            this.startService(intent);
                            break;
                        }
                        this.audioCacheService.download(item.url);
                    }
                }
                break;
            }
            // Cancel needs the bound cache service; without it this does nothing.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.url);
                    }
                }
                break;
            }
            // Both groups play the row as a tap on it would.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current track of the playlist the
            // service plays.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Restart from the start: for the current track the service seeks to 0 and the stored
            // progress is reset; for any other row only the stored progress is reset, which needs
            // the cache service. The list redraws only when something was reset.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean positionReset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getUrl(itemId), 0);
                        }
                        positionReset = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress2(this.playlist.getUrl(itemId), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete the cached file, through the bound service or else through a DELETE command.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService == null) {
                            final Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                            this.startService(intent);
                            break;
                        }
                        this.audioCacheService.deleteCached(item.url);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio621939_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated view's own id, which later lookups of R.id.music_controls rely
            // on.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Set when the track info dialog was showing or being fetched.
        boolean trackInfoPending;
        // Only restored state sets the track-info flags; a restored pendingItem also counts as
        // pending so the playlist load below does not accept a cached file.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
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
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }
        boolean fromNotification = false;
        final Intent intent = this.getIntent();
        if (intent != null) {
            // The auto-play track is read only on a fresh start, so recreation cannot replay it.
            if (bundle == null) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = bundle == null && !fromNotification;
        // Avoids a second request while the manager is still loading.
        if (!Audio621939_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621939_track_types, R.array.Audio621939_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A stored playlist up to 86400000 ms, 24 hours, old is accepted; 0 forces a fresh
                // load when the info dialog is showing or pending.
                this.requestPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else {
                // A playlist needing no expansion is built from the arrays here and shown at once,
                // without the manager.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio621939/playlist_55";
                final Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(this, R.array.Audio621939_track_files, R.array.Audio621939_track_titles, R.array.Audio621939_track_descriptions, R.array.Audio621939_track_types);
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = this.getShuffleMode();
                withTracks.repeatMode = this.getRepeatMode();
                withTracks.playlistId = this.getClass().getName();
                this.playlist = withTracks.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // During a manager load the flags come from the bundle when recreated and are computed
            // only on a fresh start; the spinner shows if an expansion is in progress.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621939_track_types, R.array.Audio621939_track_files);
            }
            if (Audio621939_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 derives the colors from the toolbar theme; onToolbarSwatchReady later applies the
        // real text color.
        this.applyThemeColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio621939.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio621939.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes dialog 3, so it is built fresh
                // the next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio621939.this.metadataTask != null) {
                            Audio621939.this.metadataTask.cancel(true);
                            Audio621939.this.metadataTask = null;
                            Audio621939.this.pendingItem = null;
                            Audio621939.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon when sharing is enabled, and
        // removed otherwise.
        if (this.showShareMenu) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist can be expanded; a spinner requested
        // earlier starts now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    
    @Override
    public void onDestroy() {
        // The running info fetch is cancelled and the service reference dropped before the
        // activity goes.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // Always answers with a no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved before expansion, so refreshPlaylistView can scroll back
            // to it when the expanded playlist arrives.
            case R.id.refresh: {
                this.saveListIndex();
                this.expandPlaylist();
                buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // Repeat items act only with a playlist; otherwise the item falls through to
                // super.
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
            // Prefers the service's now-playing text and current url; without a service track it
            // describes the playlist's current item, and with nothing at all it falls back to the
            // activity title.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    // Text equal to no_track is not shared.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.describeItem(this.playlist.getCurrentItem());
                }
                final String text = shareText.length() == 0
                        ? this.getString(R.string.listening_to, ActivityIndex.getTitle(this, this.iconResId)) : shareText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle items apply their mode and still report unhandled, so super also sees them.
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
    
    @Override
    public void onPause() {
        super.onPause();
        // Saving here means the list position and player state are stored whenever the screen
        // leaves the foreground.
        this.saveListIndex();
        this.retainingConfig = false;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of the info dialog, its heading, divider and text, is shown only when its
        // text is non-empty, and hidden otherwise.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        // The saved scroll is applied after layout via post, since the text has no
                        // height before that.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio621939.this.trackInfoScrollY);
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
            // For dialog 3 the fetch starts here. Live streams use MetadataFetchTask unless the
            // url equals lastBadHtml; assets use AssetInfoTask; other items use StreamInfoTask.
            // Each task gets a callback bound to the item.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    if (this.isNewHtml(pendingItem.url)) {
                        this.pendingItem = pendingItem;
                        final Audio621939Closure16 callback = new Audio621939Closure16(this, pendingItem);
                        final MetadataFetchTask metadataFetchTask = new MetadataFetchTask(callback);
                        this.metadataTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[] { pendingItem.url });
                        return;
                    }
                    // A known bad stream url skips the network and shows the dialog with empty
                    // metadata.
                    this.showTrackInfo(pendingItem, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final Audio621939Closure17 callback = new Audio621939Closure17(this, pendingItem);
                if (pendingItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    this.metadataTask = assetInfoTask;
                    try {
                        final String uri = pendingItem.url;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // A non-empty folder is prefixed, for example folder tracks and url a.mp3
                        // open tracks/a.mp3; otherwise the url is used as the asset path.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio621939Closure18(this, pendingItem));
                        }
                        return;
                    }
                }
                final StreamInfoTask audioInfoTask = new StreamInfoTask(callback);
                this.metadataTask = audioInfoTask;
                audioInfoTask.execute(new String[] { pendingItem.url });
                return;
            }
            // Dialog 3 with no pending item, for example after a cancel, posts a callback instead
            // of starting a fetch.
            if (this.handler != null) {
                this.handler.post(new Audio621939Closure19(this));
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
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
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsTone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsTone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsTone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingToneType = -1;
        this.pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio621939_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.requestPlaylistLoad(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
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
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding with BIND_AUTO_CREATE creates the service if needed; the result arrives in
        // playlistConnection.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playlistConnection, Context.BIND_AUTO_CREATE);
        }
        // Each start binds the cache service again when not bound; cacheConnection then selects
        // the cache files and runs a sync.
        if (!this.cacheBound) {
            this.bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with the LocalBroadcastManager, so only broadcasts sent through
        // it inside this process reach them.
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.audioCacheReceiver == null) {
            final IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheReceiver, cacheIntentFilter);
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621939.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev731714.app805204.Audio621939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev731714.app805204.Audio621939.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev731714.app805204.Audio621939.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev731714.app805204.Audio621939.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Runs before any connection completes, so at this point it shows the stored state or
        // resets the controls.
        this.refreshPlayerState();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio621939_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.metadataCacheTask != null) {
            this.metadataCacheTask.cancel(true);
            this.metadataCacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playlistConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.audioCacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached view references are cleared because setTrackTitle and refreshPlayerState look
        // them up again when null.
        this.resetTitleBlink();
        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshAction();
    }
    
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColors(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            int attachToService = 1;
            // attachToService is 1 when the service has no playlist or already matches this one,
            // meaning it may take the new playlist; 0 otherwise.
            if ("com.mivorio.dev731714.app805204.Audio621939.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // attachToService is computed before this.playlist is replaced, so it compares the
                // service's playlist with the old one; it is 0 whenever the service is null, so
                // the later setPlaylist never meets a null service.
                if (Audio621939.this.audioService == null || (Audio621939.this.audioService.getPlaylist() != null && !Audio621939.this.audioService.getPlaylist().isSamePlaylist(Audio621939.this.playlist))) {
                    attachToService = 0;
                }
                final Playlist.RepeatMode repeatMode = Audio621939.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio621939.this.getShuffleMode();
                final Playlist currentPlaylist = Audio621939_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The persisted repeat and shuffle modes override whatever the loaded playlist
                    // carried.
                    Audio621939.this.playlist = currentPlaylist;
                    Audio621939.this.playlist.repeatMode = repeatMode;
                    Audio621939.this.playlist.shuffleMode = shuffleMode;
                    Audio621939.this.syncWithService(Audio621939.this.playlist);
                    Audio621939.this.refreshPlaylistView();
                    Audio621939.this.updateModeIndicators();
                    // A loaded playlist is saved straight back through the manager.
                    Audio621939.this.savePlaylist();
                    if (attachToService != 0) {
                        Audio621939.this.audioService.setPlaylist(Audio621939.this.playlist);
                        Audio621939.this.audioService.startIndex = 0;
                    }
                    Audio621939.this.refreshPlayerState();
                    // A paused service playing this playlist restarts the blink, as on connection.
                    if (Audio621939.this.audioService != null && Audio621939.this.isServicePlaylistCurrent() && Audio621939.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio621939.this.startBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev731714.app805204.Audio621939.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored file: the playlist is built by expansion, which shows the spinner
                // until PLAYLIST_EXPANDED or an error arrives.
                Audio621939.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev731714.app805204.Audio621939.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
                // asked for saving after expansion; the spinner is hidden even when the manager
                // delivered no playlist.
                if (Audio621939.this.audioService == null || (Audio621939.this.audioService.getPlaylist() != null && !Audio621939.this.audioService.getPlaylist().isSamePlaylist(Audio621939.this.playlist))) {
                    attachToService = 0;
                }
                final Playlist.RepeatMode repeatMode = Audio621939.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio621939.this.getShuffleMode();
                final Playlist currentPlaylist = Audio621939_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio621939.this.playlist = currentPlaylist;
                    Audio621939.this.playlist.repeatMode = repeatMode;
                    Audio621939.this.playlist.shuffleMode = shuffleMode;
                    Audio621939.this.syncWithService(Audio621939.this.playlist);
                    Audio621939.this.refreshPlaylistView();
                    Audio621939.this.updateModeIndicators();
                    if (attachToService != 0) {
                        Audio621939.this.audioService.setPlaylist(Audio621939.this.playlist);
                        Audio621939.this.audioService.startIndex = 0;
                    }
                }
                Audio621939.this.hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev731714.app805204.Audio621939.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app805204.Audio621939.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, as valueOf throws
                // otherwise; only ERROR_EXPANDING hides the spinner.
                final String status = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING: {
                            Audio621939.this.hideRefreshAction();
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio621939.this.isServicePlaylistCurrent()) {
                return;
            }
            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlayerState constant, since valueOf
                // rejects anything else.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a zeroed position before
                    // any progress arrives.
                    case Preparing: {
                        if (Audio621939.this.audioService != null) {
                            Audio621939.this.setTrackTitle(Audio621939.this.audioService.getNowPlayingText());
                        }
                        Audio621939.this.updatePlayPauseButtons(true);
                        Audio621939.this.resetTitleBlink();
                        if (Audio621939.this.seekBar != null) {
                            Audio621939.this.seekBar.setProgress(0);
                        }
                        Audio621939.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped blanks the title unless it already reads no_track.
                    case Stopped: {
                        Audio621939.this.resetSeekBar();
                        Audio621939.this.updatePlayPauseButtons(false);
                        Audio621939.this.resetTitleBlink();
                        if (Audio621939.this.statusText != null && !Audio621939.this.statusText.equals(Audio621939.this.getString(R.string.no_track))) {
                            Audio621939.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing rebuilds the controls through refreshPlayerState, which also
                    // restarts the one-second progress chain.
                    case Playing: {
                        Audio621939.this.refreshPlayerState();
                        Audio621939.this.updatePlayPauseButtons(true);
                        Audio621939.this.resetTitleBlink();
                        break;
                    }
                    // Paused shows play and blinks the current time.
                    case Paused: {
                        Audio621939.this.updatePlayPauseButtons(false);
                        Audio621939.this.startBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so their playing marks follow.
                final RecyclerView.Adapter adapter = Audio621939.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position comes from the broadcast extra, 0 if absent.
            if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio621939.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    Audio621939.this.seekBar.setProgress(position);
                    Audio621939.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty one is replaced by an empty title
                // while the service is stopped and the title shows something other than no_track.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Audio621939.this.audioService != null && Audio621939.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Audio621939.this.statusText != null
                            && !Audio621939.this.statusText.equals(Audio621939.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = Audio621939.this.getString(R.string.no_track);
                }
                Audio621939.this.setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with its message; TRACK_CHANGED falls through
                // with no action.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio621939.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    // Brings the cache state of each playlist item in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist, services and views the task reads; it must be set before
         * execute, as both callers do.
         */
        Audio621939 owner;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.owner.playlist;
            final AudioService audioService = this.owner.audioService;
            boolean changed = false;
            // Without a playlist or a cache service nothing changes and the result is false.
            if (playlist != null && this.owner.audioCacheService != null) {
                final boolean keepCached = CacheSettings.isCacheEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so no row counts as the playing track.
                    final boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                    final AudioItem currentItem = matches ? audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.url;
                            final boolean sameTrack = item.matches(currentItem);
                            if (this.owner.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // The cached flag survives only when caching is enabled and
                                    // the file still exists.
                                    if (!(keepCached && this.owner.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only with auto-download
                                // enabled, and never for live streams or items that are not
                                // downloadable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !sameTrack)) {
                                    // A row still marked playing or streaming that is no longer
                                    // the service's track is set to STOPPED.
                                    this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's own track gets STREAMING, PLAYING or PAUSED from the
                            // live player state; in any other state its row is left as is.
                            if (matches && sameTrack) {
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
                                this.owner.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player service only the cached flag and DOWNLOADED entries are
                    // reconciled; playback states are untouched.
                    final int size = playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.url;
                            if (this.owner.audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                                // A valid cached entry is skipped and does not count as a change.
                                if (cacheItem.cached) {
                                    if (keepCached && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        this.owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                final AudioCacheService service = this.owner.audioCacheService;
            }
            return changed;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
