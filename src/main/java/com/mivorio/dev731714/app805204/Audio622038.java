/*
 * Shows this screen's track list in a RecyclerView and drives a bound playback service and a bound
 * cache service from its play, pause, seek, next, previous, shuffle and repeat controls. The
 * playlist is either built at once from array resources in onCreate or loaded and expanded by a
 * playlist manager service, whose broadcasts reach PlaylistManagerReceiver; that receiver adopts
 * the new list, merges it into the playback service and refreshes the view. Playback changes come
 * back as local broadcasts to AudioServiceReceiver, and progressUpdater polls the position once a
 * second while playing. Both bindings and all receivers are set up in onStart and released in
 * onStop, so every use of audioService, audioCacheService or a receiver checks for null first.
 * Ringtone, notification and alarm actions from the context menu pass through a write-settings
 * check and then a storage-permission check before SetRingtoneService is started.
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

import com.mivorio.dev731714.app805204.AudioService.PlayerState;
import com.mivorio.dev731714.app805204.CacheItem.CacheState;
import com.mivorio.dev731714.app805204.Playlist.ExpandMode;
import com.mivorio.dev731714.app805204.Playlist.RepeatMode;
import com.mivorio.dev731714.app805204.Playlist.ShuffleMode;
import com.mivorio.dev731714.app805204.PlaylistAdapter.ContextMenuListener;
import com.mivorio.dev731714.app805204.PlaylistAdapter.ItemClickListener;

import java.io.File;
import java.io.IOException;

public class Audio622038
        extends MivorioActivity
        implements View.OnClickListener,
        ItemClickListener,
        ContextMenuListener {

    private static boolean defaultEnabled = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    // Service and state
    private AudioService audioService;
    /**
     * Set when cacheConnection connects and left null until then; context-menu cache actions fall
     * back to sending intents to AudioCacheService while it is null, and PlaylistCacheTask does
     * nothing without it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Obtained in onCreate before any receiver is registered; onStart and onStop register and
     * unregister all four receivers through this same instance.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * True from onServiceConnected until onStop unbinds or the connection drops; playTrack binds
     * again only while this is false.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bindService call as made but not yet answered, so onStart does not bind a second
     * time before onServiceConnected has run; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * True while the cache service is connected; onStart binds only when it is false and onStop
     * unbinds only when it is true.
     */
    private boolean cacheBound;
    private PlaylistLoader cacheBinding;

    /**
     * The most recent cache sync task; a new one is started on every cache connection and every
     * refreshPlaylistView call made while the cache service is set, and onStop cancels whichever
     * is held.
     */
    private PlaylistCacheTask cacheSyncTask;

    /**
     * Resource index handed to ActivityIndex.getTitle to build a share message when no track text
     * could be produced.
     */
    int listeningToFallbackResId = -1;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog body; captured in onSaveInstanceState while the
     * dialog shows and re-applied by onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * The strings from here to trackInfoDescription are filled by applyTrackInfo or restored from
     * the saved bundle, and onPrepareDialog hides the matching dialog section whenever one is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; group 6 of the context menu sets it before
     * showDialog(3), it is saved as the "GettingTrackInfo" parcelable, and showTrackInfo, a
     * cancelled progress dialog or onDestroy clear it.
     */
    AudioItem pendingContextItem;
    /**
     * Background task fetching metadata for the track-info dialog; cancelled when the progress
     * dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Url compared by isNewBadHtml; while a live stream's url equals it, no fetch is started and
     * the dialog opens with empty metadata. Being volatile, a write from any thread is visible to
     * the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Title colour from the toolbar swatch, used as the background of the music controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * Whether the track list is built by the playlist manager rather than straight from resources;
     * kept across recreation and checked in onStop before saving and in onRestart before
     * reloading.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification; the first
     * path that can auto-play track 0 clears it, so playback starts at most once per launch.
     */
    private boolean autoPlayOnStart;
    /**
     * These flags gate both the context-menu entries added in onCreateItemContextMenu and the
     * handling of those entries in onContextItemSelected, so each switch covers both places.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set when the system retains state for a configuration change and cleared again in onPause.
     */
    private boolean changingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and set back to null when that item
     * is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu starts the animation then, and the flag is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is showing; both dialog buttons and cancel clear it, and
     * onCreate uses it to pick a max age of 0 for the playlist load.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * A single toast reused by showToast, so a new message replaces the text of the one on screen
     * rather than queuing another.
     */
    private Toast defaultToast = null;

    /**
     * These view fields are looked up lazily the first time they are needed; onStop drops
     * titleView and seekBar so they are looked up again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Sound-type code (1 ringtone, 2 notification, 3 alarm) waiting on a permission flow, or -1
     * when none is pending; it doubles as the permission request code.
     */
    private int pendingPermissionRequest = -1;

    /**
     * Playlist index of the item waiting on that permission flow, or -1; onActivityResult
     * continues only when both pending fields are set.
     */
    private int pendingPermissionItem = -1;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; broadcast
     * handlers compare it with the no_track string to decide whether to blank the label.
     */
    private String statusText;

    /**
     * Both colours keep this fixed initial value until applyToolbarColors replaces them.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Phase of the blink: the next tick shows the time label when true and hides it when false.
     */
    private boolean timeVisible = false;

    /**
     * Created on the main thread with the activity, so runnables posted to it from background task
     * callbacks run on the UI thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Makes the current-time label flash while playback is paused: each tick sets the label's
     * visibility from timeVisible and then flips the flag. Starting from false, the first tick
     * hides the label, the second shows it, and so on; stopBlinkTimer stops the ticks and leaves
     * the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Last known display rotation, -1 if unknown.
     */
    private int displayRotation = -1;

    /**
     * Optional track to be played automatically as soon as audioService is connected. -1 means
     * don't auto play.
     */
    private int autoPlayTrack = -1;

    // Audio service interface
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, final IBinder service) {
            // The service's binder is a ServiceBinder whose serviceRef yields the service object;
            // the result may be null, which the checks below allow for.
            ServiceBinder binding = (ServiceBinder)service;
            audioService = (AudioService)binding.serviceRef.get();
            serviceBound = true;

            // Controls are brought in line with the service before the playlists are reconciled,
            // so they show the service's state even when no playlist is loaded yet.
            updatePlaybackUi();

            // A service already paused on this screen's list resumes the blinking time label
            // straight away.
            if ((audioService != null) && isServicePlaylistCurrent() && (audioService.getState() == PlayerState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // When the service holds no tracks it is given this screen's list without starting
            // playback. When it holds the same list, this screen adopts the service's instance, so
            // both share one current index and player state, and the adapter is switched to it as
            // well.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // The && binds tighter than ||, so auto-play is allowed when the service is
                // preparing, or when it is paused on a different list. For example a service
                // paused on this same list yields false, so reopening the screen does not restart
                // a paused track.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isPreparing() || audioService.isPaused() && !sameList;
                // A track index from the launch intent wins over autoPlayOnStart; both requests
                // are cleared whether or not playback started, so neither fires again on a later
                // connection.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Indicators come from the saved preferences, not from the playlist just reconciled.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still holds the old reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, final IBinder service) {
            // Same binder pattern as the playback connection; the cache service reference is used
            // at once without a null check.
            ServiceBinder binding = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binding.serviceRef.get();
            cacheBound = true;

            // The two file calls run before the sync task starts, so the task reads the cache
            // service's entries only after both have completed.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio622038_cache.dat");
            cacheSyncTask = new PlaylistCacheTask();
            cacheSyncTask.activity = Audio622038.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Reposts itself every second only while the service reports playing, so the polling ends by
     * itself once playback pauses or stops and updatePlaybackUi or a Playing broadcast must start
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none yet; the label then shows
                    // "0:00", and SeekBar clamps the negative progress to zero.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            final String eventType = getEventName();
            final String pageName = getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                final AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }

                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && isPhoneCapable()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the url
     * after a space, and wraps the result in the listening_to string. For example title "Song",
     * album "LP", no artist, year "1999" and url "u" give "Song (LP, 1999) u". With an empty title
     * only the url is used, and a null item formats an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                final String albumTitle = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean haveAlbum = ((albumTitle != null) && (albumTitle.length() > 0));
                final boolean haveArtist = ((artist != null) && (artist.length() > 0));
                final boolean haveYear = ((year != null) && (year.length() > 0));

                nowPlayingText = item.title;

                // Parentheses are added only when at least one detail exists, and commas go only
                // between details that are present, so no empty "()" or leading comma can appear.
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText += " (";
                    if (haveAlbum) {
                        nowPlayingText += albumTitle ;
                        if (haveArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else {
                        if (haveArtist) {
                            nowPlayingText += artist;
                            if (haveYear) {
                                nowPlayingText += ", " + year;
                            }
                        }
                        else {
                            if (haveYear) {
                                nowPlayingText += year;
                            }
                        }
                    }

                    nowPlayingText += ")";
                }

                if (item.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.url;
                }
            }
            else {
                if ((item.url != null) && (item.url.length() > 0)) {
                    nowPlayingText = item.url;
                }
            }
        }
        // Applied in every case, including an empty result, so callers receive the formatted
        // listening_to text.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * Called when context menu "set as ringtone" etc. is clicked to check that we have
     * write permission to external storage.
     * @param requestCode 1 for ringtone, 2 for notification sound, 3 for alarm sound.
     * @param menuPosition Index into playlist of the selected menu item.
     */
    private void checkStoragePermission(int requestCode, final int menuPosition) {
        // Recorded first, so the rationale dialog, onRequestPermissionsResult and the
        // write-settings return path all know which sound and which item the request is for.
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = menuPosition;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Three outcomes: not granted with a rationale shows a confirm dialog first; not granted
        // without one requests the permission directly; already granted applies the sound at once.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // On OK the permission is requested with the pending sound code as request code,
                // so onRequestPermissionsResult can map 1, 2 or 3 back to a sound type; Cancel or
                // any other button clears both pending fields.
                final DialogInterface.OnClickListener positiveListener =
                        new DialogInterface.OnClickListener() {
                    public final void onClick(final DialogInterface dialog,
                            final int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Trigger the request
                                ActivityCompat.requestPermissions(Audio622038.this,
                                        new String[] {
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog by back or an outside touch also clears the pending
                // request, so a later result cannot act on a stale item.
                final DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        positiveListener, cancelListener);
            } else {
                // Request the permission. The result will be received in
                // onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }

        else {
            // Request codes other than 1, 2 and 3 fall through without setting a sound, but the
            // pending fields are still cleared below.
            switch (requestCode) {
                case 1:
                    setSystemSound(menuPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSystemSound(menuPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSystemSound(menuPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; maxAge is in milliseconds, with
     * 86400000 being 24 hours. The outcome arrives through PlaylistManagerReceiver, which listens
     * for the manager's loaded, not-loaded and error broadcasts.
     */
    private void startPlaylistLoad(long maxAge) {
        final Intent intent = new Intent(
                "com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.action.LOAD",
                null,
                this,
                Audio622038_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622038_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields from the item and any fetched metadata. A song title is put under
     * the item title after a blank line, for example "Radio" and "Tune" give "Radio", blank line,
     * "Tune"; the listener statistics become one line each. Artist, album and year are always
     * emptied, so those dialog sections are hidden.
     */
    private void applyTrackInfo(AudioItem item, TrackMetadata info) {
        // TrackMetadata.empty() is compared by identity, so only that exact instance counts as "no
        // metadata".
        if ((info == null) || (info == TrackMetadata.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            final String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline +
                        info.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            trackInfoShoutcast =
                    getString(info.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * May be called from a background task's callback, so the dialog work is posted to the UI
     * thread. The task and pending item are cleared at once, which stops a cancel of the progress
     * dialog from acting on a finished fetch.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        metadataTask = null;
        pendingContextItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                public final void run() {
                    // The progress dialog is removed, not only dismissed, so the next
                    // showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                    removeDialog(3);

                    applyTrackInfo(item, info);

                    // Scroll is reset for each new item, so the saved offset is only re-applied
                    // after a recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the current icon with the accent colour and keeps the drawable already set;
     * SEQUENTIAL, and any other mode, resets the drawable and uses the tint colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton indShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indShuffle != null) {
            int color;
            switch (mode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                default:
                    indShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
            }

            indShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets shuffle mode, generating a new shuffle order when turned on, and saves the preference.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so currentShuffleMode, called right after, already
                // sees the new value.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in the tint colour; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the accent colour.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indRepeat != null) {
            int color;
            switch (mode) {
                case ALL_TRACKS:
                    indRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The filter set here is replaced by the SRC_IN filter applied at the end of
                    // the method.
                    indRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    indRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case OFF:
                default:
                    indRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
            }

            indRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same pattern as setShuffleMode: the service, this screen's list, the indicator and the
     * "REPEAT_MODE" preference all receive the new mode, and a toast is shown only for a non-empty
     * message.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a confirmation dialog
     * @param message The message to be displayed.
     * @param okListener Listener for the dialog buttons.
     * @param cancelListener Listener for dialog cancel.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share okListener, which tells them apart through the which argument; back
        // or an outside touch goes to cancelListener instead.
        final android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The playing argument counts only when the service is on this screen's list: a playing
     * service hides the play button and shows pause, and any other case shows play and hides
     * pause, so exactly one of the two is visible once both are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlay  = (playing && isServicePlaylistCurrent());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks if the specified file is in the on-phone cache.
     * @param filename The cached file's name.
     * @return true if the file has been downloaded and cached.
     */
    private boolean isCachedFile(String filename) {
        boolean fileFound = false;
        if ((audioCacheService != null) &&
                (filename != null) &&
                (filename.length() > 0)) {
            File file = new File(audioCacheService.getFilePath(filename));
            fileFound = file.exists();
        }
        return fileFound;
    }

    /**
     * Null or empty messages show nothing; otherwise the single reused toast gets the new text and
     * is shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (defaultToast == null) {
                defaultToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (defaultToast != null) {
                defaultToast.setText(message);
                defaultToast.show();
            }
        }
    }

    /**
     * False for a null url or one equal to lastBadHtml; true for any other url, including when
     * lastBadHtml is null.
     */
    private boolean isNewBadHtml(String url) {
        return ((url != null) && !url.equals(lastBadHtml));
    }

    /**
     * Asks the user to allow this app to write system settings, so that a ringtone etc. can be set.
     * @param menuIndex The index of the item selected in the context menu.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int menuIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = menuIndex;

        final DialogInterface.OnClickListener positiveListener =
                new DialogInterface.OnClickListener() {
            public final void onClick(final DialogInterface dialog,
                    final int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Trigger the request
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri names the app whose write-settings permission the system
                        // screen is to show.
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                positiveListener, cancelListener);
    }

    /**
     * Carries the service's current track over into the new playlist and hands the new
     * playlist to the service.
     * @param newPlaylist  The newly loaded playlist.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // When the service already holds a list equal to this screen's, no index is
                // carried over; only the player state is copied and the list handed over below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only when it points at the item the
                    // service is actually playing; otherwise the item is searched for in the new
                    // list, with a url match as the last resort.
                    if ((playIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playIndex = newPlaylist.indexOf(currentItem);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        }
                        else {
                            playIndex = -1;
                        }
                    }
                    // An index not found in the new list (-1) leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the specified toolbar color to titles and control buttons.
     * @param color The color from the background image of the toolbar, or -1 to use the theme.
     */
    private void applyToolbarColors(int color) {
        // A colour of -1 means "use the toolbar theme's primary colour"; if the theme attribute
        // cannot be resolved, accentColor keeps its previous value. The indicator tint is then the
        // theme's secondary colour derived from the accent, or the accent itself when there is no
        // toolbar theme.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeRes));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;

        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeRes), accentColor);
        }

        // Play, pause, previous, next, the title and both time labels take the accent colour; only
        // the shuffle and repeat indicators take the tint colour.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indShuffle != null) {
            indShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indRepeat != null) {
            indRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Sets one of the phone's ringtone, notification or alarm sound to the selected item.
     * @param index Index of the item in the playlist to be set.
     * @param soundType One of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION
     *                  or RingtoneManager.TYPE_ALARM.
     */
    private void setSystemSound(final int index, final int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if(!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(serviceIntent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the index current in this screen's list, then hands that list to the service and sends
     * a play intent carrying the index. The item is fetched from the adapter, and without an
     * adapter item or a service nothing is sent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            titleView = null;

            // With no binding yet the same play intent is used to bind, and onServiceConnected
            // updates the controls; when already bound they are updated at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers must pass one of the three types checked here.
     */
    private String getSoundTypeName(final int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons against
     * the no_track string still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Publishes a fresh playlist shell with this screen's name, modes and id through the manager's
     * static setter, then asks the manager to expand it from the four track arrays and save the
     * result to the JSON file. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(
                "com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio622038_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio622038/playlist_71";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.playlistId = getClass().getName();

        Audio622038_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622038_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622038_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622038_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622038_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622038_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the playlist into the existing
     * one, then restores the saved scroll position. It also restarts the cache sync for the new
     * list and runs the same one-time auto-play decision as onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio622038));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // A playlist that arrives after the cache service connected is synced here.
        if (audioCacheService != null) {
            cacheSyncTask = new PlaylistCacheTask();
            cacheSyncTask.activity = Audio622038.this;
            cacheSyncTask.execute();
        }

        // When the list or the service is missing, neither auto-play request is consumed, so a
        // later connection or refresh can still start playback.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads isPreparing() || (isPaused() &&
                // !sameList). A loading service always takes the auto-play. A paused one takes it
                // only when it holds a different list.
                if (audioService.isPreparing() ||
                        audioService.isPaused() &&
                        !sameList) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        audioService.isPaused() &&
                                !sameList) {
                    playTrack(0);
                }
            }
            else {
                // With neither request pending nothing else is done; the return skips clearing
                // autoPlayOnStart, which is already false on this path.
                return;
            }

            // Cleared after either auto-play branch, whether or not playback started.
            autoPlayOnStart = false;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference always wins: savedRepeatMode defaults to OFF and is non-null whenever
     * the preference file is available, so the playlist, service and OFF fallbacks are reached
     * only when getPrefs returns null.
     */
    private RepeatMode currentRepeatMode() {
        RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as currentRepeatMode: saved preference first, then this screen's list, then the
     * service, then SEQUENTIAL.
     */
    private ShuffleMode currentShuffleMode() {
        ShuffleMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * valueOf throws if the stored text is not a RepeatMode constant name; setRepeatMode only ever
     * stores mode.name().
     */
    private RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE",
                RepeatMode.OFF.name())) : null;
    }

    private ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ? ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first item that was fully visible when the position was saved, or to 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * NO_POSITION, for instance from an empty list, is stored as 0 so restoreListPosition always
     * gets a valid index; the player state and current track are stored alongside when a playlist
     * is loaded.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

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
     * Checks if the playback service is playing the same playlist that this activity is using.
     * If we do not have a playlist loaded return false.
     * @return true if this activity is using the same playlist as the service.
     */
    private boolean isServicePlaylistCurrent() {
        // False when either the service or this screen's list is missing, so callers can use it as
        // a combined null check before touching the service.
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The write-settings permission is checked only from API 23 (M) on; older releases report
     * true.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        else {
            result = true;
        }

        return result;
    }

    /**
     * Defaults to true when no telephony service is returned; otherwise false only for
     * PHONE_TYPE_NONE.
     */
    private boolean isPhoneCapable() {
        boolean result = true;

        final TelephonyManager telephony =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            result = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the action view presents the refresh item's spinner. Without the item yet,
     * refreshSpinning is set and onCreateOptionsMenu starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            // Start it once the menu item exists
            refreshSpinning = true;
        }
    }

    /**
     * The pending flag is cleared even when no menu item exists, so a later onCreateOptionsMenu
     * does not start a spinner that is no longer wanted.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * The seek bar is looked up again on every call. When the service is missing or on another
     * list the controls are reset to "0:00" and no track; otherwise they show the service's
     * duration and position and the seek listener is installed.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {

            if ((audioService == null) || !isServicePlaylistCurrent()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinkTimer();

                // Row states depend on the service's list, so the rows are redrawn when this
                // screen is no longer the one playing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int dur = audioService.getDuration();
                    seekBar.setMax(dur);

                    // The service's text is put in the title only when nothing or the no-track
                    // text is shown, so an error or track text set by a broadcast is not
                    // overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    String posTime;
                    // A position of -1 means none is known yet; the bar then starts at 0 and the
                    // label at "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posTime = TimeFormatter.format(pos);
                    }
                    else {
                        seekBar.setProgress(0);
                        posTime = "0:00";
                    }
                    setCurrentTimeText(posTime);

                    dur = audioService.getDuration();
                    String durTime = (dur != -1) ? TimeFormatter.format(dur) :
                            "0:00";
                    setTotalTimeText(durTime);

                    // Starts the once-a-second polling; progressUpdater keeps reposting only while
                    // playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress,
                                                        boolean fromUser) {
                        // Only drags by the user seek, and only when the service plays this
                        // screen's list; the time label follows the drag in either case.
                        if (fromUser && (audioService != null)) {
                            if (isServicePlaylistCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The manager reads the playlist through its static setter, so the list must be published
     * before the save intent is started.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.action.SAVE",
                null,
                this,
                Audio622038_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622038_playlist.json");

        Audio622038_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void stopBlinkTimer() {
        // Does nothing until the time label has been found; otherwise the label is forced visible
        // so it is never left hidden mid-blink.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered for the cache service's status-change broadcast; it takes no action on it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to update for these events
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this screen's list, so playback of
     * another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context,
                                    final Intent intent) {

            String action = intent.getAction();

            // Service might be playing the same list as the interface but
            // for a different track. So check that we are using the same
            // playlist before doing anything.

            if (!isServicePlaylistCurrent()) {
                return;
            }

            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // PlayerState.valueOf throws when the STATE extra is missing or is not a
                // constant name, so the service must always send a valid state with this
                // broadcast.
                switch (PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinkTimer();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkTimer();

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinkTimer();

                        // The title is cleared only when it shows something other than the
                        // no-track text, so "no track" is left as is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            // If the service is not playing any track make sure our label
                            // is blank.
                            setTrackTitle("");
                        }

                        break;
                }

                // Row states follow the player state, so the list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                // Before updatePlaybackUi has found the seek bar, position broadcasts are dropped.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            }

            else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. A non-empty text is blanked when the
                // service has stopped and a title is already shown, matching the Stopped branch
                // above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if ((audioService != null) &&
                            (audioService.getState() == PlayerState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }

            else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; neither branch takes any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }

            else if ("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Handles the playlist manager's results: a loaded or expanded list is adopted and merged into
     * the service; not-loaded starts an expansion; an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: false when there is no service, true
                // when the service holds no list or one that is the same playlist as the old one.
                // Because it is false without a service, the later setPlaylist call never runs on
                // a null service.
                boolean isSamePlaylist =
                        !((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Keep the user's repeat and shuffle modes on the loaded playlist.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist currentPlaylist = Audio622038_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    // A loaded list is written back to the file at once; the expanded branch below
                    // has no such call because the expansion request asked the manager to save
                    // after expanding.
                    savePlaylistToFile();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // A service paused on the newly adopted list resumes the blinking time label.
                    if ((audioService != null) && isServicePlaylistCurrent() && (audioService.getState() == PlayerState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding the playlist
                expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist =
                        !((audioService == null) ||
                                ((audioService.getPlaylist() != null) &&
                                !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Keep the user's repeat and shuffle modes on the expanded playlist.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist currentPlaylist = Audio622038_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status text is not a PlaylistStatus constant name.
                    // Only ERROR_EXPANDING stops the spinner; every other status is ignored.
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusName);
                    switch (status) {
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

    /**
     * Runs off the UI thread to bring each track's cache entry in line with the files on disk and
     * with what the service is playing; it returns whether any entry changed, and onPostExecute
     * redraws the list only then. The activity field must be set before execute is called.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio622038 activity;

        @Override
        protected final Object doInBackground(Object[] noParams) {
            Playlist trackList = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean listChanged = false;
            if ((trackList != null) && (activity.audioCacheService != null)) {

                // The names are kept as they stand: onWifi holds isCacheEnabled() and onLine holds
                // isAutoDownloadEnabled().
                final boolean onWifi = CacheSettings.isCacheEnabled();
                final boolean onLine = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    final boolean currentPlaylist = trackList.isSamePlaylist(
                            audioService.getPlaylist());
                    // When the service is on another list, a placeholder from AudioItem.empty()
                    // stands in for the current item and currentPlaylist is false, so no track
                    // here is treated as the one playing.
                    AudioItem currentItem = currentPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    final int count = trackList.size();

                    // Checking isCancelled each pass lets onStop's cancel end the loop between
                    // tracks.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem trackItem = trackList.getItem(i);

                        if (trackItem != null) {
                            final String filePath = trackItem.url;
                            final boolean thisIsCurrentItem =
                                    trackItem.matches(currentItem);

                            if (activity.audioCacheService.containsItem(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService .
                                        getCacheItem(filePath);
                                // An entry marked cached loses the mark when caching is off or its
                                // file is missing. For example, with caching on, a cached entry
                                // whose file was deleted is unflagged.
                                if (cacheItem.cached) {
                                    if (!onWifi || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filePath, false);
                                        listChanged = true;
                                    }
                                }
                                else {
                                    // A downloaded entry without the mark gains it when caching is
                                    // on and the file exists; otherwise its state is reset to
                                    // NONE.
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        if (onWifi &&
                                                activity.isCachedFile(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(
                                                    filePath, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemState(
                                                    filePath, CacheState.NONE);
                                        }
                                        listChanged = true;
                                    }
                                }

                                final CacheState itemState = cacheItem.state;
                                // Queued entries are downloaded only with auto-download on and
                                // only when the track is downloadable and not a live stream.
                                if (onLine && (itemState == CacheState.QUEUED)) {
                                    if (trackItem.isDownloadable() &&
                                            !trackItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(trackItem.url);
                                    }
                                }
                                else if ((itemState == CacheState.PLAYING) ||
                                         (itemState == CacheState.STREAMING)) {
                                    if (!currentPlaylist || !thisIsCurrentItem) {
                                        activity.audioCacheService.setItemState(filePath, CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                            }

                            // The track the service is on gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped or preparing service leaves its
                            // state untouched.
                            if (currentPlaylist && thisIsCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(
                                                filePath, CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(
                                                filePath, CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                }
                                else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(
                                            filePath, CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file checks run; no playing state is
                    // changed and no queued download is started.
                    final int count = trackList.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem trackItem = trackList.getItem(i);

                        if (trackItem != null) {
                            final String filePath = trackItem.url;

                            if (activity.audioCacheService.containsItem(filePath)) {
                                CacheItem cacheItem = activity.audioCacheService .
                                        getCacheItem(filePath);
                                if (cacheItem.cached) {
                                    if (!onWifi || !activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(filePath, false);
                                        listChanged = true;
                                    }
                                }
                                else {
                                    if (cacheItem.state == CacheState.DOWNLOADED) {
                                        if (onWifi &&
                                                activity.isCachedFile(cacheItem.fileName)) {
                                            activity.audioCacheService.setItemFlag(
                                                    filePath, true);
                                        }
                                        else {
                                            activity.audioCacheService.setItemState(
                                                    filePath, CacheState.NONE);
                                        }
                                        listChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to a Boolean, which onPostExecute casts back.
            return listChanged;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result) {

            Boolean listChanged = (Boolean)result;

            // A task cancelled by onStop does not redraw; otherwise the list is redrawn only when
            // an entry changed.
            if (!isCancelled() && listChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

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
        return getString(R.string.Audio622038_activity_title);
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
    protected void onToolbarSwatchReady(int titleColor, int buttonColor) {
        // A title colour of -1 leaves the controls bar background unchanged; the button colour is
        // always applied, -1 there selecting theme colours.
        if (titleColor != -1) {
            toolbarSwatchColor = titleColor;
            LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(buttonColor);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The superclass onCreate runs first; this class's setContentView override supplies
        // audio_main, whose views the lookups below expect.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622038_activity_title);

        // The stub is replaced by the music_controls layout; with NO_ID as inflated id the
        // inflated root keeps the id from its own layout.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indShuffle != null) {
            indShuffle.setOnClickListener(this);
        }

        ImageButton indRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indRepeat != null) {
            indRepeat.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so audio_main must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when track info was showing or being fetched before a restart
        boolean gettingTrackInfo;
        // The bundle keys read here match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            gettingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A parcelled item means a track-info fetch was under way before recreation;
            // onPrepareDialog for dialog 3 starts it again when that dialog is re-shown.
            pendingContextItem = (AudioItem)savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (pendingContextItem != null) {
                gettingTrackInfo = true;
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
        else {
            gettingTrackInfo = false;
        }

        boolean fromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // The launch intent's track is honoured only on a fresh start, so a recreation does
            // not play it again.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra(
                        "AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart =
                ((savedInstanceState == null) && !fromNotification);

        // When the manager is not already loading, an expandable list is loaded from the saved
        // file with a 24-hour max age, or 0 when track info was showing or being fetched; a plain
        // list is built from the array resources and shown at once.
        if (!Audio622038_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio622038_track_types,
                    R.array.Audio622038_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !gettingTrackInfo) ?
                        86400000L : 0L;
                startPlaylistLoad(maxAge);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.name = "Audio622038/playlist_71";
                builder = builder.fromResources(this,
                        R.array.Audio622038_track_files,
                        R.array.Audio622038_track_titles,
                        R.array.Audio622038_track_descriptions,
                        R.array.Audio622038_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.playlistId = getClass().getName();

                playlist = builder.build();


                refreshPlaylistView();
            }
        }
        else {
            // A load is already under way, so the list will arrive through
            // PlaylistManagerReceiver; on a fresh start only the flags are set, and the spinner is
            // shown if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio622038_track_types,
                        R.array.Audio622038_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the playlist manager is in the process of expanding, we need to show the
            // animated refresh button.
            if (Audio622038_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the rotation at creation.
        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colours are applied now; onToolbarSwatchReady later replaces them with the toolbar
        // image colours.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Managed dialogs are built once per id and then passed through onPrepareDialog on each show.
     * Id 2 is the track-info dialog and id 3 the progress dialog shown while metadata is fetched;
     * any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;

        switch (id) {

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds a new dialog and fetch; once the task has
                        // finished nothing further is done here.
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

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Each section of the dialog (title, artist, album, year, statistics, description)
                // is filled from its field, and a section whose field is null or empty has its
                // heading, rule line and text hidden.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }

                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }

                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView= (TextView)trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }

                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView= (TextView)trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }

                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        }

                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                        else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView != null) {
                                descriptionView.setText(trackInfoDescription);
                                descriptionView.setVisibility(View.VISIBLE);

                                final ScrollView scrollView =
                                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll happens after the dialog has been laid
                                    // out; scrolling earlier would have no content height to
                                    // scroll within.
                                    scrollView.post(new Runnable() {
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            }

            case 3: {
                // Each preparation of dialog 3 starts a new fetch for the pending item. Live
                // streams use MetadataFetchTask unless the url matches lastBadHtml, in which case
                // empty metadata is shown at once. Assets are read through an asset file
                // descriptor, and any other item through StreamInfoTask.
                if (pendingContextItem != null) {

                    final AudioItem item = pendingContextItem;

                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.url)) {
                            pendingContextItem = item;

                            Audio622038Closure16 listener = new Audio622038Closure16(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[] { item.url });
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingContextItem = item;

                        Audio622038Closure17 listener = new Audio622038Closure17(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;

                            try {
                                String url = item.url;

                                // Assets are looked up under the playlist's folder when one is
                                // set, for example folder "a" and url "b.mp3" give "a/b.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                // openFd throws IOException when the asset cannot be opened this
                                // way; the catch then clears the fetch state and posts a closure
                                // with the item.
                                AssetFileDescriptor fd = getAssets().openFd(url);
                                assetTask.execute(new AssetFileDescriptor[] { fd });
                            }
                            catch (IOException e) {
                                // If we get an error the file cannot be found as an asset.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingContextItem = null;

                                if (handler != null) {
                                    handler.post(new Audio622038Closure18(this,
                                            item));
                                }
                            }
                        }
                        else {
                            StreamInfoTask remoteTask = new StreamInfoTask(listener);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[] { item.url });
                        }
                    }
                }
                else {
                    // With no pending item, for example after recreation with nothing being
                    // fetched, a closure is posted instead of starting a fetch.
                    if (handler != null) {
                        handler.post(new Audio622038Closure19(this));
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id carries the playlist position set when the menu was built, and the group id
        // selects the action; -1 ids go straight to the superclass.
        final int select = menuItem.getItemId();

        if (select != -1) {
            final int group = menuItem.getGroupId();

            switch(group) {
                case 1:
                    if (ringtoneEnabled) {
                        // The write-settings permission is checked before storage; without it the
                        // user is sent to the system screen, and onActivityResult resumes with the
                        // storage check.
                        if (canWriteSettings()) {
                            checkStoragePermission(1, select);
                        }
                        else {
                            requestWriteSettingsPermission(1, select);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(2, select);
                        }
                        else {
                            requestWriteSettingsPermission(2, select);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            checkStoragePermission(3, select);
                        }
                        else {
                            requestWriteSettingsPermission(3, select);
                        }
                    }
                    break;

                // The item is kept as pending and dialog 3 is shown, which starts the metadata
                // fetch in onPrepareDialog.
                case 6:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(select);
                        if (item != null) {
                            pendingContextItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(select);
                    final String eventType = getEventName();
                    final String pageName = getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause is sent only when the selected position is the current track of the
                    // list the service is playing.
                    if (audioService != null) {
                        boolean thisList = ((playlist != null) &&
                                           playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                           playlist.isCurrentIndex(select));
                        if (thisList) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 17:
                    // Same check as pause; stop is sent only for the track the service is on.
                    if (audioService != null) {
                        boolean thisList = ((playlist != null) &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(select));
                        if (thisList) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;

                case 18:
                    // For the service's current track the player seeks to 0 and its cache progress
                    // is reset; for any other track only the saved cache progress is reset, which
                    // needs the cache service bound.
                    if ((audioService != null) && (playlist != null)) {
                        boolean stateChanged = false;
                        boolean thisList = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(select));
                        if (thisList) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            stateChanged = true;

                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(select), 0);
                            }
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(select), 0);
                                stateChanged = true;
                            }
                        }

                        if (stateChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 12:
                    // Downloads go straight to the bound cache service, or else as a DOWNLOAD
                    // intent that starts AudioCacheService; live streams and non-downloadable
                    // items are skipped.
                    if ((playlist != null)) {
                        AudioItem item = playlist.getItem(select);
                        if ((item != null) && item.isDownloadable() &&
                                !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item.url);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                                serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Downloads the track and plays it when done. The play intent carries the index,
                // playlist id, manager prefix and title, plus a pending intent that reloads the
                // playlist file; it is wrapped in a PendingIntent the cache service fires on
                // completion.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(select);
                        if ((item != null) && item.isDownloadable() &&
                                !item.type.isLiveStream()) {
                            // PendingIntents that differ only in extras are treated as the same,
                            // so a new request code from IdGenerator keeps each download's play
                            // intent separate.
                            final int uniqueId = IdGenerator.next();
                            final Playlist trackList = playlist;
                            final String trackTitle = item.title;
                            final Intent serviceIntent = new Intent(
                                    "com.mivorio.dev731714.app805204.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", select);
                            serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                            if (trackList != null) {
                                serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", trackList.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio622038_PlaylistManager.getPrefsPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", trackTitle);
                            }
                            Intent intent = Audio622038_PlaylistManager.createLoadIntent(this,
                                    "Audio622038_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    intent,
                                    0);
                            serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                                    loadIntent);
                            PendingIntent playIntent = PendingIntent.getService(
                                    this,
                                    uniqueId,
                                    serviceIntent,
                                    0);

                            // A null PendingIntent means no play intent could be prepared, and the
                            // user is told the audio service could not be started.
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(item.url, false, true, playIntent);
                                }
                                else {
                                    Intent cacheServiceIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                                    cacheServiceIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheServiceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 19:
                    // Deleting goes through the bound cache service or, when unbound, through a
                    // DELETE intent.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(select);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(item.url);
                            }
                            else {
                                Intent serviceIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download is done only through a bound cache service; there is
                    // no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(select);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;

                case 4:
                    // Shares the selected track's text through a plain-text ACTION_SEND; a missing
                    // item or playlist shows a toast and nothing is sent.
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        String message = "";

                        if (playlist != null) {
                            AudioItem item = playlist.getItem(select);
                            if (item != null) {
                                message = buildNowPlayingText(item);
                                // Falls back to the listening_to text built from ActivityIndex's
                                // title when the track text is empty.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to,
                                            ActivityIndex.getTitle(this, listeningToFallbackResId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate; the scroll offset is captured only
        // while the track-info dialog is showing.
        super.onSaveInstanceState(outState);

        if (pendingContextItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingContextItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the coming recreation as a configuration change; onPause clears the flag again.
        changingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Lifecycle

    @Override
    public void onStart() {
        // Binds both services and registers the four receivers; each receiver is registered only
        // while its field is null, and onStop nulls them, so each start and stop pair registers
        // and unregisters once.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The playback service is bound with the START action, and only when neither bound nor
        // already binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev731714.app805204.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev731714.app805204.Audio622038.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        // Controls are refreshed at once, showing the reset state until the service connects.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is already saving, then cancels the cache
        // sync, unbinds both services and unregisters all receivers; view references are dropped
        // so onStart finds them again.
        super.onStop();

        if (playlistExpandable &&
                !Audio622038_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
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

        stopBlinkTimer();

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause()  {
        super.onPause();

        // The list position is saved on every pause, so restoreListPosition sees the latest scroll
        // even when the activity is then destroyed.
        saveListPosition();

        changingConfiguration = false;
    }

    @Override
    protected void onRestart() {
        // When the list is expandable, the manager's saved status decides the reload: EXPANDED
        // runs a fresh expansion and SAVED loads the file with a 24-hour max age.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio622038_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onDestroy() {

        // A running metadata fetch is cancelled so its callback does not post dialogs for a
        // destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingContextItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write-settings screen: with permission now granted the
        // recorded sound request continues to the storage check, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingPermissionItem != -1)) {
                    checkStoragePermission(pendingPermissionRequest, pendingPermissionItem);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the sound-type codes 1 to 3; a granted result sets the recorded
        // item's sound, and the pending fields are cleared after every result, granted or not.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the app bar with its own icon when enabled and removed otherwise.
        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a spin requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes; any repeat mode other than
        // ONE_TRACK or ALL_TRACKS checks "off".
        final MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            final SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null) {
                final MenuItem itemToCheck = shuffleModeMenu.findItem(
                        currentShuffleMode() == ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        final MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            final SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                final RepeatMode mode = currentRepeatMode();
                int res = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        res = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        res = R.id.repeat_mode_all;
                        break;
                }

                final MenuItem itemToCheck = repeatModeMenu.findItem(res);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // The shuffle items leave handled false, so after the mode is set they are also passed to
        // the superclass; the repeat items count as handled only when a playlist is loaded.
        final int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list can be
                // restored to the same place.
                saveListPosition();

                expandPlaylist();

                final String eventType = getEventName();
                final String pageName = getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String title = "";
                String message = "";
                // The service's current track text and url are preferred; otherwise this screen's
                // current item is described, and when both give nothing the fallback title is
                // used.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                }
                else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityIndex.getTitle(this, listeningToFallbackResId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (handled) {
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            switch (view.getId()) {

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent serviceIntent = new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        final String eventType = getEventName();
                        final String pageName = getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isServicePlaylistCurrent()) {
                        startService(new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isServicePlaylistCurrent()) {
                        startService(new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()));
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
                    break;

                case R.id.indicator_shuffle:
                    if (currentShuffleMode() == ShuffleMode.SEQUENTIAL){
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Each tap moves repeat one step round the cycle OFF, ONE_TRACK, ALL_TRACKS
                    // and back to OFF, with a toast naming the new mode.
                    final RepeatMode mode = currentRepeatMode();

                    switch (mode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }
}
