/*
 * Runs one audio playlist screen: it shows the tracks in a list, drives a bound playback service
 * and a bound download-cache service, and asks a separate playlist manager service to load, expand
 * or save the playlist. The playlist arrives in one of two ways. A resource-backed list is built
 * at once in onCreate; otherwise the manager's LOADED or EXPANDED broadcast delivers it. Each
 * arrival is reconciled with whatever playlist the playback service already holds, pushed into the
 * adapter, and checked against the cache by a background CacheSyncTask. Buttons, list taps and
 * context-menu items send action intents to the services, and local broadcasts from those services
 * drive the seek bar, title, buttons and blinking time. onStart binds the services and registers
 * the receivers; onStop undoes both, and the playlist, service references and pending ringtone
 * fields are shared by all of these paths.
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
import java.util.concurrent.TimeUnit;

/**
 * Acts as click listener for the player buttons and as item-click and context-menu listener for
 * the PlaylistAdapter, so the adapter reports row taps and long-presses back into this activity.
 */
public class Audio621870 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so one value is shared by every instance of this screen.
     */
    private static boolean sDefault = true;
    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Filled from the binder in audioServiceConnection and nulled in onDestroy; every use checks
     * for null because it stays null until the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheServiceConnection connects and cleared in onStop and on disconnect, so onStart
     * binds the cache service only once per start.
     */
    private boolean cacheBound;
    /**
     * Bound cache service; when it is null the download, delete and play-after-download actions
     * fall back to sending intents to the service instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Running cache reconciliation task; onStop cancels it so its loop stops early.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Root view of the track info dialog, inflated once in onCreateDialog(2) and then read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description in the track info dialog; saved across recreation and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text shown in the track info dialog. showTrackInfo or
     * fillStreamTrackInfo fills them, and they survive recreation through the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is showing; null when no fetch is
     * pending. It is saved as a Parcelable so a recreated screen can resume the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Background task fetching track details; cancelling dialog 3 or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Compared against a live stream's URL by isNewHtml; when they match, the stream metadata
     * fetch is skipped and empty metadata is shown instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the manager service rather than from resources; it gates
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Track index to start playing once both the playlist and the service are ready; -1 means
     * none. It is taken from the launch intent only on a fresh start.
     */
    private int autoPlayTrack = -1;

    /**
     * Requests playback of track 0 once the playlist and service are ready. Only a fresh launch
     * that did not come from the notification sets it.
     */
    private boolean playFirstOnConnect;
    /**
     * Display rotation at creation time, read from the default display in onCreate.
     */
    private int displayRotation = -1;

    private int toolbarColor;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item; it is null until the options menu exists and also when the refresh
     * item was removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * Remembers a spinner start that was requested before the refresh item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean refreshSpinning;
    /**
     * True while the track info dialog is open; OK or cancel on that dialog clears it, and it is
     * saved so the dialog comes back after recreation.
     */
    boolean showingTrackInfo;


    private Playlist playlist;
    private PlaylistLoader cacheManager;
    /**
     * Text last passed to setTrackTitle; it is kept even when the title view is missing so it can
     * be saved and compared against the no-track string.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Index handed to ActivityIndex.getTitle to build fallback share text when no track text is
     * available.
     */
    int sharedIndex = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist position carried across the
     * permission dialogs and results; -1 in either means nothing is pending.
     */
    private int pendingRingtoneType = -1, pendingTrackPosition = -1;
    private PlayerType playbackType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so rapid taps replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;

    /**
     * ARGB tints for controls (iconColor) and the shuffle/repeat indicators (indicatorColor);
     * applyToolbarColors replaces both defaults.
     */
    private int iconColor = 0xdfffffff, indicatorColor = 0xdfffffff;

    /**
     * serviceBound is true between onServiceConnected and onStop. bindPending marks a bind that
     * has been requested but not yet connected, so onStart and playTrack do not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * The show flags decide which context menu items are added and acted on, and whether the share
     * action stays in the options menu.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareMenu = true;

    /**
     * Phase of the paused-time blink; the blink runnable flips it on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; track info
     * results are posted here before touching dialogs.
     */
    private final Handler uiHandler = new Handler();

    // Static accessors for classes outside this file.
    static int clearAutoPlayTrack(Audio621870 audio) {
        // Returns the value it assigns so callers can clear the field inside an expression.
        audio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearAutoPlayFlag(Audio621870 audio) {
        audio.playFirstOnConnect = false;
        return false;
    }

    static PlaylistLoader clearCacheListener(Audio621870 audio) {
        audio.cacheManager = null;
        return null;
    }

    /**
     * Fills the track info fields the same way showTrackInfo does, but without posting or opening
     * the dialog. With metadata, the title gets the stream's song title appended after a blank
     * line: item "Radio" plus song "Tune" gives "Radio", two line breaks, then "Tune". The status
     * block lists online/offline, current/unique listeners, peak, max and bitrate, one per line.
     */
    static void fillStreamTrackInfo(Audio621870 audio, AudioItem item, TrackMetadata metadata) {
        String shoutcast;
        // Compared by identity with the shared empty-metadata value, so only a real metadata
        // object produces the listener block.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newLine = System.getProperty("line.separator");
            audio.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(audio.getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newLine)
                    .append(audio.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(newLine)
                    .append(audio.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newLine)
                    .append(audio.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newLine)
                    .append(audio.getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            audio.trackInfoTitle = item.title;
            // Without metadata the listener section is empty, which makes onPrepareDialog hide its
            // heading and text.
            shoutcast = "";
        }
        audio.trackInfoShoutcast = shoutcast;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoDescription = item.description;
    }

    static boolean access$2800() {
        return true;
    }

    static boolean cachedFileExistsFor(Audio621870 audio, String fileName) {
        // Short-circuits so no file path is built for a null or empty name; the result is false
        // while the cache service is unbound.
        return audio.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audio.audioCacheService.getFilePath(fileName)).exists();
    }

    static String formatPosition(int position) {
        return TimeFormatter.format(position);
    }

    static void showStreamMetadata(Audio621870 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Gives a freshly loaded playlist to the playback service, keeping the service's current track
     * if it has one. If the service holds a different playlist (not the same list), it returns
     * early and the service keeps its own. If the service holds an equal playlist, the index
     * lookup is skipped.
     */
    static void handOverPlaylist(Audio621870 audio, Playlist loadedPlaylist) {
        if (audio.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audio.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(audio.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Trusts the service playlist's index only when its item there is the same as
                    // the service's current item. Otherwise it searches the loaded list by item,
                    // then by URL; -1 means no match, and the current index is then left
                    // unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audio.audioService.getCurrentItem())) {
                        AudioItem currentTrack = audio.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = loadedPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUrl(currentTrack.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's play state so the loaded list shows the same playing or
                // paused status.
                loadedPlaylist.playerState = audio.audioService.getState();
            }
            audio.audioService.setPlaylist(loadedPlaylist);
            // startIndex is reset whenever a playlist is handed over, as on every other hand-over
            // path in this class.
            audio.audioService.startIndex = 0;
        }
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

    static int clearPendingRequestCode(Audio621870 audio) {
        audio.pendingRingtoneType = -1;
        return -1;
    }

    static int clearPendingTrackIndex(Audio621870 audio) {
        audio.pendingTrackPosition = -1;
        return -1;
    }

    static int resetTrackInfoScroll(Audio621870 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearTrackInfoItem(Audio621870 audio) {
        audio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio621870 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    static void resetSeekBarAndTime(Audio621870 audio) {
        // The seek bar is looked up again if needed because onStop clears the cached reference.
        if (audio.seekBar == null) {
            audio.seekBar = (SeekBar) audio.findViewById(R.id.seekbar);
        }
        if (audio.seekBar != null) {
            audio.seekBar.setProgress(0);
        }
        // "0:00" is the placeholder used everywhere for an unknown or reset time.
        audio.setCurrentTimeText("0:00");
    }

    static void startPauseBlink(Audio621870 audio) {
        if (audio.blinkController != null) {
            audio.blinkController.start();
        }
    }

    static void refreshModeIndicators(Audio621870 audio) {
        // Reads the modes through the getters, so saved preferences take priority over the
        // playlist or service values.
        audio.updateShuffleIndicator(audio.getShuffleMode());
        audio.updateRepeatIndicator(audio.getRepeatMode());
    }

    /**
     * Builds share text of the form Title (Artist, Album, Year) URL, dropping empty parts and
     * their commas. For example, title "Song", no artist, album "LP", year "1999" and URL "u" give
     * "Song (LP, 1999) u". With an empty title only the URL is used. The result is always wrapped
     * in the listening_to string, even for a null item.
     */
    private String describeTrack(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                trackText = trackTitle;
                // Parentheses are added only when at least one of artist, album or year is
                // present, so a bare title gets no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    trackText += " (";
                    if (hasArtist) {
                        trackText += trackArtist;
                        if (hasAlbum) {
                            trackText += ", " + trackAlbum;
                        }
                        if (hasYear) {
                            trackText += ", " + trackYear;
                        }
                    } else {
                        if (hasAlbum) {
                            trackText += trackAlbum;
                            if (hasYear) {
                                trackText += ", " + trackYear;
                            }
                        } else if (hasYear) {
                            trackText += trackYear;
                        }
                    }
                    trackText += ")";
                }
                if (item.hasUrl()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.url;
                }
            } else {
                String itemUrl = item.url;
                if (itemUrl != null && itemUrl.length() > 0) {
                    trackText = item.url;
                }
            }
        }
        return getString(R.string.listening_to, trackText);
    }

    // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void startSetSoundWithPermission(int ringtoneType, int itemPosition) {
        // The request and position are stored first because the dialog callbacks and
        // onRequestPermissionsResult read them back from the fields.
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = itemPosition;
        int writeExternalPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalPermission != PackageManager.PERMISSION_GRANTED) {
            // Shows an explanation dialog only when the platform says a rationale should be shown;
            // otherwise it requests the permission directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(
                                                Audio621870.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType
                                        );
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending pair so a later permission
                                        // result cannot act on a stale position.
                                        pendingRingtoneType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType
                );
            }
        } else {
            // With the storage permission already granted, maps request code 1, 2 or 3 to the
            // RingtoneManager sound type and sets it right away; any other code does nothing.
            switch (ringtoneType) {
                case 1:
                    setAsSound(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The pending pair is cleared after an immediate attempt, so only a permission result
            // still in flight can use it.
            pendingRingtoneType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAgeMilliSecs. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent("com.mivorio.dev731714.app805204.Audio621870.PlaylistManager.action.LOAD", null,
                this, Audio621870_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621870_playlist.json");
        loadIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Finishes a track info fetch: it clears the task and pending item, then posts to the UI
     * handler because the result may be delivered from a task callback. The posted code drops the
     * progress dialog, builds the same title and listener text as fillStreamTrackInfo, resets the
     * scroll to the top, and opens dialog 2, which onPrepareDialog fills.
     */
    private void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String trackTitle;
                        if (metadata.getSongTitle().length() > 0) {
                            trackTitle = trackItem.title + newLine + newLine + metadata.getSongTitle();
                        } else {
                            trackTitle = trackItem.title;
                        }
                        trackInfoTitle = trackTitle;
                        String listenerStatus = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += listenerStatus + newLine;
                        shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine;
                        shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(trackItem.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmer indicatorColor; SHUFFLE tints the current
     * icon with iconColor. Any other value resets to the plain icon in indicatorColor and returns
     * early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int colorToUse;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorToUse = indicatorColor;
                    break;
                case SHUFFLE:
                    colorToUse = iconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and then to the service's playlist, and stores
     * the mode name under PLAYLIST_MODE. A toast is shown only for a non-empty message; the menu
     * paths pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the very list just shuffled above, hasSameOrder is true
                // and the list is not shuffled a second time; a separate or differently ordered
                // service list gets its own shuffle.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value at once on
                // the next click.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses indicatorColor, ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS uses the
     * plain repeat icon; both active modes end with iconColor. Unknown values reset and return
     * early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int colorToUse;
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorToUse = iconColor;
                    break;
                case ONE_TRACK:
                    colorToUse = iconColor;
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case OFF:
                    colorToUse = indicatorColor;
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service (if bound) and on the playlist, refreshes the indicator, stores
     * the name under REPEAT_MODE, and toasts only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private boolean isNewHtml(String html) {
        // Null URLs count as not new, so no fetch starts for them; any other URL that differs from
        // lastBadHtml does.
        return html != null && !html.equals(lastBadHtml);
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which is why the callers switch on the button id;
        // dismissing without a button reaches only the cancel listener.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Needed on platforms where changing system sounds requires write-settings access. The
     * positive button opens the system settings screen for this package with request code 50;
     * onActivityResult then continues with the storage permission step using the stored pending
     * pair.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemPosition) {
        pendingRingtoneType = ringtoneType;
        pendingTrackPosition = itemPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Request the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                                startActivityForResult(intent, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * The pause button shows only when playback is possible and the service holds this screen's
     * playlist; in every other case the play button shows. Both buttons are looked up lazily and
     * skipped if missing.
     */
    private void updatePlayPauseButtons(boolean canBeOrIsPlaying) {
        boolean currentPlaying = canBeOrIsPlaying && isServicePlaylistCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            // The Toast is created with empty text and filled later, so one instance serves every
            // message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * An argument of -1 means no extracted colour, and iconColor then comes from the toolbar
     * theme's primary colour. indicatorColor is derived from iconColor as the theme's secondary
     * variant, so it must be computed after iconColor. Play, pause, prev, next and the time and
     * title texts use iconColor; shuffle and repeat use indicatorColor.
     */
    private void applyToolbarColors(int extractedIndicatorColor) {
        if (extractedIndicatorColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            iconColor = extractedIndicatorColor;
        }
        indicatorColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context defaultTheme = ThemeUtils.createThemedContext(this, toolbarTheme);
            indicatorColor = ThemeUtils.getSecondaryColor(defaultTheme, iconColor);
        }
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
        button = (ImageView) findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(iconColor);
        }
    }

    /**
     * Checks, in order: storage mounted, playlist present, index valid, not a live stream, and,
     * for ringtones, a telephony-capable device. Each failure shows its own toast. On success
     * SetRingtoneService is started with the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int itemPosition, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        // The view is looked up lazily so a missing layout view is tolerated and found again
        // later.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Makes trackIndex current on this screen's playlist, gets the item through the adapter, gives
     * the playlist to the service and sends a play intent carrying the index. Nothing is sent
     * while the service is unbound. If no binding exists yet, the same intent is used to bind, and
     * the UI refreshes when the connection arrives; otherwise it refreshes now. recyclerView must
     * already be set, which onCreate does.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes the next title update look the view up again.
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621870_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper with the "material" key whether the parent screen can be reached.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Accepts only the three RingtoneManager sound types; anything else throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Starts an expansion: the manager gets an empty playlist carrying the current modes and this
     * class name as id through its static holder, plus the resource array ids for files, titles,
     * descriptions and types. The manager is told to save the result. The spinner runs until
     * PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, stops it.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("com.mivorio.dev731714.app805204.Audio621870.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio621870_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio621870" + "/" + "playlist_9";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.playlistId = getClass().getName();
        Playlist expandablePlaylist = playlistExpander.build();
        Audio621870_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
        playlistIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621870_track_files);
        playlistIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621870_track_titles);
        playlistIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621870_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621870_track_types);
        playlistIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621870_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startRefreshSpinner();
    }

    /**
     * Puts the current playlist into the adapter (creating the adapter on first use), restores the
     * saved scroll position and starts a cache sync. It then handles auto-play: a pending
     * autoPlayTrack is played if the service is idle and is then cleared to -1; otherwise
     * playFirstOnConnect plays track 0. For example, a launch extra of 3 plays index 3 once, and
     * later refreshes do not repeat it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio621870);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // A playlist that arrives after the cache service connected is synced here.
        if (audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio621870.this;
            cacheSyncTask.execute();
        }
        // Auto-play needs both the list and the service; the connection callback covers the case
        // where the service arrives later.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused()) && !isSame) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (playFirstOnConnect) {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused()) && !isSame) {
                playTrack(0);
            }
        } else {
            return;
        }
        playFirstOnConnect = false;
    }

    private SharedPreferences getPlayerPrefs() {
        // Named preferences shared by any screen that opens the same name. Scroll position uses
        // getPreferences instead, which is private to this activity.
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Saved preference first, then the playlist, then the service, then OFF. Because
        // loadSavedRepeatMode reads with an OFF default, the fallbacks are reached only when no
        // preferences object is returned.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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

    private Playlist.ShuffleMode getShuffleMode() {
        // Same priority as getRepeatMode, with SEQUENTIAL as the last default.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name does not match a
            // constant.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private void restoreListScroll() {
        // Scrolls to the saved first item, defaulting to 0 when nothing is stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // Uses the first fully visible row; NO_POSITION, as with an empty list, is stored as
            // 0.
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
                        // The playlist's play state name and current index are written in the same
                        // commit as the scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whatever the play state;
     * a paused or stopped service also returns true.
     */
    private boolean isServicePlaylistCurrent() {
        boolean isCurrentPlaylist = false;
        if (audioService != null && playlist != null) {
            isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return isCurrentPlaylist;
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before Android M the write-settings permission is granted at install, so true is
        // returned without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager is treated as a phone; only a reported PHONE_TYPE_NONE counts
        // as having no phone.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only or removed storage returns false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
            // access was granted and a request is pending, the storage permission step runs next;
            // otherwise the pending pair is cleared.
            case 50:
                boolean granted = canWriteSettings();
                if (granted) {
                    if (pendingRingtoneType != -1 && pendingTrackPosition != -1) {
                        startSetSoundWithPermission(pendingRingtoneType, pendingTrackPosition);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackPosition = -1;
                }
                break;
            default:
                break;
        }
        // The base class also receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player buttons by view id. Play and pause go to the service as action intents.
     * Prev and next move inside the service only when it holds this playlist; otherwise they just
     * move this screen's cursor and redraw the list. Shuffle toggles between two modes, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this screen's playlist before the play intent, so play
                // starts this list at its current index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // isServicePlaylistCurrent is false whenever audioService is null, so the service is
            // dereferenced here only when bound.
            if (isServicePlaylistCurrent()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
        } else if (id == R.id.next) {
            if (isServicePlaylistCurrent()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the screen in this order: controls, list, restored state, launch extras,
        // playlist source, then audio stream, ad, rotation and colours. The list must exist before
        // any refreshList call below.
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621870_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated controls keep the id from their own
            // layout, which onToolbarSwatchReady looks up.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        boolean restoringTrackInfo = false;
        // Restores what onSaveInstanceState stored under the same keys; a pending info item counts
        // as restoring track info even if the dialog flag is false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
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
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, so recreation after
            // rotation does not restart a track.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is only for a fresh launch that did not come from the notification.
        playFirstOnConnect = savedInstanceState == null && !fromNotification;
        // When the manager is already loading or expanding, no second request is sent; the pending
        // broadcast will deliver the playlist, and the spinner resumes if an expansion is running.
        if (!Audio621870_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621870_track_types, R.array.Audio621870_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // While track info is shown or being restored, the maximum age is 0 ms instead of
                // one day (86,400,000 ms).
                long maxAgeMilliSecs = (showingTrackInfo || restoringTrackInfo) ? TimeUnit.DAYS.toMillis(0) : TimeUnit.DAYS.toMillis(1);
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, so it
                // is shown immediately without the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio621870" + "/" + "playlist_9";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio621870_track_files,
                        R.array.Audio621870_track_titles, R.array.Audio621870_track_descriptions,
                        R.array.Audio621870_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621870_track_types, R.array.Audio621870_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio621870_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Starts with theme colours; onToolbarSwatchReady later reapplies them with the extracted
        // colour.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialog ids: 2 is track info and 3 is the progress dialog while fetching. They
        // are created here once and refilled in onPrepareDialog each time they are shown.
        Dialog dialog;
        switch (id) {
            case 2: // Track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag so a later recreation does
                                // not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: // "Getting track info" progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the item, so
                        // no result can open the info dialog afterwards.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the playlist index (onCreateItemContextMenu adds items with the row
        // index as id), and the group id selects the action. Group 6 is track info; groups 1 to 4
        // are sound and share actions; groups 11 to 19 are download and playback actions.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            switch (groupId) {
                case 1: // Set as ringtone
                    if (showRingtoneItem) {
                        // Write-settings access is checked first; only then does the storage
                        // permission step run.
                        if (canWriteSettings()) {
                            startSetSoundWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2: // Set as notification sound
                    if (showNotificationItem) {
                        if (canWriteSettings()) {
                            startSetSoundWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3: // Set as alarm sound
                    if (showAlarmItem) {
                        if (canWriteSettings()) {
                            startSetSoundWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4: // Share
                    if (showShareItem) {
                        Intent sendIntent = null;
                        String shareText = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                shareText = describeTrack(item);
                                // Falls back to the screen title when the track text is empty; a
                                // null item shows a toast and shares nothing.
                                if (shareText.length() == 0) {
                                    String listenText = ActivityIndex.getTitle(this, sharedIndex);
                                    shareText = getString(R.string.listening_to, listenText);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareText != null) {
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        // Builds a play intent for this track and wraps it in a PendingIntent that
                        // the cache service fires after the download finishes. A nested
                        // PendingIntent reloads the saved playlist for the service. Each
                        // PendingIntent gets a fresh request code from IdGenerator because
                        // PendingIntents that differ only in extras would otherwise replace each
                        // other.
                        case 11: // Download and play
                            Intent startIntent = null;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(itemId);
                                if (item != null) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = item.title;
                                        Intent autoPlayIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        autoPlayIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", itemId);
                                        autoPlayIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                                        if (currentPlaylist != null) {
                                            autoPlayIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        autoPlayIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio621870_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            autoPlayIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                                        }
                                        Intent loadPlaylistIntent = Audio621870_PlaylistManager
                                                .createLoadIntent(this,
                                                        "Audio621870_playlist.json");
                                        int pendingRequestCode = IdGenerator.next();
                                        PendingIntent playlistIntent = PendingIntent.getService(
                                                this,
                                                pendingRequestCode,
                                                loadPlaylistIntent,
                                                0
                                        );
                                        autoPlayIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                                                playlistIntent);
                                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(
                                                this,
                                                requestCode,
                                                autoPlayIntent,
                                                0
                                        );
                                        if (autoPlayPendingIntent == null) {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        } else if (audioCacheService != null) {
                                            audioCacheService.downloadAudio(item.url, false, true, autoPlayPendingIntent);
                                            getEventName();
                                            getActivityTitleForAnalytics();
                                        } else {
                                            startIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            startIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                                            startIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                            startIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT",
                                                    autoPlayPendingIntent);
                                        }
                                    }
                                }
                            }
                            if (startIntent != null) {
                                startService(startIntent);
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            break;
                        case 12: // Start download
                            Intent downloadIntent = null;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(itemId);
                                // Live streams and non-downloadable items are ignored without a
                                // message.
                                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(item.url);
                                    } else {
                                        downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                                        downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                                    }
                                }
                            }
                            if (downloadIntent != null) {
                                startService(downloadIntent);
                            }
                            break;
                        case 13: // Cancel download
                            // Cancelling needs the bound cache service; without it nothing
                            // happens.
                            if (playlist != null && audioCacheService != null) {
                                AudioItem item = playlist.getItem(itemId);
                                if (item != null) {
                                    audioCacheService.cancelDownload(item.url);
                                }
                            }
                            break;
                        case 14:
                        case 15:
                            playTrack(itemId);
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        case 16: // Pause
                            Intent pauseIntent = null;
                            // Pause, like stop below, acts only when the row is the current track
                            // of the playlist the service is playing.
                            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            }
                            if (pauseIntent != null) {
                                startService(pauseIntent);
                            }
                            break;
                        case 17: // Stop
                            Intent stopIntent = null;
                            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            }
                            if (stopIntent != null) {
                                startService(stopIntent);
                            }
                            break;
                        case 18: // Rewind to start
                            if (audioService != null && playlist != null) {
                                boolean updateAdapter = false;
                                // For the track currently loaded in the service, this seeks to 0
                                // and resets stored progress. For any other row only the stored
                                // progress goes back to 0, which requires the cache service. The
                                // list is redrawn when something changed.
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                    audioService.startIndex = 0;
                                    audioService.setAutoPlay(false);
                                    audioService.seekTo(0);
                                    if (audioCacheService != null) {
                                        audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
                                    }
                                    updateAdapter = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
                                    updateAdapter = true;
                                }
                                if (updateAdapter) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19: // Delete download (if any)
                            Intent deleteIntent = null;
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(itemId);
                                if (item != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteCached(item.url);
                                    } else {
                                        deleteIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                                    }
                                }
                            }
                            if (deleteIntent != null) {
                                startService(deleteIntent);
                            }
                            break;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    break;
            }
        } else {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    // Only the item is recorded here; onPrepareDialog for dialog 3 starts the
                    // actual fetch.
                    pendingTrackItem = item;
                    showDialog(3);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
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
        // The refresh item exists only for expandable playlists, and a spinner request made
        // earlier is replayed once the item exists.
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling on destroy keeps a late fetch result from posting dialog work for a dead
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar actions. Shuffle choices leave handled false, so the base class also
     * receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expansion replaces the list, so refreshList
                // can restore it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                String shareText = "";
                // Share text comes from the service's now-playing text plus the URL when the
                // service has a track, otherwise from describeTrack for the current row, and
                // finally from the screen title. The placeholder no-track text is never shared as
                // a title.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.hasUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += item.url;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = ActivityIndex.getTitle(this, sharedIndex);
                    shareText = getString(R.string.listening_to, shareText);
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices come from rows without a valid position and are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause keeps the scroll position even if the process is killed while in the
        // background.
        saveListState();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info dialog
                // Each section (artist, album, year, listener stats, description) shows its
                // heading, divider and text only when its string is non-empty, and hides all three
                // otherwise. The title falls back to a no-title string.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (heading != null) {
                                heading.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after the dialog lays out;
                                    // scrolling before layout would have no content height to
                                    // scroll into.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (heading != null) {
                                heading.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        break;
                    }
                }
                break;
            // Starts the fetch chosen by item type. Live streams use MetadataFetchTask unless
            // their URL matches lastBadHtml, in which case empty metadata is shown at once. Assets
            // use AssetInfoTask on a file descriptor from the assets, with the path prefixed by
            // the playlist folder. Everything else uses StreamInfoTask on the URL.
            case 3: // "Getting track info" progress dialog
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    if (trackItem.type.isLiveStream()) {
                        if (isNewHtml(trackItem.url)) {
                            pendingTrackItem = trackItem;
                            Audio621870Closure16 metadataCallback = new Audio621870Closure16(this, trackItem);
                            MetadataFetchTask task = new MetadataFetchTask(metadataCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.url});
                        } else {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }

                    } else {
                        pendingTrackItem = trackItem;
                        Audio621870Closure17 infoCallback = new Audio621870Closure17(this, trackItem);

                        if (trackItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoCallback);
                            trackInfoTask = task;
                            try {
                                String trackUrl = trackItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // For example, folder "music" and url "a.mp3" open the asset
                                // "music/a.mp3"; a null or empty folder leaves the url unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    trackUrl = folder + "/" + trackUrl;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(trackUrl);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio621870Closure18(this, trackItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(infoCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.url});
                        }
                    }
                } else {
                    // A prepare without a pending item, for example after recreation dropped it,
                    // posts a callback built only from this activity.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio621870Closure19(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio item that matches the current shuffle mode, and below the repeat mode,
        // using the same saved-preference priority as the getters.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleSubMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                    default:
                        break;
                }
                MenuItem modeItem = repeatSubMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from startSetSoundWithPermission. On grant, the stored position is set
        // as the matching sound type; a denial or cancel (empty results) does nothing. The pending
        // pair is cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a stopped screen, an expandable playlist is refreshed according to the
        // manager's last status: EXPANDED re-expands, SAVED reloads if no more than one day old,
        // and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio621870_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = TimeUnit.DAYS.toMillis(1);
                loadPlaylist(maxAgeMilliSecs);
            }
            return;
        }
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
        // Marks that the activity is being recreated for a configuration change rather than
        // finishing.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores everything onCreate reads back; key names must match there. The description
        // scroll is read from the live dialog only while it is showing, and otherwise the last
        // stored value is saved.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is re-read on each start.
        playbackType = PodcastPreferences.getPlayerType(this);
        // bindPending prevents a second bind when onStart runs again before the first connection
        // callback.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start, since onStop unregisters and nulls it. Audio
        // service events cover state, now-playing text, position, track change and errors.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(cacheReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621870.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621870.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621870.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the controls right away; without a bound service this shows the reset no-track
        // state.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio621870_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding and unregistering mirror onStart, so the next onStart binds and registers
        // again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so the next start looks them up afresh, and the spinner
        // stops because the menu may be rebuilt.
        stopBlinking();
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    private void startRefreshSpinner() {
        // Without the menu item yet, the request is remembered in refreshSpinning and replayed by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Redraws the player controls. Without a service, or when the service plays another list, it
     * disables and resets them and shows the no-track title. Otherwise it sets the seek range to
     * the duration, shows the position and total time (-1 shows as 0:00), and starts the
     * one-second progress loop while playing. It also installs a seek listener that reacts only to
     * user drags.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlaylistCurrent()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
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
            } else {
                seekBar.setEnabled(true);
            }
            if (audioService.hasTrack()) {
                int totalProgress = audioService.getDuration();
                seekBar.setMax(totalProgress);
                // The title is replaced only when none is set or it still shows the placeholder,
                // so a newer broadcast title is not overwritten.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                String currentTime = null;
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    currentTime = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }
                setCurrentTimeText(currentTime);
                currentTime = null;
                totalProgress = audioService.getDuration();
                if (totalProgress != -1) {
                    currentTime = TimeFormatter.format(totalProgress);
                } else {
                    currentTime = "0:00";
                }
                setTotalTimeText(currentTime);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progressValue, boolean changedByUser) {
                    if (changedByUser && audioService != null) {
                        if (isServicePlaylistCurrent()) {
                            // User drags seek the service only when it holds this playlist, but
                            // the time text follows the thumb in every case.
                            audioService.seekTo(progressValue);
                        }
                        setCurrentTimeText(TimeFormatter.format(progressValue));
                    }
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
    }

    /**
     * The playlist travels through the manager's static holder rather than the intent, so the
     * holder must be set before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621870.PlaylistManager.action.SAVE", null,
                this, Audio621870_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621870_playlist.json");
        Audio621870_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking() {
        // Stopping the blink also forces the time visible, in case it stopped on the hidden phase.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int colorValue, int textColor) {
        // A colour of -1 means no toolbar colour was extracted, so the controls background stays
        // unchanged while the text colours are still reapplied.
        if (colorValue != -1) {
            toolbarColor = colorValue;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Each tick shows or hides the current time and flips the phase, producing the blink while
     * paused.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * When the playback service connects, the controls are refreshed, and the time blinks if the
     * service is paused on this playlist. If the service already holds the same playlist, this
     * screen adopts the service's object so both share one list; if the service has an empty or
     * null list, it gets this screen's list instead. Any pending auto-play then runs once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                if (isServicePlaylistCurrent()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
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
                // Playing is allowed when the service is stopped, or paused on a different list.
                // For example, paused on this same list gives false, so a paused session is not
                // restarted.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    playFirstOnConnect = false;
                }
            }
            // Indicators are refreshed last, after the playlist may have been replaced above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Updates the seek bar and time once, then reposts itself after 1000 ms only while playing, so
     * the loop ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int trackPosition = audioService.getPosition();
            String timeText;
            if (trackPosition != -1) {
                seekBar.setProgress(trackPosition);
                timeText = TimeFormatter.format(trackPosition);
            } else {
                seekBar.setProgress(trackPosition);
                timeText = "0:00";
            }
            setCurrentTimeText(timeText);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        // Invalid rows get no menu. Each item uses the row index as its id, which
        // onContextItemSelected reads back; the ringtone item also requires a phone.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneItem && hasPhone()) {
            contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationItem) {
            contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmItem) {
            contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareItem) {
            contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Reconciles the cache service's per-URL records with this screen's playlist on a background
     * thread and returns whether anything changed. Cached flags are cleared when caching is off or
     * the file is gone. DOWNLOADED entries become cached or go back to NONE. Queued downloads
     * resume when auto-download is on. PLAYING or STREAMING marks move to STOPPED except on the
     * service's current track.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio621870 activity;

        @Override
        protected Boolean doInBackground(Void... ignored) {
            boolean needsUpdate = false;

            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean keepDownloads = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                String url;
                if (audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in, so no row
                    // matches as current.
                    AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    // The loop checks isCancelled on each item, so onStop's cancel stops work
                    // early.
                    for (int i = 0, count = currentPlaylist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            boolean isCurrentTrack = item.matches(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // A cached flag survives only if caching is enabled and the
                                    // named file exists; for example, a deleted file with caching
                                    // on still clears the flag.
                                    if (!(keepDownloads &&
                                            activity.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads &&
                                            (activity.audioCacheService != null && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0 &&
                                                    new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (resumeQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (
                                        (cacheState == CacheItem.CacheState.PLAYING ||
                                                cacheState == CacheItem.CacheState.STREAMING) &&
                                                (!isCurrentPlaylist || !isCurrentTrack)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    needsUpdate = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player state, overriding what the cache recorded.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                        needsUpdate = true;
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                        needsUpdate = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the cached flag and DOWNLOADED states are
                    // reconciled; continue skips rows that needed no change, so they do not set
                    // needsUpdate.
                    for (int i = 0, count = currentPlaylist.size(); i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            url = item.url;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!keepDownloads ||
                                            activity.audioCacheService == null || cacheItem.fileName == null
                                            || cacheItem.fileName.length() < 1 ||
                                            !new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepDownloads &&
                                            activity.audioCacheService != null && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                needsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return needsUpdate;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean needsRefresh) {
            // The list is redrawn only when the sync changed something and was not cancelled.
            if (!isCancelled() && needsRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * On connect, the cache service switches to the shared data file and then merges this screen's
     * file into it, in that order, before the first sync runs.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio621870_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio621870.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheManager = null;
        }
    };

    /**
     * Ignores every playback broadcast while the service holds another playlist. State changes
     * update the title, buttons, seek bar and blink, then redraw the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylistCurrent()) {
                return;
            }
            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already shows the no-track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder. A stopped player with a title showing
                // gets a blank title instead of the new text.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if (!"com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                // A service error replaces the title with the error message when one is given.
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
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
     * Receives the manager's results. LOADED and EXPANDED install the delivered playlist and
     * reconcile it with the service. LOADED also saves and refreshes the controls. NOT_LOADED
     * starts an expansion, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.Audio621870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // mergePlaylist and the desired modes are read before the playlist field is
                // replaced, so they reflect the list that was shown before this load.
                boolean mergePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode desiredRepeat = getRepeatMode();
                Playlist.ShuffleMode desiredShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio621870_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = desiredRepeat;
                    playlist.shuffleMode = desiredShuffle;
                    if (audioService != null && playlist != null) {
                        boolean assignPlaylist = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Same hand-over rules as handOverPlaylist: an equal service list is kept
                        // as is, a list with the same identity keeps the service's current track,
                        // and a different list is left alone with assignPlaylist false.
                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            if (!servicePlaylist.isEqualTo(playlist)) {
                                if (servicePlaylist.isSamePlaylist(playlist)) {
                                    // Use current track of service's playlist
                                    int trackIndex = servicePlaylist.getCurrentIndex();
                                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                        AudioItem currentTrack = audioService.getCurrentItem();
                                        if (currentTrack != null) {
                                            trackIndex = playlist.indexOf(currentTrack);
                                            if (trackIndex == -1) {
                                                trackIndex = playlist.indexOfUrl(currentTrack.url);
                                            }
                                        } else {
                                            trackIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(trackIndex)) {
                                        playlist.setCurrentIndex(trackIndex);
                                    }
                                } else {
                                    assignPlaylist = false;
                                }
                            }
                            if (assignPlaylist) {
                                playlist.playerState = audioService.getState();
                            }
                        }
                        if (assignPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes back the modes just applied.
                    savePlaylist();
                    // When the service had no list or this same list before the load, it is given
                    // the new object even if the reconciliation above declined.
                    if (mergePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isServicePlaylistCurrent()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist means the list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app805204.Audio621870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean mergePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode desiredRepeat = getRepeatMode();
                Playlist.ShuffleMode desiredShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio621870_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = desiredRepeat;
                    playlist.shuffleMode = desiredShuffle;
                    if (audioService != null && playlist != null) {
                        boolean assignPlaylist = true;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.prepare();
                            if (!servicePlaylist.isEqualTo(playlist)) {
                                if (servicePlaylist.isSamePlaylist(playlist)) {
                                    // Use current track of service's playlist
                                    int trackIndex = servicePlaylist.getCurrentIndex();
                                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                                        AudioItem currentTrack = audioService.getCurrentItem();
                                        if (currentTrack != null) {
                                            trackIndex = playlist.indexOf(currentTrack);
                                            if (trackIndex == -1) {
                                                trackIndex = playlist.indexOfUrl(currentTrack.url);
                                            }
                                        } else {
                                            trackIndex = -1;
                                        }
                                    }
                                    if (playlist.isValidIndex(trackIndex)) {
                                        playlist.setCurrentIndex(trackIndex);
                                    }
                                } else {
                                    assignPlaylist = false;
                                }
                            }
                            if (assignPlaylist) {
                                playlist.playerState = audioService.getState();
                            }
                        }
                        if (assignPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (mergePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops after an expansion whether or not a playlist was delivered.
                stopRefreshSpinner();
            } else if (!"com.mivorio.dev731714.app805204.Audio621870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app805204.Audio621870.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status extra names an unknown status; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
