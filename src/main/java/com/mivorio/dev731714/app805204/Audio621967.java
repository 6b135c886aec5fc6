/*
 * Drives a playlist audio screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * forwards playback commands to a bound AudioService while a bound AudioCacheService tracks cached
 * files. onStart binds both services and registers four local broadcast receivers; onStop saves an
 * expandable playlist, cancels the cache sync, then unbinds the services and unregisters the
 * receivers, so bindings and receivers exist only between start and stop. The playlist field is
 * shared by the UI handlers, the service callbacks and the background CacheSyncTask, and is
 * replaced whenever the playlist manager broadcasts a loaded or expanded list. Track-info dialogs,
 * a two-step ringtone permission flow and shuffle/repeat modes stored in SharedPreferences hang
 * off the options and context menus.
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
import android.text.format.DateUtils;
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
 * Serves as the click listener for the transport and mode buttons and as the PlaylistAdapter's
 * item-click and context-menu listener, so row taps arrive in onItemClick and long-press menus in
 * onCreateItemContextMenu, each with the row position. The deprecation suppression covers the
 * managed-dialog calls (showDialog, removeDialog, onCreateDialog, onPrepareDialog), ProgressDialog
 * and Resources.getDrawable(int) used below.
 */
@SuppressWarnings("deprecation")
public class Audio621967
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean retainDefault = true;

    /**
     * Static, so every instance shares one helper; isParentReachable passes it this activity and a
     * style key.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and painted onto the music controls
     * background.
     */
    private int toolbarColor;
    /**
     * Mirror of the title text, kept even when the title view is missing. It is saved under
     * StatusText, restored in onCreate, and compared with the no-track string by updateSeekBar and
     * the stopped-state handling to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Obtained in onServiceConnected and nulled in onDestroy; handlers can run while it is null,
     * so each use is guarded directly or sits behind isServicePlaylistCurrent, which returns false
     * for a null service.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; context-menu actions call it directly when non-null and
     * otherwise send an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Guards bindService in onStart and unbindService in onStop, so the cache connection is made
     * and released once per start/stop cycle.
     */
    private boolean cacheServiceBound;
    /**
     * Most recently started sync task; onStop cancels it so no background pass keeps running after
     * the services are unbound.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog to fill the dialog and by
     * onSaveInstanceState to read its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the dialog's scroll view: captured in onSaveInstanceState while the
     * dialog shows, applied in onPrepareDialog, and reset to 0 for every newly opened dialog.
     */
    int   trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo, rendered by onPrepareDialog, where an
     * empty or null string hides its section, and round-tripped through the saved-instance bundle
     * so an open dialog survives recreation.
     */
    String  trackInfoTitle;
    String  trackInfoAlbum;
    String  trackInfoArtist;
    String  trackInfoYear;
    String  trackInfoShoutcast;
    String  trackInfoDescription;
    /**
     * Item whose details are being fetched; set by the track-info menu choice and cleared by
     * showTrackInfoDialog or a cancel. It is saved as a Parcelable, so a recreated activity
     * restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata, asset or stream info task, kept so the progress dialog's cancel listener
     * and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's URL by isHtmlChanged; while the two are equal the metadata
     * fetch is skipped and the dialog opens with empty metadata.
     */
    volatile String lastFetchedHtml;

    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * True when the track resources describe a playlist that the playlist manager loads and
     * expands; it turns on saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from a notification; whichever of refreshList
     * and onServiceConnected first has both a playlist and a service plays track 0 and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set while a non-configuration instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Refresh action item, looked up in onCreateOptionsMenu only when refreshNeeded; null before
     * the menu exists or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; set from playlistExpandable in onCreate and
     * saved as NeedRefreshAction.
     */
    private boolean refreshNeeded;
    /**
     * Spinner request that outlives a missing menu: startRefreshing leaves it true until the
     * action view can be expanded, and onCreateOptionsMenu honours it. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;

    /**
     * The list this activity shows. It may be replaced by a loaded or expanded list, or by the
     * service's own instance when both describe the same playlist, so other objects can still hold
     * an older one.
     */
    private Playlist playlist;
    private PlaylistLoader cacheServiceConnectionState;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel clear
     * it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_ID_SETTINGS = 50;
    /**
     * These three codes are at once the pending permission type and the request code given to
     * requestPermissions, so onRequestPermissionsResult and requestRingtonePermission map each
     * back to a RingtoneManager type: 1 ringtone, 2 notification sound, 3 alarm sound.
     */
    private static final int REQUEST_ID_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_ID_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_ID_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM = 3;
    /**
     * Passed to ActivityIndex.getTitle when the share text falls back to the app title.
     */
    int brandIconResId = -1;

    /**
     * Ringtone request waiting on a permission step, as a request code and a row position; -1 in
     * either means nothing is pending, and both are reset together when a step finishes or is
     * declined.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Toast to show information
    private Toast toast = null;

    /**
     * Tints for the controls until applyToolbarTheme derives them from the toolbar theme or
     * swatch; the normal colour goes to transport buttons and time text, the active colour to the
     * shuffle and repeat indicators.
     */
    private int normalIconColor = 0xDFFFFFFF;
    private int activeIconColor = 0xDFFFFFFF;

    /**
     * serviceBound follows the player connection, while serviceBinding marks a bind request
     * already in flight so onStart does not issue a second one. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Menu options states
    private boolean ringtoneAllowed = true;
    /**
     * These allowed flags decide which context-menu entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them; shareInMenu keeps or removes the toolbar share
     * item.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;

    // Blinker
    private boolean blinkVisible = false;

    /**
     * Player service connection: on connect it reconciles the activity's list with the service's
     * list and may start auto-play. On disconnect only serviceBound changes; audioService and
     * serviceBinding keep their values until onDestroy or onStop.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder carries a reference to the service instance whose get() may give null,
            // which the checks below tolerate.
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;

            // Runs before reconciliation so the controls show the service's state at once; when
            // the service is on another list this shows the idle state.
            updateSeekBar();
            if (audioService != null) {
                // Paused on this list: start blinking the current-time text, as the Paused
                // broadcast does.
                if (isServicePlaylistCurrent()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty or missing service list takes this activity's list without playing it.
                // When both describe the same playlist the activity adopts the service's instance
                // instead, so activity, adapter and service share one object and the rows show the
                // service's current track. A different playlist is left untouched, so another
                // screen's playback goes on.
                if (serviceList == null || serviceList.size() == 0) {
                    // Service doesn't have a playlist yet, set it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter listAdapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.setPlaylist(serviceList);
                    }
                }

                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads stopped OR (paused AND not this list).
                // Stopped gives true; paused on this list gives false, so a paused track here is
                // not restarted; playing anything gives false.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !isPlayingThis;
                // An explicit AutoPlayTrack index wins over plain auto-play. Both flags are
                // cleared even when playback was not allowed, so a later reconnect in the same
                // activity never auto-plays. refreshList holds the same logic, and whichever of
                // list and service becomes available last performs it.
                if (autoPlayTrackIndex >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // The modes come from preferences first, so the indicators match the stored choice
            // rather than whatever the service list holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Cache connection: once bound, the service is given its data files and a CacheSyncTask
        // reconciles cache entries for this playlist with the files on disk.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            // Switch to this activity's cache data file
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio621967_cache.dat");
            // The sync starts only after both file calls, so it reads the entries they set up. If
            // the playlist is still null the task does nothing, and refreshList starts another
            // sync once the list arrives.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio621967.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // onStop also clears this flag after unbinding; audioCacheService keeps its last value
            // here.
            cacheServiceBound = false;
            cacheServiceConnectionState = null;
        }
    };

    /**
     * Track to play on launch, read from the AutoPlayTrack extra only on a fresh create; -1 means
     * none.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Each tick flips the current-time text between visible and invisible, producing the paused
     * blink. resetTimeDisplay stops it and forces the text visible, which the Preparing, Playing
     * and Stopped states all do.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity, so posted runnables run on the thread that created it;
     * showTrackInfoDialog and onPrepareDialog post dialog work through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded when the activity is created.
     */
    private int displayRotation = -1;

    /**
     * Polls the service once a second while it plays: each run shows the position and reposts
     * itself only if the service is still playing, so the loop ends by itself after a pause or
     * stop. A position of -1 shows 0:00.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        }
    };

    /**
     * Static route into showTrackInfoDialog for callers that hold an Audio621967 instance rather
     * than running inside it.
     */
    static void showStreamMetadata(Audio621967 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfoDialog(item, metadata);
    }

    /**
     * Builds share text as the title, then an optional parenthesised list of artist, album and
     * year joined by commas, then the URL. Example: title Song, artist A, no album, year 1999, URL
     * u gives "Song (A, 1999) u". An untitled item uses its URL alone; a null item, or one with
     * neither title nor URL, leaves the argument empty. The result always passes through the
     * listening_to format string.
     */
    private String describeItem(AudioItem selectedItem) {
        String message = "";

        if (selectedItem != null) {
            if (selectedItem.title != null && selectedItem.title.length() > 0) {
                message = selectedItem.title;

                String factsArtist = selectedItem.artist;
                String factsAlbum = selectedItem.album;
                String factsYear = selectedItem.year;

                boolean hasArtist = factsArtist != null && factsArtist.length() > 0;
                boolean hasAlbum = factsAlbum != null && factsAlbum.length() > 0;
                boolean hasYear = factsYear != null && factsYear.length() > 0;

                // Only non-empty facts appear, always in artist, album, year order; with none of
                // them no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    message += " (";
                    boolean sep = false;
                    if (hasArtist) {
                        message += factsArtist;
                        sep = true;
                        if (hasAlbum) {
                            if (sep) {
                                message += ", ";
                            }
                            message += factsAlbum;
                        }
                        if (hasYear) {
                            if (sep) {
                                message += ", ";
                            }
                            message += factsYear;
                        }
                    } else if (hasAlbum) {
                        message += factsAlbum;
                        sep = true;
                        if (hasYear) {
                            if (sep) {
                                message += ", ";
                            }
                            message += factsYear;
                        }
                    } else {
                        if (hasYear) {
                            if (sep) {
                                message += ", ";
                            }
                            message += factsYear;
                        }
                    }
                    message += ")";
                }

                // The URL is appended only for titled items; the untitled branch below already
                // uses the URL as the whole text.
                if (selectedItem.hasUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += selectedItem.url;
                }
            } else if (selectedItem.url != null && selectedItem.url.length() > 0) {
                message = selectedItem.url;
            }
        }

        message = getString(R.string.listening_to, message);
        return message;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621967_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when isPlaying is true and the
     * service is playing this activity's list, so playback of another list leaves play visible
     * here. Both views are looked up lazily and cached in their fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean backgroundActive = isPlaying && isServicePlaylistCurrent();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (backgroundActive) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (backgroundActive) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is set before the view lookup, so the text is remembered and saved even when the
     * title view is not in the layout.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and for the ringtone type a telephony device; the first failure shows a toast
     * and stops. Passing hands the item, the playlist folder and the type to SetRingtoneService.
     * The type must be RingtoneManager's ringtone, notification or alarm constant, because
     * getRingtoneTypeLabel throws for any other value.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Notification and alarm sounds are allowed without telephony; only the ringtone
                // type is refused.
                if (!hasTelephony()) {
                    if (type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", type);
                // The service does the work; its result broadcasts go to SetRingtoneReceiver.
                startService(intent);
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Moves the list's current index, then plays only if the adapter has an item at that position
     * and a service instance exists. The service gets this list, with auto-play off, before the
     * play intent, so TRACK_INDEX refers to positions in this list. playlistView must already be
     * set, which onCreate does.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter listAdapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (listAdapter != null) {
            item = (AudioItem) listAdapter.getItem(trackIndex);
        }
        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
                // Sent with startService, so the play request does not depend on the binding.
                startService(playIntent);

                // Dropped so the next title update looks the view up again.
                trackTitleView = null;

                // When the instance exists but the binding was lost, rebinding lets
                // onServiceConnected redo the reconciliation; otherwise the controls are refreshed
                // at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    @Override
    public final void onItemClick(int clickPosition) {
        // Negative positions come from rows without a valid adapter position and are ignored.
        if (clickPosition < 0) {
            // Invalid item
            return;
        }

        playTrack(clickPosition);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the context menu for a song in the list
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int clickPosition) {
        // Each entry's item id is the row position and its group id the action, which
        // onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
        // sound, 4 share. An invalid index adds nothing at all. A null item gets a generic header
        // and no track-info entry; the ringtone entry also needs a telephony device.
        if (playlist != null) {
            if (playlist.isValidIndex(clickPosition)) {
                AudioItem item = playlist.getItem(clickPosition);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, clickPosition, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, clickPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, clickPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, clickPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, clickPosition, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list with the given maximum age.
     * The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
     * leads to expandPlaylist. onCreate passes 0 when restoring dialog state and one day
     * otherwise; onRestart passes one day.
     */
    private void loadPlaylistIfStale(long staleIfOlderThanMillisecs) {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621967.PlaylistManager.action.LOAD", null,
                this, Audio621967_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621967_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", staleIfOlderThanMillisecs);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields for the dialog. Only a metadata object other than the
     * TrackMetadata.empty() instance counts, since the test compares references. With metadata, a
     * non-empty song title goes below the item title after a blank line, and the stream section
     * lists online status, current and unique listeners, peak, maximum and bitrate, one per line.
     * Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and pending item at once, so a state save after this point does not restart
     * the fetch. The dialog work is posted to uiHandler, so it runs on the handler's thread
     * whichever thread called this.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Don't want any progress dialog open
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                    // The fields must be filled before showDialog, because showDialog calls
                    // onPrepareDialog, which reads them.
                    showTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    isHtmlChanged(item.url);
                }
            });
        }
    }

    /**
     * Reuses a single Toast, so quick repeated mode changes replace the shown text instead of
     * queuing one toast per tap. Null or empty messages show nothing.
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
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; the scroll position uses
     * getPreferences, a separate per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored enum name, defaulting to OFF. A stored string that is not a constant name
     * makes valueOf throw IllegalArgumentException. The result is null only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode  mode = null;
        SharedPreferences  prefs = getPrefs();
        if (prefs != null) {
            String      value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences  prefs = getPrefs();
        if (prefs != null) {
            String      value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    /**
     * Precedence is stored preference, then the activity list, then the service, then OFF. Because
     * loadRepeatMode supplies OFF when nothing is stored, the later fallbacks apply only when
     * preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode  mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the final default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the activity list, updates the indicator, then stores
     * the name with commit, which writes synchronously. A null or empty message skips the toast,
     * which is how the options-menu path calls it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences  prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor    editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on both the activity list and the service list. Turning shuffle on reorders
     * the activity list, and reorders the service list only when there is no activity list or
     * hasSameOrder reports a different order, so a list already shuffled here is not shuffled
     * twice. Turning shuffle off only changes the mode fields. The name is committed under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist  serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences  prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor  editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon with the active tint; SHUFFLE keeps the current
     * drawable and uses the normal tint, so the two states differ by colour. A missing button
     * means nothing to update.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        int colorFilter = activeIconColor;
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorFilter = activeIconColor;
                break;
            case SHUFFLE:
                colorFilter = normalIconColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                colorFilter = activeIconColor;
                button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                return;
        }

        button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, while ALL_TRACKS and OFF use the plain repeat
     * icon. ALL_TRACKS and ONE_TRACK end with the normal tint and OFF with the active tint,
     * applied by the final setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v == null) {
            return;
        }
        int colorFilter = activeIconColor;
        switch (mode) {
            case ALL_TRACKS:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                v.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                colorFilter = normalIconColor;
                break;

            case ONE_TRACK:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorFilter = normalIconColor;
                break;

            case OFF:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorFilter = activeIconColor;
                break;

            default:
                v.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        v.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }

    /**
     * True only when a service instance exists, this activity has a list and isSamePlaylist
     * matches them; most UI updates and the player broadcast receiver are gated on it.
     */
    private boolean isServicePlaylistCurrent() {
        if (audioService == null || playlist == null) {
            return false;
        }

        Playlist  serviceList = audioService.getPlaylist();
        return playlist.isSamePlaylist(serviceList);
    }

    // Hands the new playlist to the service, keeping the current track if the service plays the same list
    private void applyServiceList(Playlist newPlaylist) {
        // Callers assign the playlist field before calling, so here playlist and newPlaylist are
        // the same object. If the service list neither equals it nor is the same playlist, the
        // method returns without touching the service, leaving another screen's playback alone. A
        // null service list skips straight to installing the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's current index when it still points at the item being
                    // played. Otherwise the played item is looked up in the new list, first as an
                    // item and then by URL. Example: index 3 in the service list holds a different
                    // item than getCurrentItem, and the new list has that item's URL at 5, so
                    // index becomes 5. A result of -1 or out of range leaves the new list's index
                    // unchanged.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state, which saveScrollPosition later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds the analytics event key, audio_event.
     */
    private static String getEventKey() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * If the refresh item exists its action view is expanded and the flag cleared; otherwise
     * refreshSpinning stays true and onCreateOptionsMenu calls back here once the item exists.
     */
    private void startRefreshing() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    /**
     * Clears the deferred request too, so a later menu creation does not start the spinner again.
     */
    private void stopRefreshing() {
        refreshSpinning = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    }

    /**
     * Syncs the seek bar, times, title and play/pause buttons with the service. The bar is looked
     * up on every call because onStop clears the field. When the service is missing or on another
     * list, everything shows the idle state and the rows are redrawn; otherwise the bar's maximum
     * becomes the track duration, the polling runnable is scheduled while playing, and user drags
     * seek the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isServicePlaylistCurrent()) {

            // No service or service not playing this playlist
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // Update buttons
            updatePlayPauseButtons(false);

            // Time fields
            setCurrentTime("0:00");
            setTotalTime("0:00");

            // Status
            setTrackTitle(getString(R.string.no_track));
            resetTimeDisplay();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // Set up the seek bar
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // Update status
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                // The title is replaced only when unset or still the no-track text, so an error or
                // now-playing message already shown is kept.
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Update
            int position = audioService.getPosition();
            String timeText;
            // -1 stands for an unknown position or duration; both show as 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                timeText = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                timeText = "0:00";
            }
            setCurrentTime(timeText);

            int duration = audioService.getDuration();
            timeText = "0:00";
            if (duration != -1) {
                timeText = TimeFormatter.format(duration);
            }
            setTotalTime(timeText);

            // Starts the once-a-second poll; seekBarUpdater keeps it going only while the service
            // plays.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(seekBarUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act: seeking needs this list to be the playing one, but the
                // current-time text follows the thumb either way.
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
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Attaches a PlaylistAdapter on first use and afterwards only swaps its list, then restores
     * the saved scroll position. A null playlistView skips everything, including auto-play and the
     * cache sync.
     */
    private void refreshList() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio621967));
        } else {
            PlaylistAdapter  adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Same auto-play rule as onServiceConnected: it needs both the list and the service, so
        // whichever arrives last performs it, and clearing the flags keeps it to a single time.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThis) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnStart = false;
            } else if (autoPlayOnStart) {
                boolean isPlayingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThis) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
        // A playlist that arrives after the cache service connected is synced here.
        if (audioCacheService != null) {
            // A new sync replaces the field; the task reads the activity's current list and
            // services when it runs.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio621967.this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Asks the playlist manager service to rebuild the list from the track resources, save it to
     * the JSON file and broadcast PLAYLIST_EXPANDED. A list built from the expander's name,
     * current modes and this class's name as id, without the resource arrays used in onCreate, is
     * handed over first through setCurrentPlaylist. The spinner runs until the expanded or error
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621967.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio621967_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621967_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621967_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621967_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621967_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621967_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        Playlist.PlaylistExpander  expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio621967/playlist_65";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Playlist   store = expander.build();

        Audio621967_PlaylistManager.setCurrentPlaylist(store);

        startService(intent);
        startRefreshing();
    }

    /**
     * Treats the device as a phone unless TelephonyManager reports PHONE_TYPE_NONE; a missing
     * manager also counts as telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager  tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks the manager to write the current list to the JSON file; the list is placed with
     * setCurrentPlaylist before the request is sent. Called from onStop and after a load.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621967.PlaylistManager.action.SAVE", null,
                this, Audio621967_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621967_playlist.json");

        Audio621967_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when findFirstCompletelyVisibleItemPosition
     * returns -1 because no row is fully visible. The player state and current track index are
     * stored alongside when a list exists.
     */
    private void saveScrollPosition() {
        if (playlistLayoutManager != null) {
            int i = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);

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
     * Write-settings access is a runtime grant from API 23 (M); earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void resetTimeDisplay() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the return from the system write-settings screen. If the grant is now present and a
     * request is pending, the flow continues with the storage-permission step; otherwise the
     * pending request is dropped. Other request codes go straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ID_SETTINGS:
                if (canWriteSettings()) {
                    // Write settings permission granted, continue the pending request
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of the ringtone flow. Type and row are remembered first because permission
     * results arrive later. Without WRITE_EXTERNAL_STORAGE the system request is made with the
     * type as request code, after a confirmation dialog when a rationale should be shown; with it,
     * the type is mapped to a RingtoneManager constant, setRingtone runs at once and the pending
     * pair is cleared.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission; Cancel, any other button or dismissing the dialog
                // drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio621967.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case REQUEST_ID_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_ID_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ID_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * First step on API 23 and later when settings cannot be written: after confirmation the
     * system write-settings screen for this package opens, and its result returns to
     * onActivityResult under REQUEST_ID_SETTINGS.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                                startActivityForResult(intent, REQUEST_ID_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back presses
     * and outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this list and starts it at the list's current index. Prev and next
     * send service actions only when the service plays this list; otherwise they move the list's
     * own index and redraw the rows without playing. Pause and stop send service actions. Shuffle
     * toggles and repeat cycles. An action string is only ever set where audioService is non-null,
     * and becomes an intent to the service's class.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        String action = null;
        Intent intent = null;
        switch (view.getId()) {

            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Falls back to 0 when there is no list.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    return;
                }
                break;

            case R.id.prev:
                if (isServicePlaylistCurrent()) {
                    action = audioService.getPreviousAction();
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                break;

            case R.id.next:
                if (isServicePlaylistCurrent()) {
                    action = audioService.getNextAction();
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    action = audioService.getPauseAction();
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    action = audioService.getStopAction();
                }
                break;

            // Anything other than SEQUENTIAL turns shuffle off.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;

            case R.id.indicator_repeat:
                Playlist.RepeatMode  mode = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode.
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
                }
                return;
        }

        if (action != null && intent == null) {
            intent = new Intent(action, null, this, audioService.getClass());
        }

        if (intent != null) {
            startService(intent);
        }
    }

    /**
     * The item id is the row position and the group id the action, as set up in
     * onCreateItemContextMenu; id -1 and unknown groups go to the superclass. Branches either act
     * on a service directly or fill intent, which is started once after the switch; trackEvent
     * marks the play and download-then-play actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int clickPosition = menuItem.getItemId();

        if (clickPosition == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean trackEvent = false;
        Intent intent = null;
        int groupId = menuItem.getGroupId();

        switch (groupId) {

            default:
                return super.onContextItemSelected(menuItem);

            // Track info only opens the progress dialog; onPrepareDialog then starts the fetch for
            // pendingTrackInfoItem.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem  item = playlist.getItem(clickPosition);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;

            case 4:
                // Share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem  item = playlist.getItem(clickPosition);
                        if (item != null) {
                            String message = describeItem(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ActivityIndex.getTitle(this, brandIconResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Both groups play the row.
            case 14:
            case 15:
                playTrack(clickPosition);
                trackEvent = true;
                break;

            // Pause and stop apply only when this row is the current track of the list the service
            // is playing.
            case 16:
                // Pause
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(clickPosition))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                break;

            case 17:
                // Stop
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(clickPosition))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                break;

            // Resets saved progress to 0. For the row now current in the service's copy of this
            // list the service also seeks to 0; any other row only has its cached progress reset,
            // which needs the cache service. Either way the rows are redrawn to show the new time.
            case 18:
                // Reset position
                if ((audioService != null) && (playlist != null)) {
                    // If this is the current track reset it to the beginning
                    boolean isCurrentTrack = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(clickPosition)) {
                        isCurrentTrack = true;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(clickPosition), 0);
                        }
                    } else if (audioCacheService != null) {
                        isCurrentTrack = true;
                        audioCacheService.setProgress2(playlist.getUrl(clickPosition), 0);
                    }

                    if (isCurrentTrack) {
                        // Force update of list item: current time may have changed
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Downloadable, non-live items only. With a connected cache service the download
            // starts directly; without one, a DOWNLOAD intent with autoplay off is started after
            // the switch.
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem  item = playlist.getItem(clickPosition);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.download(item.url);
                        }
                    }
                }
                break;

            // Builds a PendingIntent that tells AudioService to play this row, carrying the
            // playlist id, manager action prefix, title and a nested PendingIntent that reloads
            // the playlist JSON, so playback can start after the download even once this activity
            // is gone. Each PendingIntent gets a fresh IdGenerator request code, since a
            // PendingIntent with the same request code and matching intent would be reused instead
            // of created.
            case 11:
                // Download and play when done
                if (playlist != null) {
                    AudioItem  item = playlist.getItem(clickPosition);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist  playlistRef = playlist;
                        String    title = item.title;
                        Intent playerIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
                        playerIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", clickPosition);
                        playerIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        if (playlistRef != null) {
                            playerIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", playlistRef.id);
                        }
                        playerIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621967_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playerIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                        }
                        Intent loader = Audio621967_PlaylistManager.createLoadIntent(this, "Audio621967_playlist.json");
                        playerIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loader, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, requestId, playerIntent, 0);
                        if (playIntent != null) {
                            if (audioCacheService != null) {
                                // A connected cache service receives the play intent to fire on
                                // completion; without one, the same goes through a DOWNLOAD intent
                                // with AUTOPLAY set.
                                audioCacheService.downloadAudio(
                                        item.url,
                                        false,
                                        true,
                                        playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            trackEvent = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Deletes the cached file directly when connected, otherwise through a DELETE intent
            // started after the switch.
            case 19:
                // Delete cached file
                if (playlist != null) {
                    AudioItem  item = playlist.getItem(clickPosition);
                    if (item != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
                        } else {
                            audioCacheService.deleteCached(item.url);
                        }
                    }
                }
                break;

            // Cancelling acts only with a connected cache service; there is no intent fallback.
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(clickPosition);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                break;

            // Ringtone, notification and alarm share the two-step flow: the write-settings grant
            // first where needed, then the storage permission, then setRingtone.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ID_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, clickPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ID_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE, clickPosition);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ID_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, clickPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ID_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION, clickPosition);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ID_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, clickPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ID_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM, clickPosition);
                    }
                }
                break;

        }
        if (intent != null) {
            startService(intent);
        }
        if (trackEvent) {
            getEventKey();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Inflates the controls, wires the buttons and list view, restores dialog and refresh state
     * from the bundle, decides auto-play, and then obtains a playlist in one of three ways: a load
     * request when the list is expandable and the manager is idle, a direct build from resources
     * when it is not expandable, or waiting for broadcasts when the manager is already busy.
     * Services and receivers are attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by onStart and onStop to register and unregister the four receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621967_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own root id instead of assigning a new one.
            viewStub.setInflatedId(View.NO_ID);
            View v = viewStub.inflate();
            // Check if we inflated anything at all
            if (v == null) {
                // Nope, hide the view stub
                viewStub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // From here on playlistView is expected to exist; playTrack, updateSeekBar and the
        // receivers use it without null checks.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        boolean isConfigChange = false;
        // A showing dialog or a pending info fetch marks this as a state restore, which later
        // passes a maximum age of 0 instead of one day to the load request.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isConfigChange = showingTrackInfo;
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            isConfigChange = isConfigChange || pendingTrackInfoItem != null;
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
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean started = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is read only on a fresh create, so recreation does not replay the
            // track.
            if (savedInstanceState == null) {
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            started = intent.getBooleanExtra("fromNotification", false);
        }
        // Plain auto-play needs a fresh create that was not started from a notification.
        autoPlayOnStart = savedInstanceState == null && !started;

        // Instantiate playlist
        if (!Audio621967_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the track resources need expanding decides between a saved-list load and an
            // immediate build.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621967_track_types, R.array.Audio621967_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // Load the saved playlist, refreshing it when it is older than a day
                loadPlaylistIfStale(!showingTrackInfo && !isConfigChange ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Build the playlist straight from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio621967/playlist_65";
                expander = expander.fromResources(this, R.array.Audio621967_track_files, R.array.Audio621967_track_titles, R.array.Audio621967_track_descriptions, R.array.Audio621967_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                // Built synchronously, so refreshList can show it at once; its auto-play waits for
                // onServiceConnected, since audioService is still null at this point.
                playlist = expander.build();

                refreshList();
            }
        } else {
            // The playlist manager is already loading or expanding
            if (savedInstanceState == null) {
                // A busy manager will broadcast its result, so only the refresh flags are set
                // here, and the spinner starts if it is expanding.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621967_track_types, R.array.Audio621967_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio621967_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Hardware volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach the content ad
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Initialize last known display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 derives the icon colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * An iconColor of -1 means take the toolbar theme's primary colour; any other value is used as
     * given. The active colour is the theme's secondary colour, falling back to the normal one,
     * and goes to the shuffle and repeat indicators while the other controls get the normal
     * colour. Without a toolbar_theme attribute the earlier colours stay.
     */
    private void applyToolbarTheme(int iconColor) {
        if (iconColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                normalIconColor = iconColor;
            }
        } else {
            normalIconColor = iconColor;
        }

        activeIconColor = normalIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), normalIconColor);
        }

        ImageView v;
        v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView  tv;
        tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalIconColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalIconColor);
        }

        v = (ImageView)findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView)findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalIconColor);
        }
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it each time it
     * is shown; OK and cancel both clear showingTrackInfo. The progress dialog's cancel aborts a
     * running fetch, drops the pending item and removes the dialog so the next show creates a
     * fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the track info update
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share stays as an always-visible action when shareInMenu holds. The refresh item is kept
     * only when refreshNeeded, and a spinner requested before the menu existed starts now. The
     * superclass overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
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

        // Do we remove the refresh item?
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels any running info fetch and drops the service reference; unbinding already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position before expanding, so refreshList can return to it. The
     * shuffle items apply the mode without a toast and leave handled false, so the superclass also
     * sees them; the repeat items act only when a list exists. Share builds its text from the
     * service's track when it has one, else from this list's current item, else the app title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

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

            case R.id.share:
                String message = "";

                // The service's track is used whenever it has one, whichever list it plays; empty
                // text and the no-track string count as nothing.
                if (audioService != null && audioService.hasTrack()) {
                    message = audioService.getNowPlayingText();
                    if (message == null || "".equals(message) || message.equals(getString(R.string.no_track))) {
                        message = "";
                    } else {
                        message = getString(R.string.listening_to, message);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ActivityIndex.getTitle(this, brandIconResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position is saved on every pause, so restoreScrollPosition has it after any
     * return.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the current scroll position
        saveScrollPosition();

        retainingInstance = false;
    }

    /**
     * For the info dialog, fills the title and shows each of artist, album, year, stream and
     * description only when its text is non-empty. For the progress dialog, starts the matching
     * fetch for pendingTrackInfoItem. Because managed dialogs are shown again after recreation, a
     * saved pending item restarts its fetch here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID && showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View header;
            View line;
            TextView text;

            // The sections below repeat this pattern: heading, divider and text become visible
            // together or are all hidden.
            header = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll is applied after the new text has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (header != null) {
                    header.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live stream is queried for metadata only when its URL differs from
                // lastFetchedHtml; otherwise the dialog opens at once with the empty metadata.
                if (item.type.isLiveStream()) {
                    // Live stream was selected
                    if (isHtmlChanged(item.url)) {
                        pendingTrackInfoItem = item;
                        Audio621967Closure16 callback = new Audio621967Closure16(this, item);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                    } else {
                        // Show the dialog without stream metadata
                        showTrackInfoDialog(item, TrackMetadata.empty());
                    }
                } else {
                    // Get track metadata
                    pendingTrackInfoItem = item;

                    Audio621967Closure17  callback = new Audio621967Closure17(this, item);

                    // Packaged assets are opened as file descriptors, with the playlist folder,
                    // when set, as a path prefix. Example: folder music and URL a.mp3 open
                    // music/a.mp3. Other items go to StreamInfoTask with the URL.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // Could not open the asset
                            trackInfoTask = null;
                            // On an open failure nothing is fetched, so task and pending item are
                            // cleared before the posted runnable runs.
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio621967Closure18(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no pending item no fetch starts; a runnable is posted instead.
                if (uiHandler != null) {
                    uiHandler.post(new Audio621967Closure19(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues a ringtone request after the storage permission prompt. Only a grant in the first
     * result calls setRingtone with the remembered row; a denial or an empty result array does
     * nothing. The pending pair is cleared afterwards in every case.
     */
    @SuppressWarnings("all")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ID_WRITE_EXTERNAL_STORAGE_PERMISSION_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, continue with the pending track
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_ID_WRITE_EXTERNAL_STORAGE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, continue with the pending track
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ID_WRITE_EXTERNAL_STORAGE_PERMISSION_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, continue with the pending track
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * When the list is expandable, returning to the activity refreshes ads and reacts to the
     * manager's last status: an EXPANDED list is expanded again and a SAVED one reloaded if older
     * than a day; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio621967_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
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

    /**
     * Marks that the instance is being retained; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending item, the last compared URL, dialog visibility and texts, refresh state
     * and title, all read back in onCreate. The scroll offset is taken from the dialog view only
     * while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFetchedHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save track info data state
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service with a START intent unless it is bound or a bind is in flight,
     * binds the cache service, registers each receiver once, and refreshes the controls. Until the
     * service connects, updateSeekBar works with whatever audioService holds, possibly null;
     * onServiceConnected refreshes the controls again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                Intent startIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playerServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621967.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621967.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621967.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621967.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the sync, unbinds both services, unregisters the receivers, stops the blink, drops
     * cached views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio621967_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Stop the sync in progress (if any)
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind services
        if (serviceBound) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Clean up receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        resetTimeDisplay();

        // Cleared so lookups after the next start find the current views.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A primary colour of -1 leaves the controls background unchanged; the text colour always goes
     * to applyToolbarTheme, where -1 selects the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A null URL counts as unchanged, so a live item without a URL opens the dialog with empty
     * metadata.
     */
    private boolean isHtmlChanged(String uri) {
        return (uri != null) && (!uri.equals(lastFetchedHtml));
    }

    /**
     * Background pass that makes cache entries agree with the files on disk and with the player
     * state. It reads the activity's list and services through audio on a worker thread and stops
     * between items once cancelled. Without a service only the file flags are corrected. A true
     * result makes onPostExecute redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio621967 audio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = audio.playlist;
            AudioService audioService = audio.audioService;
            // With caching disabled, exists is false for every item, so every cached flag is
            // cleared and every DOWNLOADED entry drops to NONE.
            if (playlist != null && audio.audioCacheService != null) {
                boolean cache = CacheSettings.isCacheEnabled();
                boolean sync = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current;
                    if (isCurrent) {
                        current = audioService.getCurrentItem();
                    } else {
                        // When the service is not on this list, items are matched against
                        // AudioItem.empty(), and isCurrent stays false so the live-state block
                        // below never runs.
                        current = AudioItem.empty();
                    }
                    int  count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean same = item.matches(current);
                            if (audio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
                                // A cached entry whose file is gone loses its flag. A DOWNLOADED
                                // entry not yet flagged gets the flag when its file exists and
                                // drops to NONE when it does not; both outcomes count as a change.
                                if (cacheItem.cached) {
                                    boolean exists = (cache &&
                                            audio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        audio.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (cache &&
                                            audio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        audio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state was read when the entry was fetched, before the
                                // updates above.
                                CacheItem.CacheState  state = cacheItem.state;
                                // With auto-download on, queued downloadable, non-live items start
                                // downloading. A PLAYING or STREAMING mark on anything but the
                                // service's current item of this list becomes STOPPED.
                                if (sync && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrent || !same) {
                                        audio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item gets the service's live state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it
                            // unchanged. This runs even for items without a cache entry.
                            if (isCurrent && same) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audio.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audio.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audio.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // List is not playing, just update cache info
                    int  count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (audio.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean exists = (cache &&
                                            audio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        audio.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = (cache &&
                                            audio.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (exists) {
                                        audio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean  changed = (Boolean)result;
            if (!isCancelled() && changed) {
                // Refresh list, the cache attributes have changed
                if (audio.playlistView != null) {
                    RecyclerView.Adapter adapter = audio.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Handles player broadcasts, but only while the service is playing this activity's list; all
     * others are ignored.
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

                // valueOf throws if the state extra is missing or not a constant name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, the pause button and a zeroed time. Stopped
                    // zeroes bar and time and blanks the title unless it already reads no-track.
                    // Playing resyncs the bar, which restarts the poll. Paused shows play and
                    // starts the blink. Every state then redraws the rows.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeDisplay();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeDisplay();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTimeDisplay();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkTimer.start();
                        break;
                    default:
                       break;
                }

                // Force update of list item: current time may have changed
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are applied only while a seek bar reference exists, that is between
                // updateSeekBar and onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. When the service is stopped and the
                // title shows something else, the new text is replaced by an empty title, as the
                // Stopped state does.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line.
                String message = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
            // Ringtone results are not reported to the user
        }
    }

    /**
     * Reacts to playlist manager results. LOADED and EXPANDED install the new list, NOT_LOADED
     * starts an expansion, and ERROR with ERROR_EXPANDING stops the spinner. PLAYLIST_SAVED
     * matches no branch and changes nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app805204.Audio621967.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is worked out against the old list before it is replaced: true when
                // the service has no list or plays the old one. It can be true only with a
                // non-null service, which the setPlaylist call below relies on.
                boolean isPlaying = false;

                // Remember the play states and previous playlist
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    isPlaying = serviceList == null || serviceList.isSamePlaylist(playlist);
                }
                // Modes are read before the field changes and written onto the new list, so a
                // reload keeps the user's shuffle and repeat choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist  loadedPlaylist = Audio621967_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before refreshList so the new list already carries the service's
                    // current index and state when the rows are drawn.
                    applyServiceList(playlist);

                    // Update UI
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the loaded playlist
                    savePlaylist();

                    // A service that had no list or was on the old list is pointed at the new one
                    // here as well.
                    if (isPlaying) {
                        // Update the service, if it references the old playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls and the paused blink are then brought in line with the new
                    // list.
                    updateSeekBar();
                    if (audioService != null) {
                        if (isServicePlaylistCurrent()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621967.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app805204.Audio621967.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as LOADED, without saving or a seek bar update; the spinner
                // stops whether or not a list came back.
                boolean isPlaying = false;

                // Remember the play states and previous playlist
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    isPlaying = serviceList == null || serviceList.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist  expandedPlaylist = Audio621967_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyServiceList(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlaying) {
                        // Update the service, if it references the old playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Remove any refresh indicator
                stopRefreshing();
            } else if ("com.mivorio.dev731714.app805204.Audio621967.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for an unknown status name; statuses other than
                    // ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Remove any refresh indicator
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
