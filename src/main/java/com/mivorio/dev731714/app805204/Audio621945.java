/*
 * Shows one playlist of audio tracks, drives playback through a bound AudioService, and keeps the
 * track list in step with a bound AudioCacheService. onCreate either builds the playlist straight
 * from resource arrays or asks Audio621945_PlaylistManager to load or expand a saved JSON copy.
 * The result comes back through PlaylistManagerReceiver and is reconciled with whatever playlist
 * the service already holds. onStart binds both services and registers the local broadcast
 * receivers, and onStop saves, unbinds and unregisters them. Buttons, menus and context-menu
 * groups turn into startService intents or permission flows, while service broadcasts and a
 * one-second poll keep the controls current.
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

/**
 * Implements the click listener for the player buttons and both PlaylistAdapter callbacks. The
 * adapter reports row taps to onItemClick and builds each row's context menu through
 * onCreateItemContextMenu, passing the row position in both cases.
 */
public class Audio621945 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean autoResume = true;
    /**
     * Intent extra read in onCreate. When it is true, autoPlayFirst stays false, so opening the
     * screen from the playback notification does not restart the list at track 0.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Shared static helper that isParentReachable asks, with the key "material", whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Passed to ActivityIndex.getTitle to build the fallback share text when no track text can be
     * built. It stays -1 unless something else assigns it.
     */
    int sourceId = -1;
    /**
     * Set only when onCreateDialog inflates the track-info layout. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is captured in onSaveInstanceState only
     * while the dialog is showing, restored in onCreate, and applied in a posted runnable after
     * the description text has been set.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track-info dialog, written by showTrackInfo and carried through the
     * saved-instance bundle. In onPrepareDialog, a null or empty field hides its heading, divider
     * and text views.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Track whose details are being fetched. Non-null means a fetch is pending. It is parcelled
     * into the bundle, so after recreation onCreate knows a fetch was in progress and loads the
     * playlist with a zero maximum age.
     */
    AudioItem pendingItem;
    /**
     * Running metadata fetch. It is cleared by showTrackInfo when the result arrives, cancelled
     * when the progress dialog is cancelled, and cancelled again in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared against a live stream's URL by isDifferentFromLastHtml. A stream whose URL equals
     * this value skips the remote fetch and is shown with empty metadata. The value survives
     * recreation through the bundle.
     */
    volatile String lastHtml;

    /**
     * Local broadcast hub used for every receiver. It is created in onCreate, which must run
     * before onStart registers the receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is null exactly when that receiver is not registered. onStart registers
     * only when the field is null, and onStop nulls it after unregistering, so a receiver is never
     * registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Taken from the binder in audioConnection and set to null in onDestroy. Nearly every playback
     * path checks it for null first, because the activity can be shown before the bind completes.
     */
    private AudioService audioService;
    /**
     * Bound cache service. While it is null, the download and delete menu actions fall back to
     * sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it to resume a
     * pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * These three values serve both as the stored requestCode and as the permission request code.
     * onRequestPermissionsResult and requestStorageAndSetSound map them to the ringtone,
     * notification and alarm types of RingtoneManager.
     */
    private static final int REQUEST_STORAGE_RINGTONE = 1;
    private static final int REQUEST_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_ALARM = 3;

    /**
     * Dialog ids for the managed-dialog calls showDialog and removeDialog. They belong to a
     * different numbering space from the permission request codes, so the shared value 3 does not
     * clash.
     */
    private static final int DIALOG_GETTING_MUSIC_INFO = 3;

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Last text passed to setTrackTitle. Several paths compare it with the no_track string to
     * decide whether a new title may overwrite what is shown.
     */
    private String statusText;
    /** The type of player being used. Default is a streaming player. */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Playlist shown in the list. It may be replaced by the service's own instance in
     * onServiceConnected, so both hold the same shuffled order, or by a playlist delivered by the
     * playlist manager.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays say the playlist must be expanded. The list then comes from
     * Audio621945_PlaylistManager, is saved in onStop and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    private PlaylistLoader infoLoader;
    /**
     * One-shot autoplay requests. autoPlayTrack comes from the launch intent and autoPlayFirst
     * from a fresh, non-notification start. Whichever of onServiceConnected or refreshAdapter
     * first sees both a playlist and the service consumes them.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True between the cache bind callback and onStop. It also stops onStart from binding the
     * cache service a second time.
     */
    private boolean cacheBound;
    /**
     * Only the most recent CacheUpdateTask is tracked. Starting a new one overwrites the field,
     * and onStop cancels whichever one it holds.
     */
    private CacheUpdateTask cacheTask;
    /**
     * A pending "set as sound" request. requestCode holds one of the REQUEST_STORAGE_* values and
     * requestType holds the playlist position. Every outcome (grant, denial, cancel, completion)
     * resets both to NOT_DEFINED.
     */
    private int requestCode = NOT_DEFINED;
    private int requestType = NOT_DEFINED;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    // UI colors
    private int accentColor = 0xdfffffff;
    /**
     * Default colours until applyThemeColors replaces them. The accent colours the play controls,
     * times and active mode icons, and the tint colours inactive mode icons.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Darker toolbar colour from the swatch callback, applied as the background of the music
     * controls.
     */
    private int toolbarColor;

    // UI settings
    private boolean ringtoneEnabled = true;
    /**
     * Switches that decide which context-menu entries appear and whether their handlers act.
     * ringtoneEnabled is also combined with a phone-radio check.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Refresh menu item. It is non-null only while needRefresh kept the item in the menu, so the
     * spinner helpers can tell whether the menu exists yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the refresh action is offered at all. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Deferred spinner request. It stays true when the spinner was asked for before the menu
     * existed, and onCreateOptionsMenu replays it.
     */
    private boolean refreshSpinning;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it, and it chooses the zero-age playlist load after recreation.
     */
    boolean showingTrackInfo;
    /**
     * A single Toast reused by showToast, so quick repeated toggles replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private boolean serviceBound = false;
    /**
     * serviceBinding marks a bind that has been requested but has not connected yet. Together with
     * serviceBound it stops onStart and playTrackAt from issuing a second bindService call.
     */
    private boolean serviceBinding = false;

    // General UI items
    private ImageButton playButton;
    private ImageButton pauseButton;

    // primary UI elements
    private SeekBar progressBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Alternates on every blink tick, so the current-time view switches between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Timer that drives the paused-state blink. startBlinking and stopBlinking start and stop it,
     * and stopBlinking also forces the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created on the thread that builds the activity, which is the main thread. showTrackInfo and
     * onPrepareDialog post dialog work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once a second. A position of -1 is shown as "0:00". The runnable schedules
     * itself again only while the service reports playing, so the poll stops by itself after pause
     * or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || progressBar == null) {
                return;
            }
            int progress = audioService.getPosition();
            String progressText;
            if (progress != -1) {
                progressBar.setProgress(progress);
                progressText = TimeFormatter.format(progress);
            } else {
                progressBar.setProgress(progress);
                progressText = "0:00";
            }
            setCurrentTimeText(progressText);
            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * True from onRetainCustomNonConfigurationInstance, meaning a configuration change is in
     * progress, until the next onPause.
     */
    private boolean restarting;

    /**
     * Finds the time view on first use and keeps it. While the layout lacks the id the call does
     * nothing, and it keeps trying on each later call.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total-duration view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Records the title in statusText before touching the view, so the text is kept, and saved in
     * onSaveInstanceState, even when the view cannot be found.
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
     * Rewinds the seek bar to 0 and the current-time text to "0:00". It is used when the service
     * reports Stopped.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it stops the timer and
     * forces the view visible, so it is never left hidden halfway through a blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bind callbacks for AudioService. On connect, the activity's playlist is reconciled with the
     * service's playlist, any pending autoplay is handled, and the shuffle and repeat icons are
     * refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, which is read once here. Later steps
            // still check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // The controls are refreshed before any playlist swap or autoplay. If the service is
            // already paused on this playlist, the time starts blinking.
            updateServiceUi();
            if (audioService != null && isServicePlaylistCurrent()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no playlist, or an empty one, simply receives ours, starting from
                // index 0 with autoplay off, so connecting does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Is it the same group?
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service playlist, in case it shuffled.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track index from the launching intent wins over "play first"; both flags are
                // cleared so autoplay fires at most once.
                // the player is stopped, or paused on another playlist
                boolean canAutoPlay = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist);
                // && binds tighter than ||, so canAutoPlay means stopped, or else paused on a
                // different playlist. For example, paused on this same playlist gives false, and
                // the user's paused position is kept. A requested track of 2 then plays index 2,
                // and a fresh start plays index 0.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayFirst = false;
                }
            }

            // Icons are taken from the saved preferences rather than the service, so they match
            // what the mode buttons will toggle next.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Runs once the cache service is bound. The service is pointed at one cache file and
            // asked to merge a second one in. A CacheUpdateTask then reconciles cache entries with
            // the current playlist and the playback state.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // new cache location
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Audio621945_cache.dat");
            cacheTask = new CacheUpdateTask();
            // owner must be set before execute, because doInBackground and onPostExecute read
            // every field through it.
            cacheTask.owner = Audio621945.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    /**
     * Static entry point for metadata callbacks that hold an activity reference. It forwards to
     * the private showTrackInfo.
     */
    static void showStreamMetadata(Audio621945 activity, AudioItem item, TrackMetadata info) {
        activity.showTrackInfo(item, info);
    }

    /**
     * Row tap from the adapter. Negative positions, such as a row that no longer has an adapter
     * position, are ignored. Any other position is handed to playTrackAt.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem track = playlist.getItem(position);
        if (track == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        } else {
            menu.setHeaderTitle(track.title);

            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        if (ringtoneEnabled && hasPhoneRadio()) {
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

    /**
     * Null counts as "not different", so an item with no URL never starts a remote fetch. For
     * example, lastHtml "x" and html "x" give false, while html "y" gives true.
     */
    private boolean isDifferentFromLastHtml(final String html) {
        if (html == null) {
            return false;
        }
        return !html.equals(lastHtml);
    }

    /**
     * Delivers fetched track details. The pending fetch state is cleared immediately, then the
     * dialog work is posted to the handler, so removeDialog and showDialog run on the handler's
     * thread no matter which thread called in.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_MUSIC_INFO);

                    String trackTitle;
                    String trackInfo;
                    // TrackMetadata.empty() is compared by reference. The shared empty instance,
                    // like null, shows only the item title with no stream details.
                    if (info == null || info == TrackMetadata.empty()) {
                        trackTitle = item.title;
                        trackInfo = "";
                    } else {
                        String newLine = System.getProperty("line.separator");

                        // A non-empty song title is placed under the item title after a blank
                        // line. For example, "Radio" and "Song" give "Radio", an empty line, then
                        // "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();

                        // Any non-zero status reads as online. The remaining lines each format one
                        // listener or bitrate figure into a string resource.
                        sb.append(getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));

                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(newLine);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));

                        trackInfo = sb.toString();
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = trackInfo;
                    // Artist, album and year are cleared, so values left over from an earlier
                    // dialog are never shown for a stream, and onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * current track. When the service holds a different playlist, the new list's cursor is pointed
     * at the service's current item. The lookup tries the service's index first, then the item
     * itself, then its URL. The service's player state is copied over as well. A new list that is
     * not the same playlist as the service's leaves the service untouched.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the item
                    // being played. For example, index 3 whose item differs from getCurrentItem
                    // falls back to searching the new list, first by item and then by URL. If no
                    // current item exists, the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's cursor
                    // where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied even when the two lists are equal, so saved player state in the new list
                // matches the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when both sides exist and the service holds the same playlist as this screen. The
     * play/pause buttons, seek bar and AudioServiceReceiver all use it to tell this screen's
     * playback apart from another playlist's.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) the permission to write system settings is granted at install time, so the
     * check always passes there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio. Only an explicit PHONE_TYPE_NONE, such
     * as a Wi-Fi-only tablet, disables the ringtone entry and the ringtone action.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Both buttons share one listener and are told apart by the which argument. Dismissing the
     * dialog by back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * First step when the app may not yet write system settings. The pending request is stored,
     * then a confirmation sends the user to the system screen for this package. onActivityResult
     * resumes the request with requestStorageAndSetSound. Declining or cancelling the dialog
     * clears the pending request.
     */
    private void requestWriteSettingsAndSet(int sound, int track) {
        requestCode = sound;
        requestType = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package name in this URI opens the settings page for this
                                // app. It must match the application id, or the system screen
                                // opens for a different package.
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // clear the previous request
                                requestCode = NOT_DEFINED;
                                requestType = NOT_DEFINED;
                                break;
                            }
                            default: {
                                // clear the previous request
                                requestCode = NOT_DEFINED;
                                requestType = NOT_DEFINED;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // clear the previous request
                        requestCode = NOT_DEFINED;
                        requestType = NOT_DEFINED;
                    }
                });
    }

    /**
     * Second step: makes sure external storage may be written before setting the sound. The
     * pending request is stored first, because the permission callback only gets the code back and
     * reads the position from requestType. With the permission granted, it maps the code to a
     * RingtoneManager type, calls setAsSound and clears the request at once.
     */
    private void requestStorageAndSetSound(int code, int type) {
        requestCode = code;
        requestType = type;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // yes, wait for confirmation
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio621945.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                requestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // clear the previous request
                                        requestCode = NOT_DEFINED;
                                        requestType = NOT_DEFINED;
                                        break;
                                    }
                                    default: {
                                        // clear the previous request
                                        requestCode = NOT_DEFINED;
                                        requestType = NOT_DEFINED;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // clear the previous request
                                requestCode = NOT_DEFINED;
                                requestType = NOT_DEFINED;
                            }
                        });
            } else {
                // No, so just request the permission
                ActivityCompat.requestPermissions(Audio621945.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            int ringtoneType;
            // permission already granted
            switch (requestCode) {
                case REQUEST_STORAGE_RINGTONE: {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(requestType, ringtoneType);
                    break;
                }
                case REQUEST_STORAGE_NOTIFICATION: {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(requestType, ringtoneType);
                    break;
                }
                case REQUEST_STORAGE_ALARM: {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsSound(requestType, ringtoneType);
                    break;
                }
                default:
                    break;
            }
            // clear the previous request
            requestCode = NOT_DEFINED;
            requestType = NOT_DEFINED;
        }
    }

    /**
     * Validates the request, then hands it to SetRingtoneService. The checks run in a fixed order:
     * storage mounted, playlist present, valid position, not a live stream, and, for ringtones
     * only, a phone radio. Each failed check shows a toast and returns.
     */
    private void setAsSound(int which, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(Audio621945.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;

        }
        // An out-of-range position becomes null here rather than reaching getItem.
        AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(Audio621945.this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio621945.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // The service receives the item, the playlist's asset folder and the RingtoneManager type.
        // Its outcome comes back as the RINGTONE_SET or ERROR broadcasts registered in onStart.
        Intent iservice = new Intent(this, SetRingtoneService.class);
        iservice.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
        iservice.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        iservice.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", type);
        startService(iservice);
    }

    private static final int NOT_DEFINED = -1;

    /**
     * Maps the three RingtoneManager constants to display names for toasts. Any other value throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String getSoundTypeName(int which) {
        int res;
        switch (which) {
            case RingtoneManager.TYPE_ALARM: {
                res = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                res = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                res = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + which);
            }
        }

        return getString(res);
    }

    /**
     * Applies a repeat mode everywhere at once: the service, the local playlist, the icon and the
     * "REPEAT_MODE" preference, which stores the enum name. getRepeatMode reads that preference
     * first. The toast is skipped for null or empty text, which is how the menu path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, then updates the icon
     * and stores the "PLAYLIST_MODE" preference. The service's list is reshuffled only when there
     * is no local list or hasSameOrder reports a different order. Turning shuffle off changes only
     * the mode flag and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Starts playback of one row. The list cursor moves first, then the item is taken from the
     * adapter, and a missing item stops everything. The service gets this playlist and a play
     * intent carrying the row index. recyclerView must already exist.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", position);
            startService(intent);

            // reset the current UI state
            if (titleView != null) {
                titleView = null;
            }

            // bind in case the service is not bound yet
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateServiceUi();
            }
        }
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows only when the caller
     * reports playing and the service is on this playlist, so playback of another playlist still
     * shows Play here.
     */
    private void updatePlayPauseButtons(final boolean playState) {
        boolean showPauseButton = playState && isServicePlaylistCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the repeat indicator's drawable and colour. OFF uses the plain icon in the tint colour.
     * ONE_TRACK uses the repeat-one icon in the accent colour. ALL_TRACKS uses the plain icon and
     * ends up in the accent colour after the final SRC_IN filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the drawable to the shuffle icon in the tint colour. SHUFFLE keeps the
     * current drawable and recolours it with the accent. The default branch applies the tint and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                }
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty or null text shows nothing. The single Toast is created on first use and then only has
     * its text replaced.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio621945.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Hook the base activity calls to inflate this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the controls, restores saved dialog and menu state, decides on autoplay, and then
     * either builds the playlist at once or starts an asynchronous load. Passing a non-null bundle
     * means recreation, which turns off both autoplay paths.
     */
    @Override
    public void onCreate(Bundle outState) {
        super.onCreate(outState);
        broadcastManager = LocalBroadcastManager.getInstance(Audio621945.this);

        setToolbarTitle(R.string.Audio621945_activity_title);

        // The player controls are inflated into the stub. If inflation returns nothing, the stub
        // is hidden, and every later lookup of the control ids returns null and is skipped.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View sView = stub.inflate();
            if (sView == null) {
                stub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Not null-checked: the layout must contain the recycler, and later code calls
        // recyclerView.getAdapter without checks.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(Audio621945.this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a metadata fetch was pending before recreation. It chooses the
        // zero-age playlist load further down.
        boolean gettingTrackInfo = false;
        if (outState != null) {
            showingTrackInfo = outState.getBoolean("ShowingTrackInfo");

            lastHtml = outState.getString("LastBad7Html");

            pendingItem = (AudioItem) outState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = outState.getString("TrackInfoTitle");
            trackInfoAlbum = outState.getString("TrackInfoAlbum");
            trackInfoArtist = outState.getString("TrackInfoArtist");
            trackInfoYear = outState.getString("TrackInfoYear");
            trackInfoShoutcast = outState.getString("TrackInfoShoutcast");
            trackInfoDescription = outState.getString("TrackInfoDescription");
            trackInfoScrollY = outState.getInt("TrackInfoScrollY", 0);
            statusText = outState.getString("StatusText");
            // A restored title is shown at once, before any service connection supplies a fresh
            // one.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = outState.getBoolean("StartProgressWhenActionReady");
            needRefresh = outState.getBoolean("NeedRefreshAction");
            playlistExpandable = outState.getBoolean("PlaylistIsExpandable");
        }

        boolean comingFromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The launch intent's track index is honoured only on a fresh creation. After a
            // rotation the same intent would otherwise replay the track.
            if (outState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            comingFromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // For example, a fresh start from the launcher sets autoPlayFirst to true. A fresh start
        // from the notification, or any recreation, sets it to false.
        autoPlayFirst = outState == null && !comingFromNotification;

        // If the manager is not already loading, an expandable playlist is requested from the
        // saved file, and any other playlist is built here. The load asks for a maximum age of 0
        // while track info is showing or pending, otherwise 86400000 ms, which is 24 h.
        if (!Audio621945_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621945_track_types,
                    R.array.Audio621945_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 86400000L;
                startPlaylistLoad(maxAge);
            } else {
                // A fixed playlist is built synchronously from the files, titles, descriptions and
                // types arrays, with the saved modes. refreshAdapter then shows it and may trigger
                // autoplay.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio621945/playlist_57";
                expander = expander.fromResources(Audio621945.this, R.array.Audio621945_track_files,
                        R.array.Audio621945_track_titles, R.array.Audio621945_track_descriptions,
                        R.array.Audio621945_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // A load is already running, so none is started. Only a fresh creation recomputes
            // expandability, and the spinner reappears if the manager is mid-expansion.
            if (outState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621945_track_types,
                        R.array.Audio621945_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio621945_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Make the volume keys control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its container. onDelayedAdLoad repeats the same call.
        AdManager.loadContentAd(Audio621945.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the accent from the toolbar theme rather than use a
        // given colour.
        applyThemeColors(-1);
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, using activity-private
     * preferences separate from getPrefs. The default is row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, where -1 (none fully visible) becomes 0, together with
     * the playlist's player state and current index. It runs in onPause and before a refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Preference file holding the shuffle and repeat modes, shared by getShuffleMode and
     * getRepeatMode.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name, defaulting to OFF. valueOf throws IllegalArgumentException if
     * the stored text is not a RepeatMode constant. The result is null only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(text);
        }
        return mode;
    }

    /**
     * Saved preference first. The playlist, then the service, then OFF are used only when
     * loadRepeatMode returned null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();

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
     * Same as loadRepeatMode, defaulting to SEQUENTIAL. An unknown stored name throws from
     * valueOf.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String text = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(text);
        }
        return mode;
    }

    /**
     * Saved preference first. The playlist, then the service, then SEQUENTIAL are used only when
     * loadShuffleMode returned null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();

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

    /**
     * Rebuilds all player controls from the service. The seek bar is looked up again on every
     * call. Without a service, or while the service plays another playlist, everything is reset to
     * "no track", disabled and repainted. Otherwise the duration, position and title are copied
     * over, polling starts when the service is playing, and a seek listener is installed.
     */
    private void updateServiceUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar == null) {
            return;
        }

        if (audioService == null || !isServicePlaylistCurrent()) {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        progressBar.setEnabled(true);
        if (audioService.hasTrack()) {
            progressBar.setMax(audioService.getDuration());

            // The service's now-playing text replaces the title only when no title is shown yet or
            // the title is the "no track" placeholder, so text set by broadcasts is not
            // overwritten.
            if (titleView == null || statusText == null) {
                String text = audioService.getNowPlayingText();
                setTrackTitle(text);
            } else if (statusText.equals(getString(R.string.no_track))) {
                String text = audioService.getNowPlayingText();
                setTrackTitle(text);
            }

            String timeText;
            int progressPosition = audioService.getPosition();
            if (progressPosition != -1) {
                progressBar.setProgress(progressPosition);
                timeText = TimeFormatter.format(progressPosition);
            } else {
                progressBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);

            int duration = audioService.getDuration();
            // -1 means the duration is unknown, for example while preparing, and shows "0:00".
            timeText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
            setTotalTimeText(timeText);

            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            progressBar.setProgress(0);
        }

        // Reacts only to changes made by the user. The service seeks only while it holds this
        // playlist, but the time label follows the thumb in either case.
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isServicePlaylistCurrent()) {
                        audioService.seekTo(progress);
                    }
                    String timeText = TimeFormatter.format(progress);
                    setCurrentTimeText(timeText);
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

    /**
     * Dispatches the player buttons. Play, pause and stop go to the service as intents. Previous
     * and next use the service when it holds this playlist, and otherwise only move the local
     * cursor and repaint the rows. Shuffle toggles between its two modes, and repeat cycles
     * through three.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());

                    // Play resumes at the list's current index, or at 0 without a list.
                    // PLAYER_TYPE 0 matches the value sent in onStart.
                    int resumeIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", resumeIndex);
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlaylistCurrent()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio621945.this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio621945.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio621945.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                String toast;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    toast = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    toast = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, toast);
            } else if (id == R.id.indicator_repeat) {
                // The cycle runs OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. For
                // example, a saved ONE_TRACK becomes ALL_TRACKS with the "repeating all songs"
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                String toast;
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        toast = getString(R.string.repeating_current_song);
                        break;
                    }
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toast = getString(R.string.repeating_all_songs);
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        toast = getString(R.string.repeat_is_off);
                        break;
                    }
                    default: {
                        return;
                    }
                }
                setRepeatMode(mode, toast);
            }
        }
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use. It also restores
     * the scroll position, re-runs the cache sync, and, once a service is bound, consumes any
     * pending autoplay request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Audio621945.this, Audio621945.this,
                    playlist, R.layout.audio_list_row_audio621945));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        // A playlist that arrives after the cache service connected is synced here.
        if (cacheService != null) {
            cacheTask = new CacheUpdateTask();
            cacheTask.owner = Audio621945.this;
            cacheTask.execute();
        }

        if (playlist == null || audioService == null) {
            return;
        }

        // Same autoplay rule as onServiceConnected: play only when the service is stopped, or
        // paused on another playlist. Both flags are cleared whether or not playback started.
        if (autoPlayTrack >= 0) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean thisPlaylist = playlist.isSamePlaylist(servicePlaylist);
            // the player is stopped, or paused on another playlist
            if (audioService.isStopped()
                    || audioService.isPaused() && !thisPlaylist) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlayFirst = false;
        } else if (autoPlayFirst) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean thisPlaylist = playlist.isSamePlaylist(servicePlaylist);
            // the player is stopped, or paused on another playlist
            if (audioService.isStopped()
                    || audioService.isPaused() && !thisPlaylist) {
                playTrackAt(0);
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes. Repeat modes other
     * than ALL_TRACKS and ONE_TRACK check the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Playlist.ShuffleMode dMode = getShuffleMode();
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                shuffleMenuItem = shuffleMenu
                        .findItem(dMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }

        Playlist.RepeatMode rMode = getRepeatMode();
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (rMode) {
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    default:
                        break;
                }
                repeatMenuItem = repeatMenu.findItem(id);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Expands the refresh item's action view as a spinner. Without the menu item yet, the flag
     * stays true so onCreateOptionsMenu can replay the request.
     */
    private void startRefreshSpinner() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    /**
     * Collapses the spinner if the menu exists and always clears the deferred flag, so a later
     * menu creation does not restart it.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * the JSON file. The local variable shadows the field, so the screen's playlist does not
     * change here. The result arrives as a PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist() {

        Intent onDemand = new Intent("com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio621945_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio621945/playlist_57";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // An empty playlist carrying the name, id and saved modes is registered with the manager
        // before the intent is sent.
        Playlist playlist = expander.build();
        Audio621945_PlaylistManager.setCurrentPlaylist(playlist);

        onDemand.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621945_track_files);
        onDemand.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621945_track_titles);
        onDemand.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621945_track_descriptions);
        onDemand.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621945_track_types);
        onDemand.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
                "Audio621945_playlist.json");
        onDemand.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(onDemand);
        startRefreshSpinner();
    }

    /**
     * Saves the current playlist through the manager's static slot, so setCurrentPlaylist must run
     * before the SAVE intent is delivered.
     */
    private void savePlaylist() {
        Intent onDemand = new Intent("com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.action.SAVE",
                null, this, Audio621945_PlaylistManager.class);
        onDemand.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
                "Audio621945_playlist.json");
        Audio621945_PlaylistManager.setCurrentPlaylist(playlist);
        startService(onDemand);
    }

    /**
     * For expandable lists, refreshes the ad and follows the manager's last status. EXPANDED
     * triggers a new expansion, and SAVED reloads the file with a 24 h maximum age. Any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio621945_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Share is pinned to the toolbar or removed. Refresh is kept only for expandable playlists,
     * and a spinner requested earlier is replayed now that the item exists.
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String info = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    info = title + " (";
                    if (haveArtist) {
                        info = info + artist;
                        if (haveAlbum) {
                            info = info + ", " + album;
                        }
                        if (haveYear) {
                            info = info + ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            info = info + album;
                            if (haveYear) {
                                info = info + ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                info = info + year;
                            }
                        }
                    }
                    info = info + ")";
                }
                if (item.hasUrl()) {
                    if (info.length() > 0) {
                        info = info + " ";
                    }
                    info = info + item.url;
                }
                text = info;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The parameter requestCode shadows the field, hence this.requestCode. On return from the
     * write-settings screen, a granted permission with a complete pending request moves on to the
     * storage step. A refused permission clears the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (this.requestCode != NOT_DEFINED && requestType != NOT_DEFINED) {
                        requestStorageAndSetSound(this.requestCode, requestType);
                    }
                } else {
                    this.requestCode = NOT_DEFINED;
                    requestType = NOT_DEFINED;
                }
                break;
            }
            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Refresh saves the list position and then expands. Share prefers the service's track, then
     * the list's current item, then the screen title. Repeat items need a playlist. Shuffle items
     * change the mode but stay unconsumed, so they also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.share: {
                String trackText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();

                    if (text != null
                            && text.length() > 0
                            && !text.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When neither the service nor the list gives text, the screen title is shared
                // instead.
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to,
                            ActivityIndex.getTitle(this, sourceId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(sendIntent);
                consumed = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(Audio621945.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
            default:
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * playback. It reads the owner's fields directly, so owner must be set before execute, and the
     * result only reaches the list through onPostExecute.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
        Audio621945 owner;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            if (playlist != null && owner.cacheService != null) {
                // hasNetwork holds CacheSettings.isCacheEnabled(). When it is false, every cached
                // flag below is cleared and every DOWNLOADED item is reset to NONE.
                boolean hasNetwork = CacheSettings.isCacheEnabled();

                boolean autoDownloadingWanted = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When this playlist is not the service's, playlistPlaying is false, so the
                    // state-updating tail of the loop is skipped for every item.
                    AudioItem currentItem = playlistPlaying ? audioService.getCurrentItem()
                            : AudioItem.empty();

                    int len = playlist.size();
                    for (int i = 0; i < len; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        boolean currentTrack = item.matches(currentItem);

                        // does it need any change to the state?
                        if (owner.cacheService.containsItem(uri)) {
                            CacheItem cached = owner.cacheService.getCacheItem(uri);
                            // A flagged entry keeps its flag only while the setting is on and its
                            // file name resolves to an existing file. An unflagged DOWNLOADED
                            // entry gains the flag when its file exists, and otherwise falls back
                            // to NONE.
                            if (cached.cached) {
                                boolean fileExists = cached.fileName != null
                                        && cached.fileName.length() > 0
                                        && new File(owner.cacheService.getFilePath(cached.fileName)).exists();
                                if (!(hasNetwork && fileExists)) {
                                    owner.cacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = hasNetwork
                                        && cached.fileName != null
                                        && cached.fileName.length() > 0
                                        && new File(owner.cacheService.getFilePath(cached.fileName)).exists();
                                if (fileExists) {
                                    owner.cacheService.setItemFlag(uri, true);
                                } else {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }

                            // requeue downloads if necessary
                            CacheItem.CacheState state = cached.state;
                            // QUEUED entries are resubmitted only when auto-download is on and the
                            // item is a downloadable file, not a live stream.
                            if (autoDownloadingWanted
                                    && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.cacheService.download(item.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // stop any tracks left in the playing state
                                if (!playlistPlaying || !currentTrack) {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                    continue;
                                }
                            }
                        }

                        // lastly, does the playing item need updating?
                        if (!playlistPlaying || !currentTrack) {
                            continue;
                        }

                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                owner.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                            } else {
                                owner.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                            }
                        } else if (audioService.isPaused()) {
                            owner.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                        } else {
                            continue;
                        }
                        updated = true;
                    }
                } else {
                    int len = playlist.size();
                    for (int i = 0; i < len; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.url;
                        if (owner.cacheService.containsItem(uri)) {
                            CacheItem cached = owner.cacheService.getCacheItem(uri);
                            if (cached.cached) {
                                boolean fileExists = cached.fileName != null
                                        && cached.fileName.length() > 0
                                        && new File(owner.cacheService.getFilePath(cached.fileName)).exists();
                                if (!(hasNetwork && fileExists)) {
                                    owner.cacheService.setItemFlag(uri, false);
                                    updated = true;
                                }
                            } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = hasNetwork
                                        && cached.fileName != null
                                        && cached.fileName.length() > 0
                                        && new File(owner.cacheService.getFilePath(cached.fileName)).exists();
                                if (fileExists) {
                                    owner.cacheService.setItemFlag(uri, true);
                                } else {
                                    owner.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Repaints the rows only when something changed and the task was not cancelled. onStop
         * cancels the task.
         */
        @Override
        protected final void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Saves the dialog, metadata and menu state for recreation. The scroll offset is read from the
     * live dialog only while it is showing, and otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Decodes context-menu picks: the group id is the action and the item id is the row position.
     * Groups 1 to 3 set sounds, 4 shares, 6 shows track info, and 11 to 19 play, download, cancel,
     * pause, stop, restart or delete. An item id of -1 and any unknown group go to super. Every
     * known group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Each sound group checks write-settings access first. With access it goes straight to
            // the storage step, otherwise it asks for access and resumes later.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(REQUEST_STORAGE_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_STORAGE_RINGTONE, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(REQUEST_STORAGE_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_STORAGE_NOTIFICATION, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetSound(REQUEST_STORAGE_ALARM, itemId);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_STORAGE_ALARM, itemId);
                    }
                }
                break;
            }
            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        ActivityIndex.getTitle(this, sourceId));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            int res = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, res, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int res = R.string.error_no_playlist;
                        Toast.makeText(this, res, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Only stores the item and opens the progress dialog. The fetch itself
                        // starts in onPrepareDialog, which reads pendingItem.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_MUSIC_INFO);
                    }
                }
                break;
            }
            case 11: {
                // download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Distinct request codes keep the play PendingIntent and the load
                        // PendingIntent separate, so neither replaces the other in the system's
                        // PendingIntent table.
                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio621945_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                        }
                        // A service PendingIntent that loads the playlist file travels inside the
                        // play intent, together with the playlist id and the manager's action
                        // prefix.
                        Intent loadIntent = Audio621945_PlaylistManager.createLoadIntent(this,
                                "Audio621945_playlist.json");
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode,
                                playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service downloads directly and fires the play
                            // PendingIntent when it finishes. Without a binding, the same request
                            // goes out as a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.downloadAudio(track.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", track.url);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // download only
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Download without playing. It uses the bound service when there is one,
                        // and otherwise sends a DOWNLOAD intent with AUTOPLAY false. Live streams
                        // and non-downloadable items are ignored.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", track.url);
                            downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(track.url);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancels only through a bound cache service. Without one, nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        cacheService.cancelDownload(track.url);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrackAt(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pauses only when the chosen row is the current track of the service's playlist, so
            // picking pause on another row does nothing.
            case 16: {
                // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // For the row playing now, the service seeks to 0 and the stored progress is reset.
            // For any other row, only the stored progress is reset, and only when the cache
            // service is bound. Either change repaints the list.
            case 18: {
                // restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean playlistDirty = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(itemId), 0);
                        }
                        playlistDirty = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(itemId), 0);
                        playlistDirty = true;
                    }
                    if (playlistDirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file, through the bound service or through a DELETE intent when
            // unbound.
            case 19: {
                // delete from device
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", track.url);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCached(track.url);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Saves the list position whenever the screen leaves the foreground and clears the restarting
     * flag.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        restarting = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress. onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        restarting = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(Audio621945.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Finishes a storage request. An empty grantResults means the request was cancelled. The
     * stored requestType supplies the row position, and the pending request is cleared in every
     * case, including codes this class does not handle.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(requestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // clear the previous request
        this.requestCode = NOT_DEFINED;
        requestType = NOT_DEFINED;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, accepting a copy up to
     * maxAgeMillis old. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * second one triggers expansion.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent onDemand = new Intent("com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.action.LOAD",
                null, Audio621945.this, Audio621945_PlaylistManager.class);
        onDemand.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
                "Audio621945_playlist.json");
        onDemand.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(onDemand);
    }

    /**
     * Builds the two managed dialogs. Cancelling the progress dialog cancels the running fetch
     * only when one exists. Both ways of closing the track-info dialog clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_GETTING_MUSIC_INFO: {
                ProgressDialog progress = new ProgressDialog(Audio621945.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_MUSIC_INFO);
                        }
                    }
                });
                dialog = progress;
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(Audio621945.this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio621945.this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills the dialogs each time they are shown. For track info, each of the five sections shows
     * its heading, divider and text only when its field is non-empty, and an empty title is shown
     * as "no title". For the progress dialog, the fetch that matches the pending item is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    String text;
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        tv.setText(text);
                        tv = null;
                    }

                    View hdrView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (hdrView != null) {
                            hdrView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdrView != null) {
                            hdrView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    hdrView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (hdrView != null) {
                            hdrView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdrView != null) {
                            hdrView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    hdrView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (hdrView != null) {
                            hdrView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdrView != null) {
                            hdrView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    hdrView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (hdrView != null) {
                            hdrView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (hdrView != null) {
                            hdrView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    hdrView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (hdrView != null) {
                            hdrView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out.
                                // Scrolling right away would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (hdrView != null) {
                            hdrView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_MUSIC_INFO: {
                AudioItem track = pendingItem;
                // No pending item, for example after the dialog was restored without one, so
                // Audio621945Closure19 is posted to the handler instead of a fetch.
                if (track == null) {
                    if (handler != null) {
                        handler.post(new Audio621945Closure19(this));
                    }
                } else if (track.type.isLiveStream()) {
                    // live stream: read the stream metadata unless it is known to fail
                    if (isDifferentFromLastHtml(track.url)) {
                        pendingItem = track;
                        Audio621945Closure16 callback = new Audio621945Closure16(this, track);
                        MetadataFetchTask remoteMetadataTask = new MetadataFetchTask(callback);
                        metadataTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[]{track.url});
                    } else {
                        showTrackInfo(track, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = track;
                    Audio621945Closure17 callback = new Audio621945Closure17(this, track);
                    // Bundled assets are read through a file descriptor, and other files are
                    // fetched from their URL. The task is stored in metadataTask so the dialog can
                    // cancel it.
                    if (track.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        metadataTask = assetInfoTask;
                        try {
                            String uri = track.url;
                            String folderName = playlist != null ? playlist.folder : null;
                            // The asset path is the folder, a slash, then the URL. For example,
                            // folder "audio" and URL "a.mp3" give "audio/a.mp3". With no folder or
                            // an empty one, the URL is used as it is.
                            String path = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + uri : uri;
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor. The pending state is then cleared and
                            // Audio621945Closure18 is posted in place of a result.
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio621945Closure18(this, track));
                            }
                        }
                    } else {
                        StreamInfoTask remoteFileInfoTask = new StreamInfoTask(callback);
                        metadataTask = remoteFileInfoTask;
                        remoteFileInfoTask.execute(new String[]{track.url});
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Colours the player controls. -1 takes the accent from the primary colour of the toolbar
     * theme, and any other value is used directly. The tint then starts as the accent and, when
     * the theme resolves, becomes the theme's secondary colour with the accent as fallback. The
     * accent goes to play, pause, previous, next and both times, and the tint to the mode icons.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            accentColor = color;
        }

        tintColor = accentColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tView = (TextView) findViewById(R.id.track_title);
        if (tView != null) {
            tView.setTextColor(accentColor);
        }
        tView = (TextView) findViewById(R.id.time_current);
        if (tView != null) {
            tView.setTextColor(accentColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        tView = (TextView) findViewById(R.id.time_total);
        if (tView != null) {
            tView.setTextColor(accentColor);
        }
    }

    /**
     * Paints the controls' background with the dark swatch when one was found, then passes
     * windowBackground to applyThemeColors, where -1 means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int primaryDark, int windowBackground) {
        if (primaryDark != -1) {
            toolbarColor = primaryDark;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(windowBackground);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621945_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reads the player type, binds AudioService unless a bind is done or pending, binds the cache
     * service, and registers the four local receivers. The controls are then refreshed, and they
     * show the reset state until the bind completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this,
                    AudioService.class);
            // PLAYER_TYPE 0, the same value the play button sends.
            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for any state broadcasts from the service...
        if (audioReceiver == null) {
            IntentFilter stateFilter = new IntentFilter(
                    "com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            stateFilter
                    .addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter
                    .addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            stateFilter
                    .addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            stateFilter
                    .addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, stateFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter(
                    "com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter stateFilter = new IntentFilter(
                    "com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            stateFilter
                    .addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, stateFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter stateFilter = new IntentFilter(
                    "com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateFilter
                    .addAction("com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateFilter.addAction(
                    "com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateFilter
                    .addAction("com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateFilter.addAction("com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, stateFilter);
            }
        }

        updateServiceUi();
    }

    /**
     * Cancels any metadata fetch and drops the pending item and the service reference, so late
     * callbacks find nothing to act on.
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
     * Saves an expandable playlist unless the manager is already saving it. It then cancels the
     * cache task, unbinds both services, unregisters every receiver, stops blinking and drops
     * cached views, so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio621945_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel any waiting tasks we've started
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

        stopBlinking();

        titleView = null;
        progressBar = null;
        stopRefreshSpinner();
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
     * Handles the playlist manager's answers. LOADED and EXPANDED install the new list with the
     * saved modes, sync it with the service and repaint. NOT_LOADED starts an expansion. ERROR
     * with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean isServicePlaylist = true;
                // && binds tighter than ||, so the test reads: no service, or a service holding
                // some other playlist. For example, a service with no playlist at all leaves
                // isServicePlaylist true, and the loaded list is handed over.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isServicePlaylist = false;
                }
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist loaded = Audio621945_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // After a load, the list is saved straight back through the manager, and the
                    // controls and blink state are refreshed, which the EXPANDED branch does not
                    // do.
                    savePlaylist();
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateServiceUi();
                    if (audioService != null && isServicePlaylistCurrent()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isServicePlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    isServicePlaylist = false;
                }

                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist expanded = Audio621945_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev731714.app805204.Audio621945.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent
                        .getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default:
                            break;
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
     * Mirrors the service's broadcasts onto the controls, but only while the service holds this
     * playlist. STATE_CHANGED updates the buttons, blink and progress, then repaints the rows.
     * POSITION_CHANGED moves the seek bar. NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylistCurrent()) {
                // ignore updates for other playlists
                return;
            }
            // Player state change (stop, prepare, play, pause).
            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent
                        .getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateValue);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing re-runs updateServiceUi, which picks up the new duration and
                        // restarts the one-second poll.
                        updateServiceUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped blanks the title unless it already shows the "no track"
                        // placeholder.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Progress event. Received whenever the player's progress changes.
            } else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    String progressText = TimeFormatter.format(position);
                    setCurrentTimeText(progressText);
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" placeholder. Non-empty text that arrives while
                // the player is Stopped is replaced by a blank title, unless the placeholder is
                // already showing.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");

                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }
}
