/*
 * Runs a playlist screen that lists audio tracks, drives a bound playback service and a bound
 * cache service, and offers per-track actions such as setting a ringtone, sharing, downloading and
 * showing track info. The playlist is either built from resource arrays in onCreate or arrives
 * later from the playlist-manager service. The LOADED or EXPANDED broadcast then replaces the
 * playlist field, copies it into the playback service and refreshes the adapter. onStart binds
 * both services and registers the local broadcast receivers, and onStop reverses this after saving
 * an expandable playlist. Playback-state broadcasts update the seek bar, time labels, title and
 * play/pause buttons, while CacheSyncTask matches cache entries against files on disk in the
 * background. The playlist, audioService and cacheService fields are shared by all these paths,
 * and most paths check them for null because the services may not be bound yet.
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

/**
 * The activity is its own click, item-click and context-menu listener, so every button and list
 * interaction, whether from the control strip or from the PlaylistAdapter, comes back into the
 * methods of this class.
 */
public class Audio621922 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * A single helper is shared by every instance; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Created in the constructor, so it posts to the thread that constructs the activity.
     * showTrackInfo and the track-info paths in onPrepareDialog post their dialog work through it
     * instead of running it inline.
     */
    private final Handler handler;
    /**
     * Passed to ActivityIndex.getTitle to build fallback share text when no track text is
     * available; the constructor sets it to -1.
     */
    int sourceId;
    private LocalBroadcastManager broadcastManager;
    /**
     * Non-null once onServiceConnected has run; onDestroy sets it back to null. Nearly every user
     * action checks it, because binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * serviceBound is true while the playback connection is live. serviceBinding is raised before
     * each bindService call, so onStart does not bind again while a connection is pending, and
     * onStop clears both together.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Set by the cache connection. cacheBound guards unbinding in onStop, and many context-menu
     * actions fall back to starting AudioCacheService with an intent when cacheService is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The context-menu group (1, 2 or 3) and playlist row of a ringtone request waiting on a
     * permission. Both are -1 when nothing is pending, and every permission path sets or clears
     * them as a pair.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * All five flags start true in the constructor. The first four decide which entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on them;
     * shareMenuEnabled decides whether the toolbar share action is kept.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item, that is when refreshNeeded was
     * true; the refresh animation methods expand or collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Each receiver is non-null only while registered, from its creation in onStart until onStop
     * unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set up in onCreate; updatePlaybackUi and the broadcast receivers read the adapter from it to
     * redraw rows.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Control views are looked up lazily because the control strip is inflated from a ViewStub.
     * onStop drops the seek bar and title references so that the next lookup finds the current
     * views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle. It is saved in the instance state, and code compares
     * it with the no_track string to tell whether a real title is showing.
     */
    private String statusText;
    /**
     * The playlist this screen shows. It can be the very same object the playback service holds,
     * because onServiceConnected adopts the service's copy when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingLoadTask;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode;
    /**
     * The most recently started cache sync. onStop cancels it so it does not run on after the
     * screen is gone.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the earlier
     * toast instead of adding another one.
     */
    private Toast toast;
    /**
     * Both colours start with the same constant and are replaced by applyToolbarTint, which
     * onCreate calls at its end and onToolbarSwatchReady calls again when a swatch arrives.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * timeVisible is the visibility that the next blink tick will apply. The blinker runs only
     * while the service has this playlist paused.
     */
    private boolean timeVisible;
    private BlinkTimer timeBlinker;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it then controls JSON loading, saving in onStop and the onRestart reload.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It asks for track 0 to
     * start once both the playlist and the service are present, and is cleared after that
     * decision.
     */
    private boolean initialPlayPending;
    /**
     * Posted to the seek bar. It updates the position once a second and posts itself again only
     * while the service is playing.
     */
    private Runnable progressUpdater;
    /**
     * Raised when the activity is retained across a configuration change and lowered again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * refreshActive remembers that the refresh animation should run once the menu item exists.
     * refreshNeeded decides whether the refresh item stays in the menu at all. Both survive
     * recreation through the saved state.
     */
    private boolean refreshActive;
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation;
    /**
     * Row index taken from the launching intent's AutoPlayTrack extra on a fresh creation; -1
     * means no row was requested. It wins over initialPlayPending and is reset once used.
     */
    private int autoPlayTrack;
    /**
     * The scroll offset and section texts of the track info dialog. onPrepareDialog fills the
     * dialog from them, and they are saved and restored so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up. onSaveInstanceState
     * saves it, and onCreate treats its presence as an info request still in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch. The progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewHtml. It is volatile, so a value written on another thread is seen by
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once, when dialog 2 is created. onPrepareDialog and onSaveInstanceState look up its
     * child views.
     */
    private View trackInfoView;
    /**
     * Both connections are created in the constructor and reused for every bind and unbind,
     * because unbindService must receive the same connection object that was bound.
     */
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;

    public Audio621922() {
        // The -1 values mean none: no source, no pending permission request, no rotation recorded,
        // no autoplay row.
        this.sourceId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.streamMode = PlayerType.STREAM;
        this.toast = null;
        // Placeholder colours until the theme or toolbar swatch supplies real ones.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.shareMenuEnabled = true;
        this.timeVisible = false;
        // Created here, so it is tied to the thread running the constructor.
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playbackConnection = new ServiceConnection() {
            // Runs when the playback service binds. It stores the service, redraws the controls,
            // then reconciles the two playlists and, if the launch asked for it, starts playback.
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder holds the service through serviceRef; the steps below still check
                // audioService for null before using it.
                Audio621922.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio621922.this.serviceBound = true;
                // Called first so the seek bar, time and buttons show the service state before any
                // playlist changes.
                Audio621922.this.updatePlaybackUi();
                // A service that already has this playlist paused makes the elapsed time blink at
                // once, matching the Paused broadcast handling.
                if (Audio621922.this.audioService != null && Audio621922.this.isServicePlaylistCurrent() && Audio621922.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    Audio621922.this.startTimeBlink();
                }
                // Reconciling needs both a local playlist and a service. If the playlist arrives
                // later, the manager receiver and refreshAdapter do the same work.
                if (Audio621922.this.playlist != null && Audio621922.this.audioService != null) {
                    Playlist servicePlaylist = Audio621922.this.audioService.getPlaylist();
                    // The service keeps its own non-empty playlist unless it is the same one as
                    // ours, and in that case the screen adopts the service's object so both share
                    // one current index and order.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // If the service holds a different non-empty playlist, nothing is swapped
                        // and the screen shows its own list unchanged.
                        if (Audio621922.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Audio621922.this.playlist = servicePlaylist;
                            // Reset here the same way playTrackAt resets the service before
                            // handing it a playlist.
                            Audio621922.this.audioService.startIndex = 0;
                            Audio621922.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio621922.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // An empty or missing service playlist is simply replaced by ours.
                        Audio621922.this.audioService.setPlaylist(Audio621922.this.playlist);
                        Audio621922.this.audioService.startIndex = 0;
                        Audio621922.this.audioService.setAutoPlay(false);
                    }
                    // && binds tighter than ||, so mayPlay is true when the service is preparing,
                    // or when it is paused while holding a different playlist. Example: service
                    // paused on another playlist gives true; service playing anything gives false.
                    boolean samePlaylist = Audio621922.this.playlist.isSamePlaylist(Audio621922.this.audioService.getPlaylist());
                    boolean mayPlay = Audio621922.this.audioService.isPreparing() || Audio621922.this.audioService.isPaused() && !samePlaylist;
                    // A specific autoplay row takes priority over the initial play of row 0.
                    if (Audio621922.this.autoPlayTrack >= 0) {
                        if (mayPlay) {
                            Audio621922.this.playTrackAt(Audio621922.this.autoPlayTrack);
                        }
                        // Both flags are cleared whether or not playback started, so the launch
                        // request is acted on at most once and is not repeated on rebinding.
                        Audio621922.this.autoPlayTrack = -1;
                        Audio621922.this.initialPlayPending = false;
                    } else if (Audio621922.this.initialPlayPending) {
                        // Starts from the first row only under the same mayPlay rule.
                        if (mayPlay) {
                            Audio621922.this.playTrackAt(0);
                        }
                        Audio621922.this.initialPlayPending = false;
                    }
                }
                // Updates shuffle and repeat icons from the preferences, with the playlist and
                // service as fallbacks.
                Audio621922.this.updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its old reference until onDestroy.
                Audio621922.this.serviceBound = false;
            }
        };
        // Runs when the cache service binds; it prepares the cache files and then starts a sync of
        // the cache entries against the playlist.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Audio621922.this.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
                Audio621922.this.cacheBound = true;
                // Both file calls run before the sync task starts, so the task reads the cache
                // service after both.
                Audio621922.this.cacheService.switchFile("audio_cache.dat");
                Audio621922.this.cacheService.mergeFile("Audio621922_cache.dat");
                // A new task per connection, because an AsyncTask can be executed only once. owner
                // must be set before execute, since doInBackground reads everything through it.
                Audio621922.this.cacheSyncTask = new CacheSyncTask();
                Audio621922.this.cacheSyncTask.owner = Audio621922.this;
                Audio621922.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Audio621922.this.cacheBound = false;
                // A lost cache connection also drops the pending load task reference.
                Audio621922.this.pendingLoadTask = null;
            }
        };
        // Blinks the elapsed-time label while playback is paused.
        this.timeBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // The view is looked up lazily, so ticks before setCurrentTimeText or
                // updatePlaybackUi has found it do nothing.
                if (Audio621922.this.currentTimeView != null) {
                    // Each tick flips visibility between VISIBLE and INVISIBLE. INVISIBLE
                    // keeps the label's space, so the layout does not jump while it blinks.
                    Audio621922.this.currentTimeView.setVisibility(Audio621922.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
                    Audio621922.this.timeVisible = !Audio621922.this.timeVisible;
                }
            }
        });
        // Reads the position from the service and reschedules itself every 1000 ms only while
        // isPlaying is true, so pausing or stopping ends the loop at its next tick.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio621922.this.audioService != null) {
                    if (Audio621922.this.seekBar != null) {
                        // getPosition returns -1 when there is no position; the label then shows
                        // 0:00 instead of a formatted time.
                        int position = Audio621922.this.audioService.getPosition();
                        if (position != -1) {
                            Audio621922.this.seekBar.setProgress(position);
                            Audio621922.this.setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            // -1 is passed to the seek bar as is; the bar keeps its progress
                            // inside its own range.
                            Audio621922.this.seekBar.setProgress(position);
                            Audio621922.this.setCurrentTimeText("0:00");
                        }
                        // Checked after the update, so the final position before a pause is still
                        // shown.
                        if (Audio621922.this.audioService.isPlaying()) {
                            Audio621922.this.seekBar.postDelayed(Audio621922.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for one item. The title may get an artist, album and year suffix and
     * is followed by the URL when the item has one; the text then goes into the listening_to
     * string. Example: title Song, artist empty, album Live, year 1999 gives "Song (Live, 1999)".
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        // A null item leaves the text empty, but the listening_to string is still formatted.
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                // Empty and null fields count as missing alike, so a field of "" never produces a
                // stray comma.
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // present; a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // With an artist, parts are joined in artist, album, year order. Example:
                    // Song, A, B, 2001 gives "Song (A, B, 2001)".
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    // The suffix is closed here, after every branch has added its parts.
                    title = details + ")";
                }
                // The title is non-empty here, so a URL is always separated from it by one space,
                // as in "Song (A) u".
                text = audioItem.hasUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            } else {
                // An item without a title falls back to its URL alone, or to empty text when the
                // URL is empty too.
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * requestCode is the context-menu group (1 = ringtone, 2 = notification, 3 = alarm) and also
     * the permission request code. trackIndex is the playlist index of the track. Both are stored
     * first so that the dialog callbacks and onRequestPermissionsResult can finish the request
     * later.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // Stored before anything else because the rationale dialog and onRequestPermissionsResult
        // finish the request later and read these fields, not the arguments.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // Storage write permission is needed before a sound can be set. When it is already
        // granted, the request finishes right away in the switch below.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the explanation dialog comes first and the
            // permission is requested only if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Any other button abandons the request and clears the pending pair so a
                            // stale request cannot fire later.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored pending code is reused as the permission request
                                // code, so onRequestPermissionsResult can map it back to a
                                // ringtone type.
                                ActivityCompat.requestPermissions(Audio621922.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio621922.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio621922.this.pendingRequestCode = -1;
                                Audio621922.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio621922.this.pendingRequestCode = -1;
                        Audio621922.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the permission is requested directly; the result arrives in
            // onRequestPermissionsResult with requestCode 1, 2 or 3.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already granted: the context-menu group maps directly to a RingtoneManager
        // type, and any other code does nothing.
        switch (requestCode) {
            case 1: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        // Cleared after a synchronous finish so a later permission callback cannot replay this
        // request.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis is the
     * maximum age in milliseconds: 0 forces a reload and 86400000 allows up to one day. The answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The service is named explicitly by class and the action string selects loading.
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621922.PlaylistManager.action.LOAD", null, this, Audio621922_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621922_playlist.json");
        // Sent as a long; for example 86400000 accepts a saved file up to one day old.
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The result comes back through PlaylistManagerReceiver: LOADED replaces the playlist, and
        // NOT_LOADED starts an expansion from resources.
        this.startService(intent);
    }

    /**
     * Fills the track info fields for a live stream. Only title, station details and description
     * can be filled; artist, album and year are always emptied.
     */
    private void applyStreamTrackInfo(AudioItem audioItem, TrackMetadata metadata) {
        String shoutcast;
        // Metadata identical to the TrackMetadata.empty() object counts as none, the same as null;
        // the dialog then shows only the item title.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // When a song title is present, a blank line separates it from the title, for example
            // "Title\n\nSong".
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
            // Five lines: online or offline status (any non-zero status counts as online), current
            // and unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                    + this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                    + this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                    + this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                    + this.getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // A stream has no such tags here, so these are emptied and onPrepareDialog hides their
        // sections.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the playlist item, not from the stream.
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Replaces the progress dialog with the info dialog once stream metadata is known.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        // Cleared before posting, so onSaveInstanceState stops saving an in-progress fetch and the
        // progress dialog's cancel handler finds no task to cancel.
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        // The dialog work is posted, not run inline, so it runs on the handler's thread whatever
        // thread delivered the metadata.
        if (this.handler != null) {
            this.handler.post(new Runnable() {

                @Override
                public final void run() {
                    // Dialog 3 is removed rather than dismissed, so the next showDialog(3) creates
                    // it again and onPrepareDialog starts a new fetch.
                    Audio621922.this.removeDialog(3);
                    Audio621922.this.applyStreamTrackInfo(audioItem, metadata);
                    // A fresh info display starts scrolled to the top; only a restored dialog
                    // keeps a saved offset.
                    Audio621922.this.trackInfoScrollY = 0;
                    // Set before showDialog(2) because onPrepareDialog fills the views only when
                    // this flag is true.
                    Audio621922.this.showingTrackInfo = true;
                    Audio621922.this.showDialog(2);
                    Audio621922.this.isNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Package-level static entry that lets other classes in the package reach the private
     * showTrackInfo.
     */
    static void showStreamMetadata(Audio621922 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Tints the shuffle indicator. SEQUENTIAL sets the shuffle icon with the inactive colour,
     * SHUFFLE keeps the current drawable and only tints it active, and any other mode resets icon
     * and tint and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, updates the icon, saves
     * the mode and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            // Only switching to SHUFFLE reorders the list; switching back to SEQUENTIAL leaves the
            // current order as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service copy can be the same object as the local playlist, or a separate copy.
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service list is reshuffled only if its order now differs from the local list.
            // When both fields point to one object, the local shuffle already changed it, so it is
            // not shuffled a second time. With no local playlist the service list is always
            // reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(shuffleMode);
        // Stored under PLAYLIST_MODE, which getShuffleMode reads back before it consults the
        // playlist or the service.
        SharedPreferences sharedPreferences = this.getAppPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is on disk before the method returns.
                editor.commit();
            }
        }
        // Menu callers pass null to skip the toast; the indicator button passes a message.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Sets the repeat icon and tint. ONE_TRACK uses the repeat-one icon, OFF and ALL_TRACKS the
     * plain repeat icon, and only OFF gets the inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }
                // The primary-colour filter set here is replaced by the active colour after the
                // switch.
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }
                // Any other mode resets the icon to the inactive look and returns before the
                // shared tint below.
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then the local playlist, then the icon and
     * preferences, then the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        // The icon follows the requested mode even when neither playlist nor service is present.
        this.updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = this.getAppPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE, which getRepeatMode reads first.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or an
     * outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service is playing this screen's
     * playlist. Otherwise the play button is shown. Exactly one of the two buttons is visible. The
     * views are looked up lazily because the controls come from a ViewStub.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when both conditions hold, so a service playing another playlist shows
        // play here.
        boolean showPause = playing && this.isServicePlaylistCurrent();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the path
     * the service resolves exists. CacheSyncTask calls it from its background thread, so the disk
     * check runs off the UI thread.
     */
    private boolean isCachedFileAvailable(String path) {
        // Short-circuit order means getFilePath is never called with a null or empty name.
        return this.cacheService != null && path != null && path.length() > 0 && new File(this.cacheService.getFilePath(path)).exists();
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml. Example: with lastBadHtml null,
     * any non-null URL is new; with it equal to the item URL, onPrepareDialog skips the metadata
     * fetch.
     */
    private boolean isNewHtml(String url) {
        if (url != null && !url.equals(this.lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * Used when the app cannot yet modify system settings, before the storage check in
     * setSoundWithPermission. The pending pair is stored so onActivityResult can finish the
     * request on return.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // OK opens the system screen; cancel, back or an outside touch clears the pending pair.
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The standard action for the screen that grants permission to modify
                        // system settings, aimed at this package through the package: URI.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                        // Request code 50 is the one onActivityResult checks to retry the sound
                        // request.
                        Audio621922.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio621922.this.pendingRequestCode = -1;
                        Audio621922.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio621922.this.pendingRequestCode = -1;
                Audio621922.this.pendingTrackIndex = -1;
            }
        });
    }

    // Keeps the player's playlist in step with a freshly loaded or expanded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare is called before the comparison below.
                Playlist.prepare();
                // If the service still holds a playlist equal to the old local one, no index needs
                // to be carried over. Otherwise the service must hold the same playlist, or this
                // method leaves the service untouched and returns.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service busy with a different playlist is left alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when the item there is the item
                    // the service is actually playing.
                    int index = servicePlaylist.getCurrentIndex();
                    // If the index is -1 or points at another item, the playing item is located in
                    // the new list, first as an item and then by URL. Example: service at index 3
                    // but the playing item is now at 5 in the new list, so the selection becomes
                    // 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // The URL lookup covers items that are not equal as objects but
                                // point at the same audio.
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list is ignored, so the new playlist
                    // keeps its own selection.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes on the service's play state so the adapter can mark the
                // playing row.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Reached whenever the service had no playlist or passed the checks above; startIndex
            // is reset as elsewhere.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Empty and null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text and given the real text afterwards, so the
            // same object serves every later call.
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
     * color == -1 means that no swatch colour is available, so the active colour comes from the
     * toolbar theme. If the theme attribute resolves to 0, the previous activeColor is kept. The
     * inactive colour is derived from the active one and is used only for the shuffle and repeat
     * indicators.
     */
    private void applyToolbarTint(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            this.activeColor = color;
        }
        // Without a toolbar theme the inactive colour equals the active one, so the shuffle and
        // repeat indicators look active.
        this.inactiveColor = this.activeColor;
        // The theme is resolved a second time because the swatch branch above does not look it up.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.activeColor);
        }
        // Each control is tinted only if present, since the ViewStub inflation may have produced
        // nothing.
        ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }
        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.activeColor);
        }
        ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.activeColor);
        }
    }

    /**
     * index is a playlist position and ringtoneType is the ringtone type (1, 2 or 4). The checks
     * are ordered: storage, playlist, item, then stream and phone. Each failure shows a toast and
     * stops, and only a passing item is sent to SetRingtoneService together with the playlist
     * folder.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (Audio621922.isExternalStorageReady()) {
            if (this.playlist != null) {
                AudioItem audioItem;
                // An index outside the playlist becomes a null item and ends in the error toast
                // below.
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    // A live stream has no file that could become a ringtone, so it is refused
                    // first.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type is refused on a device with no phone radio;
                    // notification and alarm sounds still go through.
                    if (!this.isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service gets the item, the playlist folder that locates its file, and
                    // the RingtoneManager type; its answer comes back as a RINGTONE_SET or ERROR
                    // broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the total-time view lazily and ignores the call when the controls are missing.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * The local current index is set first so the adapter highlights the row even if no service is
     * bound. Playback starts only when the adapter has an item at trackIndex and the service
     * exists. Without a bound service, the click only moves the selection.
     */
    private void playTrackAt(int trackIndex) {
        // The selection moves even when no item or service exists, so the adapter can highlight
        // the row.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The adapter's item is checked rather than the playlist's, so a row the adapter cannot
        // return does not start playback.
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached title view makes the next updatePlaybackUi take the title from
            // the service's now-playing text.
            this.trackTitleView = null;
            // The intent that started playback is reused to bind. Once bound, onServiceConnected
            // redraws the controls, so the redraw below is needed only when already bound.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Same lazy lookup as setTotalTimeText; the blinker and updater both go through this view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The parameter is reused to hold the string resource id. Alarm, ringtone and notification map
     * to their labels, and any other value throws IllegalArgumentException before getString runs.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_ALARM: {
                type = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                type = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                type = R.string.notification_sound;
            }
        }
        return this.getString(type);
    }

    private void setTrackTitle(String title) {
        // Stored even when the view is missing, so onSaveInstanceState can still save it.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. The playlist
     * itself cannot travel in the intent, so a template playlist is placed in the manager's shared
     * slot first.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621922.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio621922_PlaylistManager.class);
        // The template carries the name, current modes and the class name as playlist id; the
        // manager fills it from the resource arrays named below.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio621922/playlist_46";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.playlistId = this.getClass().getName();
        // Set before startService so the service finds the template when it handles the EXPAND
        // intent.
        Audio621922_PlaylistManager.setSharedPlaylist(playlistExpander.build());
        // Only resource ids are sent; the service reads the files, titles, descriptions and types
        // arrays itself.
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621922_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621922_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621922_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621922_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621922_playlist.json");
        // The manager is asked to save the result, which is why the EXPANDED handler does not call
        // savePlaylist.
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED arrives, or an ERROR broadcast with status
        // ERROR_EXPANDING.
        this.startRefreshAnimation();
    }

    /**
     * Rebinds the list to the current playlist, then restores the scroll position, starts a cache
     * sync and handles any pending autoplay.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as item-click and context-menu listener;
        // later calls only swap its playlist.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio621922));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // The saved scroll position is restored each time the list is rebuilt.
        this.restoreListPosition();
        // A playlist that arrives after the cache service connected is synced here.
        if (this.cacheService != null) {
            Audio621922.this.cacheSyncTask = new CacheSyncTask();
            Audio621922.this.cacheSyncTask.owner = Audio621922.this;
            Audio621922.this.cacheSyncTask.execute();
        }
        // Without a service the pending autoplay flags stay set, so onServiceConnected can act on
        // them when binding completes.
        if (this.playlist != null && this.audioService != null) {
            // Same rule as in onServiceConnected: start only when the service is preparing, or
            // paused on a different playlist.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // No autoplay row and no initial play pending means there is nothing to start.
                if (!this.initialPlayPending) return;
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrackAt(0);
                }
            }
            // Cleared in both branches so the launch request is used only once.
            this.initialPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file; the list position uses getPreferences, the
     * activity's own file.
     */
    private SharedPreferences getAppPrefs() {
        return this.getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns OFF for a missing key, so the playlist and service values are
     * consulted only when getAppPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            repeatMode = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
            mode = repeatMode;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved preference first, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            shuffleMode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
            mode = shuffleMode;
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getAppPrefs();
        if (sharedPreferences != null) {
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; the same valueOf rule applies.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = this.getAppPrefs();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row together with the playlist's play state and current index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = firstVisible;
            // -1 means no row is fully visible, for example an empty list, so position 0 is stored
            // instead.
            if (firstVisible == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously; onPause calls this just before the activity may
                    // stop.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Moves the seek bar and elapsed time back to zero, looking the bar up again if onStop dropped
     * it.
     */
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
     * True only when the service is bound, a local playlist exists and the service holds the same
     * playlist. Every control that drives the service checks this first.
     */
    private boolean isServicePlaylistCurrent() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return true;
        }
        return false;
    }

    /**
     * Before API 23 no runtime check exists for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager is treated as a phone, so the
     * ringtone option stays available in that case.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private void startTimeBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * Only the mounted state counts, so a read-only or missing card makes setAsSound refuse.
     */
    private static boolean isExternalStorageReady() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view if the menu item exists. Otherwise the request is remembered
     * in refreshActive, and onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        }
        // false when the animation already started, true when it still waits for the menu.
        this.refreshActive = startWhenReady;
    }

    /**
     * Collapses the refresh action view and forgets any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshActive = false;
    }

    /**
     * Redraws the whole control strip from the service state. With no service, or a service
     * playing another playlist, every control is reset.
     */
    private void updatePlaybackUi() {
        // Always looked up again, because onStop drops the reference and the controls may not be
        // inflated.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar == null) return;
        // A service on another playlist is treated like no service, so this screen never shows
        // another screen's position.
        if (this.audioService == null || !this.isServicePlaylistCurrent()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTimeText("0:00");
            this.setTotalTimeText("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopTimeBlink();
            // The rows are redrawn too so no row stays marked as playing.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
            return;
        }
        this.seekBar.setEnabled(true);
        // The maximum is set before the progress so the progress is not cut off by an old maximum.
        if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The service's text replaces the title only when the view was dropped, no title was
            // kept, or no_track is showing, so a message such as an error text survives a redraw.
            if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getNowPlayingText());
            }
            // -1 again means no position, and both labels show 0:00 in that case.
            int millis = this.audioService.getPosition();
            String timeText;
            if (millis != -1) {
                this.seekBar.setProgress(millis);
                timeText = TimeFormatter.format(millis);
            } else {
                this.seekBar.setProgress(0);
                timeText = "0:00";
            }
            this.setCurrentTimeText(timeText);
            millis = this.audioService.getDuration();
            timeText = millis != -1 ? TimeFormatter.format(millis) : "0:00";
            this.setTotalTimeText(timeText);
            // Starts the once-a-second updater only while the service is playing.
            if (this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        } else {
            this.seekBar.setProgress(0);
        }
        // A new listener replaces the old one on each redraw; it seeks only while the service
        // holds this playlist.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags (fromUser true) seek. Programmatic setProgress calls from the
                // updater would otherwise seek the player every second.
                if (!fromUser) return;
                if (Audio621922.this.audioService == null) return;
                if (Audio621922.this.isServicePlaylistCurrent()) {
                    Audio621922.this.audioService.seekTo(progress);
                }
                Audio621922.this.setCurrentTimeText(TimeFormatter.format(progress));
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The buttons follow the service's playing state, still subject to the playlist check
        // inside updatePlayPauseButtons.
        this.updatePlayPauseButtons(this.audioService.isPlaying());
    }

    /**
     * Asks the manager to write the playlist to the JSON file, placing it in the shared slot first
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621922.PlaylistManager.action.SAVE", null, this, Audio621922_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621922_playlist.json");
        Audio621922_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Reads both modes through the preference-first getters, not straight from the playlist.
     */
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    /**
     * Visibility is restored to VISIBLE so a blink stopped mid-cycle does not leave the time
     * hidden. If the time view has not been looked up yet, nothing happens.
     */
    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView uses for no position, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        // The event name and title are computed here and not used further.
        Audio621922.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a row. The group id selects the action, and the row index is
     * stored as the item id so onContextItemSelected can read it back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // No menu is built for a missing playlist or an index outside it.
        if (this.playlist == null) return;
        if (!this.playlist.isValidIndex(position)) return;
        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the row has an item.
            contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Ringtone needs a phone radio as well as the flag, the same rule setAsSound checks.
        if (this.ringtoneEnabled && this.isPhone()) {
            contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        // Share is added last, after the early return for a disabled share.
        if (!this.shareEnabled) return;
        contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio621922_activity_title);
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
        // The candidate parent screens come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The ActivityHelper is checked with the "material" argument.
        return Audio621922.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used when the write-settings screen was opened.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // If the user granted the setting, the stored request is retried from the
                // storage-permission step; both fields must still be set.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                // Settings still not writable: the pending request is dropped.
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        // The superclass is called for every result, including this one.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control strip. Play, pause and stop go to the service as start intents; previous
     * and next use the service only when it holds this playlist; the indicators switch shuffle and
     * repeat modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play does nothing until the service is bound.
        if (id == R.id.play) {
            if (this.audioService == null) return;
            // The service is given this playlist before the play intent, so pressing play always
            // moves it onto this screen's list.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // Plays the local selection, or row 0 when there is no playlist; PLAYER_TYPE is sent
            // as 0, as in onStart.
            intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            this.startService(intent);
            Audio621922.getEventName();
            this.getActivityTitleForAnalytics();
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        // The stop button may be absent from the layout; the toolbar stop item is handled in
        // onOptionsItemSelected.
        if (id == R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == R.id.prev) {
            // When the service is not on this playlist, previous only moves the local selection
            // and redraws, without playing.
            if (this.isServicePlaylistCurrent()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            // Works without any service: the selection steps back and the rows are redrawn.
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Next mirrors previous; without the service the list advances with the MANUAL reason.
        if (id == R.id.next) {
            if (this.isServicePlaylistCurrent()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter == null) return;
                adapter.notifyDataSetChanged();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Toggles between the two modes based on the saved mode, not the playlist field.
        if (id == R.id.indicator_shuffle) {
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (id != R.id.indicator_repeat) return;
        // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
        // step.
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        switch (repeatMode) {
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                return;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                return;
            }
            case ALL_TRACKS: {
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Runs the chosen row action. The group id identifies the action and the item id is the row
     * index set in onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // -1 marks an item that did not come from a row, so it goes to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Only the item is stored and the progress dialog shown; onPrepareDialog for dialog 3
            // starts the actual fetch.
            case 6: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.pendingTrackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Without the right to write settings the user is first sent to the system screen;
            // otherwise the storage-permission step comes next.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(1, position);
                    } else {
                        this.requestWriteSettingsPermission(1, position);
                    }
                }
                return true;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, position);
                    } else {
                        this.requestWriteSettingsPermission(2, position);
                    }
                }
                return true;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, position);
                    } else {
                        this.requestWriteSettingsPermission(3, position);
                    }
                }
                return true;
            }
            // Shares the same text as buildListeningText, or the screen title when that text is
            // empty.
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String listeningText = this.buildListeningText(audioItem);
                            // The listening_to string is wrapped around the ActivityIndex title as
                            // fallback.
                            String text = listeningText.length() == 0 ? this.getString(R.string.listening_to, ActivityIndex.getTitle(this, this.sourceId)) : listeningText;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Downloads a track and plays it when the download finishes. The cache service
            // receives a PendingIntent that will start playback of this row.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    // Only downloadable items that are not live streams can be cached.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A new request code per PendingIntent keeps this one separate from
                        // earlier ones with matching intents, which would otherwise share one
                        // PendingIntent.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        // The play intent is fully self-contained, with row, player type, playlist
                        // id and manager prefix, because it may fire after this activity is gone.
                        Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The prefix identifies this screen's playlist manager for the service.
                        intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621922_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                        }
                        // A second PendingIntent, with its own request code, lets the receiver
                        // reload the saved JSON playlist when it needs it.
                        Intent loadIntent = Audio621922_PlaylistManager.createLoadIntent(this, "Audio621922_playlist.json");
                        intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the call is direct; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY set.
                            if (this.cacheService != null) {
                                this.cacheService.downloadAudio(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", pendingIntent);
                                this.startService(downloadIntent);
                            }
                            Audio621922.getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        // Shown only when no PendingIntent could be made.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            }
            // Plain download without playback; the AUTOPLAY extra is false when the cache service
            // must be started by intent.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                            this.startService(intent);
                            return true;
                        }
                        this.cacheService.download(audioItem.url);
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service; with none, the item is ignored.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            }
            // Both groups simply play the chosen row, the same as a plain tap.
            case 14:
            case 15: {
                this.playTrackAt(position);
                Audio621922.getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop apply only when the row is the service's current track in this
            // playlist.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Restarts a track from the beginning. For the current track the service seeks to 0
            // and the stored progress is reset; for any other row only the stored progress is
            // reset, which needs the cache service.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUrl(position), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUrl(position), 0);
                        changed = true;
                    }
                    // Rows are redrawn only if something actually changed.
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes a cached file, directly through the bound service or through a DELETE
            // intent.
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                            this.startService(intent);
                            return true;
                        }
                        this.cacheService.deleteCached(audioItem.url);
                    }
                }
                return true;
            }
            // Groups not handled here go to the superclass.
            default: {
                return super.onContextItemSelected(item);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Receivers registered with this manager get only broadcasts sent inside this app.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio621922_activity_title);
        // The music controls come from a ViewStub. The inflated id is set to NO_ID so the inflated
        // layout keeps its own ids. If inflation yields nothing, the stub is hidden.
        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Every control is optional; only the ones the inflated layout holds get this activity as
        // listener.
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
        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes do not change its own size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean trackInfoActive;
        // trackInfoActive becomes true when the info dialog was showing or a track-info fetch was
        // in progress before recreation. Either case forces a fresh playlist load, with max age 0,
        // below.
        if (bundle != null) {
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoActive = true;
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
            this.refreshActive = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }
        // fromNotification stops an automatic first play when the user reopens the screen from the
        // playback notification.
        boolean fromNotification;
        Intent intent = this.getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh creation, so recreation does not
            // replay the track.
            if (bundle == null) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a first launch from the app list gives true; a rotation or a notification
        // launch gives false.
        this.initialPlayPending = bundle == null && !fromNotification;
        // When the manager is idle, the playlist is either loaded from JSON, for expandable lists,
        // or built right away from the resource arrays.
        if (!Audio621922_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621922_track_types, R.array.Audio621922_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // The normal maximum age is one day. If track info was showing or being fetched,
                // max age 0 forces a reload so that the restored dialog has a playlist.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoActive ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the saved modes applied.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.name = "Audio621922/playlist_46";
                Playlist.PlaylistExpander withResources = playlistExpander.fromResources(this, R.array.Audio621922_track_files, R.array.Audio621922_track_titles, R.array.Audio621922_track_descriptions, R.array.Audio621922_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = this.getRepeatMode();
                withResources.playlistId = this.getClass().getName();
                this.playlist = withResources.build();
                // The adapter is filled at once; there is no manager broadcast to wait for in this
                // path.
                this.refreshAdapter();
            }
        } else {
            // While the manager is busy, its broadcast will deliver the playlist; only the
            // expandable flags are computed here, and only on a fresh start.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621922_track_types, R.array.Audio621922_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // An expansion that is still running gets its spinner back.
            if (Audio621922_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The hardware volume keys control playback
        // volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The default display's rotation is recorded once per creation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 tints from the toolbar theme until onToolbarSwatchReady supplies a colour.
        this.applyToolbarTint(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info is
     * fetched. The Activity creates each once and calls onPrepareDialog before every display.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear the flag, so a recreated activity does not show
                        // the dialog again.
                        Audio621922.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio621922.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the pending item.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio621922.this.trackInfoTask != null) {
                            // true allows the task's thread to be interrupted.
                            Audio621922.this.trackInfoTask.cancel(true);
                            Audio621922.this.trackInfoTask = null;
                            Audio621922.this.pendingTrackInfoItem = null;
                            // Removing instead of dismissing makes the next showDialog(3) create
                            // it again and start a new fetch.
                            Audio621922.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, share is always shown as an icon in the toolbar; otherwise the item is
        // removed.
        if (this.shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. Its reference is captured here,
        // and a start deferred by startRefreshAnimation happens now.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshActive) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the superclass's three-argument variant with the inflater.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * A delayed ad load also reloads the content ad in this screen's layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch so it cannot deliver to a destroyed activity, then drops the service
     * reference.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu. handled stays false for unknown items and for the shuffle items,
     * and those are then passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved first so it can be restored when the expanded list
            // arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                Audio621922.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat items need a playlist; without one they fall through to the superclass.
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
            // The share text comes from the service when it has a track; otherwise it is built
            // from the local selection.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    // The URL is appended after one space, or stands alone when no title text
                    // exists.
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildListeningText(this.playlist.getCurrentItem());
                }
                // If all sources gave empty text, the screen title is used in the listening_to
                // string.
                String text = shareText.length() == 0 ? this.getString(R.string.listening_to, ActivityIndex.getTitle(this, this.sourceId)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The mode is applied, but handled stays false, so the superclass also receives these
            // items.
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
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position, play state and current index are saved every time the screen leaves
        // the foreground.
        this.saveListPosition();
        // Cleared so that a pause not followed by recreation is not mistaken for retention.
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or, for dialog 3, starts the fetch that fits the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, line and text are shown together when the value is non-empty
            // and hidden together otherwise, so empty sections leave no gap.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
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
                        // The saved offset is applied in a posted runnable, so it runs after the
                        // dialog lays out its text; an earlier scrollTo would have no content
                        // height to scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio621922.this.trackInfoScrollY);
                                }
                            });
                        }
                        // Returns after posting; the remaining sections were already handled
                        // above.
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
            // The item stored by the context menu or restored from saved state.
            AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                // Live streams get server metadata; files get tag info, from the asset or from the
                // stream URL.
                if (audioItem.type.isLiveStream()) {
                    // A URL equal to lastBadHtml skips the network fetch and shows the dialog at
                    // once with empty metadata.
                    if (this.isNewHtml(audioItem.url)) {
                        this.pendingTrackInfoItem = audioItem;
                        Audio621922Closure16 listener = new Audio621922Closure16(this, audioItem);
                        // The task is stored so cancelling the progress dialog or onDestroy can
                        // stop it.
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(listener);
                        this.trackInfoTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{audioItem.url});
                        return;
                    }
                    this.showTrackInfo(audioItem, TrackMetadata.empty());
                    return;
                }
                // Stored again so the item is still saved if the activity is recreated during the
                // fetch.
                this.pendingTrackInfoItem = audioItem;
                Audio621922Closure17 listener = new Audio621922Closure17(this, audioItem);
                // Assets are opened from the APK through AssetFileDescriptor. Example: folder
                // music and url a.mp3 give music/a.mp3; a null or empty folder uses a.mp3 alone.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String url = audioItem.url;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio621922Closure18(this, audioItem));
                        }
                        return;
                    }
                }
                // Non-asset items are read from their URL by a separate task.
                StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                this.trackInfoTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.url});
                return;
            }
            // With no pending item, a separate fallback runnable is posted.
            if (this.handler != null) {
                this.handler.post(new Audio621922Closure19(this));
            }
        }
    }

    /**
     * Checks the submenu items that match the current modes each time the menu opens, because the
     * modes can change through the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Only two shuffle states exist here: SEQUENTIAL checks off, and any other mode
                // checks on.
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Starts from off so any mode other than ONE_TRACK or ALL_TRACKS checks the off
                // item.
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
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage-permission request. The request code is the context-menu group, and the
     * stored row is used.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes other than 1, 2 and 3 go to the superclass.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                // Only a granted first result continues; a denial simply ends the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            // Case 1 is last, so it needs no break.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
        }
        // The pending pair is cleared for every code, whether granted, denied or unrelated.
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * On return to the screen, an expandable playlist is refreshed according to the manager's last
     * status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            // EXPANDED leads to another expansion, SAVED to a JSON load that accepts a file up to
            // one day old; other statuses do nothing.
            PlaylistStatus playlistStatus = Audio621922_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and refresh state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved only while a fetch is pending; its presence tells onCreate that info was in
        // progress.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is taken only while the dialog is showing; otherwise nothing is
        // saved and the restore default of 0 applies.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshActive);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the four receivers. onStop undoes each step, so
     * registrations do not pile up across start-stop cycles.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so no second bind starts while one is pending; serviceBinding is
        // raised before the call.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The START action with PLAYER_TYPE 0 is what the playback service receives on
            // binding.
            Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever the connection is not yet live.
        if (!this.cacheBound) {
            this.bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when the field is null, and the fields are
        // set back to null in onStop.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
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
        if (this.audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.audioCacheServiceReceiver, intentFilter);
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621922.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621922.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621922.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        // The controls are drawn now from whatever is bound; onServiceConnected redraws them once
        // binding completes.
        this.updatePlaybackUi();
    }

    /**
     * Tears down what onStart set up, after saving an expandable playlist.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is not saved while the manager is saving or expanding, so this save does
        // not overlap its work.
        if (this.playlistExpandable && !Audio621922_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // The sync loop checks isCancelled between items, so cancelling here stops it early.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // The playback connection is unbound only when it was live, and both flags are reset so
        // onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        // Unregistered with the same manager that registered them, and the fields are nulled so
        // onStart registers them again.
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.audioCacheServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.stopTimeBlink();
        // The views are dropped so the next lookups find the current ones.
        this.trackTitleView = null;
        this.seekBar = null;
        // Stops the spinner and clears any deferred start.
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means that no swatch colour was found. The control background is then left unchanged,
        // but the tint is still applied with textColor.
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTint(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The screen uses the audio_main layout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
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
     * Applies playlist-manager results: load, expansion, and an expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.Audio621922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service is bound and
                // either has no playlist or holds the same playlist as the old local one. Example:
                // a service playing another screen's list gives false, so the new list is not
                // pushed to it.
                boolean assignToService = !(Audio621922.this.audioService == null
                        || Audio621922.this.audioService.getPlaylist() != null && !Audio621922.this.audioService.getPlaylist().isSamePlaylist(Audio621922.this.playlist));
                // The saved modes are read first and placed on the loaded playlist, so modes
                // stored in the JSON file are overridden.
                Playlist.RepeatMode repeatMode = Audio621922.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio621922.this.getShuffleMode();
                // The manager places its result in a shared static slot and the broadcast only
                // signals that it is ready.
                Playlist loadedPlaylist = Audio621922_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    Audio621922.this.playlist = loadedPlaylist;
                    Audio621922.this.playlist.repeatMode = repeatMode;
                    Audio621922.this.playlist.shuffleMode = shuffleMode;
                    // Syncing first carries the service's current track into the new list before
                    // the adapter shows it.
                    Audio621922.this.syncServicePlaylist(Audio621922.this.playlist);
                    Audio621922.this.refreshAdapter();
                    Audio621922.this.updateModeIcons();
                    // Saved again so the file holds the modes applied above.
                    Audio621922.this.savePlaylist();
                    // Handed over again for services that had no playlist, because
                    // syncServicePlaylist does nothing without one.
                    if (assignToService) {
                        Audio621922.this.audioService.setPlaylist(Audio621922.this.playlist);
                        Audio621922.this.audioService.startIndex = 0;
                    }
                    Audio621922.this.updatePlaybackUi();
                    // Restores the paused blink that a new playlist would otherwise lose.
                    if (Audio621922.this.audioService != null && Audio621922.this.isServicePlaylistCurrent()
                            && Audio621922.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio621922.this.startTimeBlink();
                    }
                }
                return;
            }
            // No usable saved file: the playlist is rebuilt from the resource arrays.
            if ("com.mivorio.dev731714.app805204.Audio621922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio621922.this.expandPlaylist();
                return;
            }
            // Same steps as LOADED without saving, because the expand request already asked the
            // manager to save.
            if ("com.mivorio.dev731714.app805204.Audio621922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean assignToService = !(Audio621922.this.audioService == null
                        || Audio621922.this.audioService.getPlaylist() != null && !Audio621922.this.audioService.getPlaylist().isSamePlaylist(Audio621922.this.playlist));
                Playlist.RepeatMode repeatMode = Audio621922.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio621922.this.getShuffleMode();
                Playlist expandedPlaylist = Audio621922_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    Audio621922.this.playlist = expandedPlaylist;
                    Audio621922.this.playlist.repeatMode = repeatMode;
                    Audio621922.this.playlist.shuffleMode = shuffleMode;
                    Audio621922.this.syncServicePlaylist(Audio621922.this.playlist);
                    Audio621922.this.refreshAdapter();
                    Audio621922.this.updateModeIcons();
                    if (assignToService) {
                        Audio621922.this.audioService.setPlaylist(Audio621922.this.playlist);
                        Audio621922.this.audioService.startIndex = 0;
                    }
                }
                // The spinner stops even if the shared slot was empty.
                Audio621922.this.stopRefreshAnimation();
                return;
            }
            // Reached only for the ERROR action; PLAYLIST_SAVED needs no reaction.
            if (!"com.mivorio.dev731714.app805204.Audio621922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app805204.Audio621922.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for text that is not a
                    // PlaylistStatus name; only ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            Audio621922.this.stopRefreshAnimation();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playback-service broadcasts into control updates, but only while the service holds
     * this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another screen's playlist are dropped before the action is checked.
            if (!Audio621922.this.isServicePlaylistCurrent()) {
                return;
            }
            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState name for valueOf.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Preparing shows pause at once and resets the position, so the controls react
                    // before audio starts.
                    case Preparing: {
                        if (Audio621922.this.audioService != null) {
                            Audio621922.this.setTrackTitle(Audio621922.this.audioService.getNowPlayingText());
                        }
                        Audio621922.this.updatePlayPauseButtons(true);
                        Audio621922.this.stopTimeBlink();
                        if (Audio621922.this.seekBar != null) {
                            Audio621922.this.seekBar.setProgress(0);
                        }
                        Audio621922.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the bar and shows play; the title is blanked unless it
                    // already shows no_track.
                    case Stopped: {
                        Audio621922.this.resetSeekBar();
                        Audio621922.this.updatePlayPauseButtons(false);
                        Audio621922.this.stopTimeBlink();
                        if (Audio621922.this.statusText != null && !Audio621922.this.statusText.equals(Audio621922.this.getString(R.string.no_track))) {
                            Audio621922.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing redraws fully, which also restarts the once-a-second updater.
                    case Playing: {
                        Audio621922.this.updatePlaybackUi();
                        Audio621922.this.updatePlayPauseButtons(true);
                        Audio621922.this.stopTimeBlink();
                        break;
                    }
                    // Paused shows play and starts the blinking elapsed time.
                    case Paused: {
                        Audio621922.this.updatePlayPauseButtons(false);
                        Audio621922.this.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Every state change redraws the rows so the playing row's marker follows the
                // state.
                RecyclerView.Adapter adapter = Audio621922.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio621922.this.seekBar != null) {
                    // The position extra defaults to 0 when absent.
                    int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    Audio621922.this.seekBar.setProgress(position);
                    Audio621922.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // An empty text falls back to no_track.
                if (text != null && text.length() != 0) {
                    // A stopped service blanks the text whenever a real title is showing, matching
                    // the Stopped case above.
                    if (Audio621922.this.audioService != null && Audio621922.this.audioService.getState() == AudioService.PlayerState.Stopped
                            && Audio621922.this.statusText != null
                            && !Audio621922.this.statusText.equals(Audio621922.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio621922.this.getString(R.string.no_track);
                }
                Audio621922.this.setTrackTitle(text);
                return;
            }
            // Only ERROR is acted on; TRACK_CHANGED is recognised and left alone.
            if (!"com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio621922.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Background reconciliation of cache entries with the playlist, files on disk and the
     * service's playback state. It reports whether any entry changed so the list is redrawn once
     * at the end.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by whoever creates the task, before execute; doInBackground reads the playlist and
         * services through it.
         */
        Audio621922 owner;

        CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            // The fields are read once into locals so the loop works on one snapshot of playlist
            // and service.
            Playlist playlist = this.owner.playlist;
            AudioService audioService = this.owner.audioService;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (playlist != null && this.owner.cacheService != null) {
                // Both settings are read once per run; the names wifi and online are kept as they
                // stand.
                boolean wifi = CacheSettings.isCacheEnabled();
                boolean online = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another playlist an empty item is used, so no row can be the current
                    // one.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // isCancelled is checked before each row so onStop's cancel ends the loop
                    // between rows.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.url;
                        boolean isCurrent = audioItem.matches(currentItem);
                        // Only rows the cache already knows are checked against disk.
                        if (this.owner.cacheService.containsItem(url)) {
                            CacheItem cacheItem = this.owner.cacheService.getCacheItem(url);
                            // A cached flag is cleared when the first setting is off or the file
                            // is gone.
                            if (cacheItem.cached) {
                                if (!(wifi && this.owner.isCachedFileAvailable(cacheItem.fileName))) {
                                    this.owner.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download is marked cached if the file exists and the
                                // setting is on; otherwise the entry falls back to NONE.
                                if (wifi && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    this.owner.cacheService.setItemFlag(url, true);
                                } else {
                                    this.owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state is taken from the entry fetched before the updates above.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With the second setting on, queued rows start downloading, but only
                            // downloadable items that are not live streams.
                            if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.owner.cacheService.download(audioItem.url);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                // A row marked playing or streaming that the service is no longer
                                // playing is marked STOPPED, so a stale marker does not stay on an
                                // old row.
                                this.owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The row the service is on gets STREAMING, PLAYING or PAUSED from the
                        // live service state.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheState playbackState;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    playbackState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playbackState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // A current row that is neither playing nor paused keeps its
                                // state, and the loop goes on to the next row.
                                if (!audioService.isPaused()) continue;
                                playbackState = CacheItem.CacheState.PAUSED;
                            }
                            this.owner.cacheService.setItemState(url, playbackState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the playback service only the cached flags and finished downloads
                    // are reconciled, with the same rules as above.
                    int count = playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) continue;
                        String url = audioItem.url;
                        if (!this.owner.cacheService.containsItem(url)) continue;
                        CacheItem cacheItem = this.owner.cacheService.getCacheItem(url);
                        if (cacheItem.cached) {
                            // A cached entry whose file is present and whose setting is on needs
                            // no change.
                            if (wifi && this.owner.isCachedFileAvailable(cacheItem.fileName)) continue;
                            this.owner.cacheService.setItemFlag(url, false);
                        } else {
                            // Uncached entries other than finished downloads are skipped.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                            if (wifi && this.owner.isCachedFileAvailable(cacheItem.fileName)) {
                                this.owner.cacheService.setItemFlag(url, true);
                            } else {
                                this.owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }
            // true makes onPostExecute redraw the list once instead of after every change.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after the background work and redraws only when something changed
         * and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task never touches the list, even if it finished its work first.
            if (!this.isCancelled() && result && this.owner.recyclerView != null) {
                RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
