/*
 * Shows a playlist of audio tracks in a RecyclerView, with transport buttons, a seek bar, time
 * labels and shuffle and repeat indicators, and drives playback through a bound AudioService and
 * caching through a bound AudioCacheService. The playlist is either built directly from resource
 * arrays in onCreate or obtained from the Audio621934_PlaylistManager service. That service is
 * started with LOAD, EXPAND or SAVE intents, exchanges the list through its static shared-playlist
 * slot, and answers with local broadcasts that PlaylistManagerReceiver handles. onStart binds both
 * services and registers four local receivers, and onStop releases all of them, so any service or
 * broadcast state is only live between those two calls. Row context menus use the menu group id to
 * choose an action and the item id to carry the playlist index. Those actions cover ringtone
 * setting (after a write-settings and storage-permission chain), sharing, a track info dialog fed
 * by background tasks, and cache downloads.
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
 * Acts as the click listener for the transport controls and as both the row-click and context-menu
 * listener of PlaylistAdapter; refreshList passes this activity to the adapter for all three
 * roles.
 */
public class Audio621934 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Created in onCreate before any playlist exists; refreshList later attaches the adapter, and
     * many methods call getAdapter() on it without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list currently shown. It is replaced by PlaylistManagerReceiver when the manager
     * delivers a list, and onServiceConnected can swap in the service's own instance when both
     * describe the same playlist, so that the rows reflect the service's current index.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy; a disconnect leaves
     * the reference in place, which is why playback decisions also go through
     * isServicePlaylistCurrent().
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Static, so one helper is shared by every instance of this activity; it is used here only by
     * isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private static boolean firstRun = true;
    private boolean cacheBound;
    private CacheStatusTask cacheTask;
    private View trackInfoView;
    /**
     * The track-info fields below hold what the info dialog displays. onSaveInstanceState saves
     * them and onCreate restores them, so an open dialog is refilled after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int listeningToFallbackResId = -1;
    /**
     * Non-null while track info is being fetched. onCreate treats a restored non-null value as a
     * pending fetch, and the progress dialog's cancel handler clears it.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against by isNewHtml and carried across recreation under the bundle key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must go through the manager service;
     * it decides whether onStop saves and whether onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification. It is consumed once, in
     * onServiceConnected or refreshList, when the playlist and the service are both available.
     */
    private boolean initialAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Records that showRefreshing ran before the refresh menu item existed, so that
     * onCreateOptionsMenu can start the indicator once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist
     * comes from the manager.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Together with pendingTrackIndex, this remembers which ringtone action and which row a
     * permission round trip belongs to. -1 means nothing is pending, and every outcome of the
     * dialogs, the permission result and the settings result resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    private String statusText;
    /**
     * serviceBound is true between onServiceConnected and unbind; serviceBinding covers the gap
     * after bindService is called, so that onStart does not bind a second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * A single Toast is reused by showToast so that a new message replaces the text of the one on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColors before the indicators are colored, so this initial value
     * only matters if indicator updates run first.
     */
    private int accentColor = -536870913;
    private int dimmedColor = -536870913;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareOptionEnabled controls the toolbar share item
     * instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * The state flipped by blinkTimer on each tick; it is the visibility applied on the next tick.
     */
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index taken from the "AutoPlayTrack" intent extra on a fresh start. It is -1 when absent
     * and is reset to -1 after its one use.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Self-rescheduling progress loop. Each run copies the service position into the seek bar and
     * the time label, then posts itself again after 1000 ms only while the service reports
     * playing, so the loop ends by itself when playback stops and refreshPlayerUi must restart it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;
            int pos = audioService.getPosition();
            // A position of -1 is shown as 0:00; the seek bar receives the raw -1 in that case.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder; get() on its reference may yield null,
            // which the later null checks on audioService allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so the seek bar and title
            // first show whatever the service was already doing.
            refreshPlayerUi();
            // Resumes the blinking time label when the service is paused on this activity's
            // playlist.
            if (audioService != null && isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // The service is given this list without auto-play when it has none (or an empty
                // one). When it already holds the same playlist, its instance is adopted here and
                // pushed into the adapter, so the current row matches the service.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // A pending auto-play starts only when the service is stopped, or paused on a
                // different playlist. For example, if the service is paused on this same list, or
                // is playing anything, nothing is started.
                if (autoPlayTrackIndex >= 0) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    // Both auto-play flags are cleared whether or not playback started, so
                    // auto-play is attempted at most once per launch.
                    autoPlayTrackIndex = -1;
                    initialAutoPlay = false;
                } else if (initialAutoPlay) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(0);
                    }
                    initialAutoPlay = false;
                }
            }
            // The indicators are redrawn because getShuffleMode and getRepeatMode can now fall
            // back to the playlist that was just reconciled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps pointing at the old service object
            // until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The same binder cast as for the audio service; cacheService is used without a null
            // check on the next lines.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // switchFile runs before mergeFile with the two cache file names. The status task
            // started next reads the service's items, so it is started only after both calls.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Audio621934_cache.dat");
            // Starts a pass that reconciles cache entries with the files on disk; refreshList
            // starts another pass when a playlist arrives later.
            cacheTask = new CacheStatusTask();
            cacheTask.activity = Audio621934.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Asks the user to open the system write-settings screen. OK starts it for a result with
     * MY_PERMISSIONS_REQUEST_WRITE_SETTINGS, and onActivityResult then continues with
     * ensureStoragePermission using the pending values stored here. Cancel, back or any other
     * button clears them.
     */
    private void requestWriteSettingsPermission(int reqCode, int trackIndex) {
        pendingRequestCode = reqCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open for this app's
                                // own entry.
                                writeSettings.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                                startActivityForResult(writeSettings, MY_PERMISSIONS_REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Runs the requested ringtone action once WRITE_EXTERNAL_STORAGE is granted. If already
     * granted, it acts at once. If a rationale is due, it confirms first and then requests.
     * Otherwise it requests directly. In the request paths, onRequestPermissionsResult finishes
     * the job with the pending track index.
     */
    private void ensureStoragePermission(int reqCode, int trackIndex) {
        pendingRequestCode = reqCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The code read here is the pendingRequestCode field at
                                        // click time, which was set from reqCode at the start of
                                        // this method.
                                        ActivityCompat.requestPermissions(Audio621934.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        reqCode);
            }
        } else {
            // The request codes 1 to 3 double as the selector of the RingtoneManager type, in the
            // same way as in onRequestPermissionsResult.
            switch (reqCode) {
                case MY_PERMISSIONS_REQUEST_WRITE_RINGTONE:
                    // The RingtoneManager type is chosen by reqCode.
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The action completed synchronously, so the pending values are cleared right away.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Each tick flips the current time label between visible and invisible. It is started when
     * playback pauses on this playlist, and resetTimeBlink stops it and forces the label back to
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private PlaylistLoader cacheBinding;

    /**
     * Lower-cases "Audio" and appends "_event", so it always returns "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Maps one of the three RingtoneManager type constants to its display name. Any other value
     * throws IllegalArgumentException, so setRingtone must only receive TYPE_RINGTONE, TYPE_ALARM
     * or TYPE_NOTIFICATION, which is what every caller here passes.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                {
                    throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
                }
        }
        return getString(resId);
    }

    /**
     * Returns false for null or for a string equal to lastBadHtml. In onPrepareDialog, a false
     * result shows empty metadata instead of starting a live-stream fetch.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Requests a full rebuild of the playlist from the resource arrays. The expander is published
     * through the manager's static shared-playlist slot, then the manager is started with the
     * array ids and file name. Its PLAYLIST_EXPANDED or ERROR broadcast later replaces the list
     * and hides the refresh indicator.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev731714.app805204.Audio621934.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio621934_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio621934/playlist_52";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The current shuffle and repeat modes go into the expander, so the rebuilt list starts
        // with the user's settings.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The shared playlist is set before startService, so the manager can find it when it
        // handles the EXPAND intent.
        Audio621934_PlaylistManager.setSharedPlaylist(expander.build());
        serviceIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621934_track_files);
        serviceIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621934_track_titles);
        serviceIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621934_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621934_track_types);
        serviceIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621934_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshing();
    }

    /**
     * Attaches or updates the adapter for the current playlist and restores the saved scroll
     * position. It then consumes any pending auto-play under the same rule as onServiceConnected,
     * because the playlist may arrive after the service has already connected.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            // This activity is passed as context, item-click listener and context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621934));
        } else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the "listIndex" that saveListPosition stored on the previous pause.
        restoreListPosition();
        // A playlist that arrives after the cache service connected is synced here.
        if (cacheService != null) {
            cacheTask = new CacheStatusTask();
            cacheTask.activity = Audio621934.this;
            cacheTask.execute();
        }
        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or paused on another playlist, so
            // playback already running is never interrupted.
            if (autoPlayTrackIndex >= 0) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (initialAutoPlay) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            } else {
                // With no pending auto-play, the method returns here and initialAutoPlay stays as
                // it is.
                return;
            }
            initialAutoPlay = false;
        }
    }

    /**
     * A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. The list position uses
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
    }

    /**
     * readRepeatMode already turns a missing key into OFF, so the playlist, service and OFF
     * fallbacks are only reached when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * As with repeat mode, a missing PLAYLIST_MODE key reads as SEQUENTIAL, so the fallbacks only
     * apply when there are no preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = readShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode readRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant. setRepeatMode writes name(), so values written here read back correctly.
            result = Playlist.RepeatMode.valueOf(modeName);
        }
        return result;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // The same round trip as readRepeatMode: setShuffleMode stores name(), and valueOf
            // parses it back.
            result = Playlist.ShuffleMode.valueOf(modeName);
        }
        return result;
    }

    /**
     * Builds "title (artist, album, year) url" from the non-empty parts, for example "Song
     * (Artist, 2001)". Without a title, the URI alone is used.
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            boolean hasTitle = (title != null && title.length() > 0);
            if (hasTitle) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                boolean hasExtra = (hasArtist || hasAlbum || hasYear);
                // Within the parentheses the order is always artist, album, year, with each part
                // joined by ", ". For example, album "Live" and year "1999" without an artist give
                // "Song (Live, 1999)".
                if (hasExtra) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                // A shareable URL follows after one space, so "Song (Live, 1999)" with URL u
                // becomes "Song (Live, 1999) u".
                boolean hasShareableUri = item.hasUrl();
                if (hasShareableUri) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                result += title;
            } else {
                // Without a title, the URL is used only when it is non-empty. A null item leaves
                // the text empty.
                String filename = item.url;
                if (filename != null && filename.length() > 0) {
                    result += item.url;
                }
            }
        }
        // Whatever text was built, including an empty one, is passed through the listening_to
        // format string.
        result = getString(R.string.listening_to, result);
        return result;
    }

    /**
     * Reads the index that saveListPosition stored, with a default of 0, so a first run starts at
     * the top.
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
     * Asks the manager to load the saved playlist JSON, no older than maxAgeMillisecs. It answers
     * with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which the receiver turns into
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent mgrIntent = new Intent("com.mivorio.dev731714.app805204.Audio621934.PlaylistManager.action.LOAD", null,
                this, Audio621934_PlaylistManager.class);
        mgrIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621934_playlist.json");
        mgrIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(mgrIntent);
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (-1), together with
     * the player state and current index of the playlist. This runs on every onPause and before a
     * manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager == null)
            return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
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
                // commit writes synchronously, so the values are on disk before the activity goes
                // further into the background.
                editor.commit();
            }
        }
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the check is always true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621934_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * True only when external storage is in the MEDIA_MOUNTED state; read-only mounts count as
     * unavailable.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The central guard that the service is playing this activity's playlist. It is false when
     * either side is null or isSamePlaylist fails, and the receivers, controls and seek bar all
     * rely on it.
     */
    private boolean isServicePlaylistCurrent() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and that playback belongs to
        // this playlist; otherwise play is shown, even if another list is playing.
        boolean showPauseButton = (isPlaying && isServicePlaylistCurrent());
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
     * Syncs the seek bar, time labels, title and buttons with the service. The seek bar is looked
     * up again on each call because onStop nulls it. When the service is not on this playlist,
     * every control is reset to the "no track" state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService != null && isServicePlaylistCurrent()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service title replaces the shown text only when no title view is cached yet,
                // or the status is null or no_track. An error message set by the receiver
                // therefore stays on screen.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                } else if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int dur = audioService.getDuration();
                if (dur != -1) {
                    setTotalTime(TimeFormatter.format(dur));
                } else {
                    setTotalTime("0:00");
                }
                // Restarts the one-second progress loop, which stops by itself whenever playback
                // is not running.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only while the service plays this playlist;
                    // otherwise just the time label follows the thumb.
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
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            // The rows are redrawn so that no row still appears as the playing one.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The timer may have left the label invisible mid-blink, so it is forced back to visible after
     * stopping.
     */
    private void resetTimeBlink() {
        if (blinkTimer == null || currentTimeView == null)
            return;
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * An asyncColor of -1 means the accent is taken from the toolbar theme's primary color; any
     * other value is used as the accent directly. The dimmed color is derived from the accent
     * through the same theme and goes only to the shuffle and repeat indicators. All other
     * controls get the accent.
     */
    private void applyThemeColors(int asyncColor) {
        if (asyncColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme the accent keeps its previous value, and dimmedColor stays
            // equal to the accent.
            if (toolbarThemeId != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            accentColor = asyncColor;
        }
        dimmedColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            dimmedColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), accentColor);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * The label view is looked up lazily and cached, so calls before the controls are inflated
     * simply do nothing.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Checks, in order, for mounted storage, a playlist, a valid row, a non-live item, and a
     * cellular radio when setting the phone ringtone, and shows a toast for the first check that
     * fails. It then hands the item, folder and type to SetRingtoneService, whose broadcasts reach
     * SetRingtoneReceiver.
     */
    private void setRingtone(final int itemNum, final int ringtoneType) {
        if (!isStorageMounted()) {
            Toast.makeText(Audio621934.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(itemNum) ? playlist.getItem(itemNum) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio621934.this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio621934.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent serviceIntent = new Intent(Audio621934.this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
            } else {
                Toast.makeText(Audio621934.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio621934.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasCellularRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE counts as
        // none.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Runs on the cache task's background thread. A null service or empty name gives false without
     * touching the file system.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when no view exists yet. It is saved across recreation, and
        // other methods compare it with no_track.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Applies the mode to the local playlist and the service's playlist, persists it as
     * PLAYLIST_MODE, and shows the optional message. SEQUENTIAL only changes the mode field; no
     * reordering is done here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcList = null;
        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }
        if (svcList != null) {
            svcList.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no local playlist or hasSameOrder
            // reports a different order, so a list matching the local one is not shuffled a second
            // time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcList.hasSameOrder(playlist))) {
                svcList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                // SHUFFLE only recolors the current drawable with the accent; the other cases
                // reset the icon and use the dimmed color.
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service first and then to the local playlist, so both play with it.
     * It is persisted as REPEAT_MODE, and getRepeatMode reads it back before any fallback.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                // ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both in
                // the accent color; OFF and anything else use the plain icon dimmed.
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored. Otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio621934.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Every broadcast is ignored unless the
     * service plays this activity's playlist, so playback of another list never changes this
     * screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylistCurrent())
                return;
            else if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; valueOf throws otherwise.
                AudioService.PlayerState newState = AudioService.PlayerState.valueOf(state);
                switch (newState) {
                    // While preparing, the pause button is shown already and the position is reset
                    // to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // On stop, a real title is blanked to "", but no_track stays as it is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing row's look follows the
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. When the service is stopped and a real title is
                // shown, the new text is replaced by "", matching the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error text goes through setTrackTitle, so refreshPlayerUi will not
                    // overwrite it while statusText holds it.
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
            if ("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track when it plays the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // Both callers pass the playlist field itself, so the isEqualTo check against
                // playlist compares the service's list with newPlaylist.
                Playlist.prepare();
                boolean equalTracks = svcPlaylist.isEqualTo(playlist);
                if (!equalTracks) {
                    // A different playlist makes the method return early: the service keeps its
                    // own list and is not given this one.
                    if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int svcTrackNum = svcPlaylist.getCurrentIndex();
                    // A resync is needed when the service has no index, or when the item at its
                    // index is not the item it is actually playing. In that case the playing item
                    // is searched in the new list by item and then by URL. For example, service
                    // index 3 with item X, where X sits at 5 in the new list, gives index 5.
                    boolean needSync = (svcTrackNum == -1
                            || !AudioItem.areSame(svcPlaylist.getItem(svcTrackNum),
                            audioService.getCurrentItem()));
                    if (needSync) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        svcTrackNum = -1;
                        if (svcItem != null) {
                            svcTrackNum = newPlaylist.indexOf(svcItem);
                            if (svcTrackNum == -1) {
                                svcTrackNum = newPlaylist.indexOfUrl(svcItem.url);
                            }
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index
                    // untouched.
                    if (newPlaylist.isValidIndex(svcTrackNum)) {
                        newPlaylist.setCurrentIndex(svcTrackNum);
                    }
                }
                // The new list takes the service's player state so the rows show the right playing
                // or paused marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The service's start index is reset every time this activity hands it a playlist.
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the shared playlist with
     * the saved modes and sync it to the service; NOT_LOADED starts an expansion; ERROR stops the
     * refresh indicator only for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.Audio621934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced. It is true when the
                // service has no list or has this activity's list.
                boolean needResume = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the playlist is replaced, so any fallback in
                // getRepeatMode or getShuffleMode uses the previous list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The list arrives through the manager's static slot rather than the broadcast; a
                // null slot means nothing is changed.
                Playlist sharedPlaylist = Audio621934_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // savePlaylist puts the same list back into the shared slot and asks the
                    // manager to store it.
                    savePlaylist();

                    // Applies even when syncServicePlaylist returned early, so a service without a
                    // list, or with the old copy of this one, ends up with the new instance.
                    if (needResume) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app805204.Audio621934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as needResume in the LOADED branch, taken before the playlist field
                // changes.
                boolean hadTrack = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist sharedPlaylist = Audio621934_PlaylistManager.getSharedPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (hadTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The indicator is hidden even when no shared playlist was found.
                hideRefreshing();
            } else if ("com.mivorio.dev731714.app805204.Audio621934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) { } else if ("com.mivorio.dev731714.app805204.Audio621934.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local variable shadows the statusText field, so the displayed title is not
                // changed by a manager error.
                String statusText = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 select the ringtone type in ensureStoragePermission and
     * onRequestPermissionsResult, and 50 identifies the return from the write-settings screen in
     * onActivityResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_ALARM_SOUND = 3;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_SETTINGS = 50;
    /**
     * Ids for the deprecated showDialog mechanism: 2 shows gathered track info, 3 shows progress
     * while it is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;


    /**
     * Inflates the controls stub, wires the listeners, sets up the list, and restores the
     * track-info and status state. It then obtains a playlist. If the manager is idle, a
     * non-expandable list is built synchronously from resources and an expandable one is loaded
     * through the manager. If the manager is already loading, no new request is sent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621934_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of being
            // renamed.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean runTrackInfoTask = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState, or the value is lost
            // across recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored item means a fetch was in progress, which makes the playlist load below
            // pass a max age of 0.
            if (trackInfoItem != null) {
                runTrackInfoTask = true;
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
                // The restored status is shown at once, before any service broadcast arrives.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play extra is read only on a fresh start, so recreation after rotation does
            // not replay the track.
            if (savedInstanceState == null) {
                autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        initialAutoPlay = (savedInstanceState == null && !fromNotification);

        if (!Audio621934_PlaylistManager.isLoading(this)) {
            // isExpandable inspects the type and file arrays; only lists that need the manager set
            // needRefreshAction and go through loadPlaylist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621934_track_types, R.array.Audio621934_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio621934/playlist_52";
                Playlist.PlaylistExpander resourceExpander = expander
                        .fromResources(this, R.array.Audio621934_track_files, R.array.Audio621934_track_titles,
                                R.array.Audio621934_track_descriptions, R.array.Audio621934_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            } else {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. The max age drops to 0 when a track info dialog is
                // shown or pending.
                loadPlaylist((!showingTrackInfo && !runTrackInfoTask ? 86400000L : 0L));
            }
        } else {
            // On recreation the restored flags are kept; only a fresh start recomputes them while
            // the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621934_track_types, R.array.Audio621934_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The refresh indicator is resumed if the manager is still expanding; its broadcast
            // will hide it.
            if (Audio621934_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(Audio621934.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // The colors are derived from the theme now; onToolbarSwatchReady may replace them later
        // with a computed tint.
        applyThemeColors(-1);
    }

    /**
     * Reads the player type, binds the audio and cache services if not bound, registers the four
     * local receivers, and refreshes the controls. Each registration is guarded by a null field,
     * and onStop nulls those fields, so every start registers exactly once.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first connection is still pending;
        // playTrack can also bind.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceStartIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this,
                    AudioService.class);
            serviceStartIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(serviceStartIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // These receivers use LocalBroadcastManager, so they only see broadcasts sent inside
            // this app's process.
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
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621934.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621934.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The controls are refreshed now from cached state, and again when onServiceConnected
        // delivers the service.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache task,
     * unbinds both services and unregisters every receiver. Cached views are then nulled so the
     * next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio621934_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            // serviceBinding is cleared together with serviceBound so that the next onStart binds
            // again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        resetTimeBlink();
        // trackTitleView and seekBar are dropped here; refreshPlayerUi and setTrackTitle look them
        // up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause lets restoreListPosition return to the same row after rotation or
        // navigation.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onDestroy() {
        // The fetch task is cancelled so its listener does not post a dialog to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the pending track-info item, the dialog contents and the status text for onCreate to
     * read back. The scroll offset is taken from the live dialog view only while the dialog is
     * showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks the submenu entries that match the current modes. Any shuffle mode other than
     * SEQUENTIAL checks shuffle_mode_on, and any repeat mode other than ALL_TRACKS or ONE_TRACK
     * checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pins share to the toolbar or removes it, keeps refresh only when needRefreshAction is set,
     * and starts the refresh indicator if showRefreshing ran before this item existed. Since
     * refreshItem is now set, that showRefreshing call also clears startProgressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a later save no
                                // longer restores the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dlgBuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, the stored strings are copied into the view, and each optional section
     * (heading, divider and text) is hidden when its string is empty. For the progress dialog, the
     * fetch for trackInfoItem is started, so showing that dialog is what triggers the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or null title shows the track_has_no_title text instead of
                        // blank.
                        tv.setText(
                                (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after layout; an immediate
                                // scrollTo could be clamped while the content still has no height.
                                // It only happens when a description is shown.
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Live streams go to MetadataFetchTask, unless isNewHtml rejects the URL, in which
                // case empty metadata is shown right away. Assets go to AssetInfoTask through a
                // file descriptor; other items go to StreamInfoTask with their URL.
                AudioItem requestItem = trackInfoItem;
                if (requestItem != null) {
                    if (requestItem.type.isLiveStream()) {
                        if (isNewHtml(requestItem.url)) {
                            trackInfoItem = requestItem;
                            Audio621934Closure16 metadataListener = new Audio621934Closure16(this, requestItem);
                            MetadataFetchTask heartbeatTask = new MetadataFetchTask(metadataListener);
                            trackInfoTask = heartbeatTask;
                            heartbeatTask.execute(new String[]{requestItem.url});
                        } else {
                            showTrackInfo(requestItem, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = requestItem;
                        Audio621934Closure17 trackInfoListener = new Audio621934Closure17(this, requestItem);
                        if (requestItem.isAsset()) {
                            AssetInfoTask getAssetTask = new AssetInfoTask(trackInfoListener);
                            trackInfoTask = getAssetTask;
                            try {
                                String zipEntryName = requestItem.url;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    // A non-empty playlist folder is prefixed to the asset path;
                                    // for example, folder "music" and url "a.mp3" open
                                    // "music/a.mp3".
                                    zipEntryName = assetFolder + "/" + zipEntryName;
                                }
                                getAssetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(zipEntryName)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio621934Closure18(this, requestItem));
                                }
                            }
                        } else {
                            StreamInfoTask getStreamTask = new StreamInfoTask(trackInfoListener);
                            trackInfoTask = getStreamTask;
                            getStreamTask.execute(new String[]{requestItem.url});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio621934Closure19(this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the toolbar and options menu. Any item left with result false is also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The row position is saved before the rebuild, so refreshList can scroll back to
                // it afterwards.
                saveListPosition();
                expandPlaylist();
                result = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // This entry always only shows the no_current_track toast.
                Toast.makeText(Audio621934.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes from the menu require a loaded playlist; without one the item
                // falls through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share:
                // The share text is built from the service's now-playing text and its track URL
                // when a track is loaded. Otherwise the local current item is described. If both
                // are empty, the fallback title is used.
                String currentlyPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        currentlyPlaying = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasUrl()) {
                        if (currentlyPlaying.length() > 0) {
                            currentlyPlaying += " ";
                        }
                        currentlyPlaying += trackItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentlyPlaying = describeItem(playlist.getCurrentItem());
                }
                if (currentlyPlaying.length() == 0) {
                    currentlyPlaying = getString(R.string.listening_to, ActivityIndex.getTitle(this, listeningToFallbackResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentlyPlaying);
                startActivity(shareIntent);
                result = true;
                break;
            // result is left false for both shuffle entries, so super.onOptionsItemSelected also
            // runs after the mode change.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio621934.this, audioService.getClass()));
                }
                result = true;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The request code picks the ringtone type, and the row comes from pendingTrackIndex stored
     * before the request. An empty grantResults array (an interrupted request) counts as denied.
     * Pending values are cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        switch (reqCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case MY_PERMISSIONS_REQUEST_WRITE_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(reqCode, permissions, grantResults);

        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return from the write-settings screen, the grant is checked again. If granted and a
     * request is still pending, the chain continues with the storage permission; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (reqCode == MY_PERMISSIONS_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    /**
     * Next and previous go through service intents when the service plays this playlist; otherwise
     * they only move the local current index and redraw. Play hands this playlist to the service
     * and starts at the current index. The shuffle button toggles, and the repeat button cycles
     * OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        switch (v.getId()) {
            case R.id.next:
                if (isServicePlaylistCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio621934.this, audioService.getClass()));
                    break;
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio621934.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            case R.id.prev:
                if (isServicePlaylistCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio621934.this, audioService.getClass()));
                    break;
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Audio621934.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio621934.this, audioService.getClass()));
                }
                return;
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent serviceStartIntent = new Intent(audioService.getPlayAction(), null, Audio621934.this, audioService.getClass());
                    // Without a playlist the service is asked for index 0.
                    int trackIdx = (playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceStartIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIdx);
                    serviceStartIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                    startService(serviceStartIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio621934.this, audioService.getClass()));
                }
                return;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            // The repeat cycle shows a toast naming the new mode each time.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            default:
                break;
        }
    }

    /**
     * Negative indexes from the adapter are ignored.
     */
    @Override
    public void onItemClick(int itemNum) {
        if (itemNum < 0)
            return;
        playTrack(itemNum);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action code and the row index as its item id;
     * onContextItemSelected decodes both. Track info (group 6) is offered only when the row has an
     * item, and the phone ringtone (group 1) only on devices with a cellular radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemNum) {
        if (playlist != null && playlist.isValidIndex(itemNum)) {
            AudioItem menuItem = playlist.getItem(itemNum);
            if (menuItem != null)  {
                menu.setHeaderTitle(menuItem.title);
                menu.add(6, itemNum, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, itemNum, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemNum, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemNum, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemNum, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 cannot be a row index, so such items go to the superclass.
        if (menuItem.getItemId() == -1)
            return super.onContextItemSelected(menuItem);
        int itemNum;
        int resId;
        // The group id selects the action and the item id carries the playlist index, as set up in
        // onCreateItemContextMenu.
        switch (menuItem.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    itemNum = menuItem.getItemId();
                    // Ringtone actions need the write-settings grant first; only then is the
                    // storage permission checked.
                    if (canWriteSettings()) {
                        ensureStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_RINGTONE, itemNum);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_RINGTONE, itemNum);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    itemNum = menuItem.getItemId();
                    if (canWriteSettings()) {
                        ensureStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SOUND, itemNum);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_NOTIFICATION_SOUND, itemNum);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    itemNum = menuItem.getItemId();
                    if (canWriteSettings()) {
                        ensureStoragePermission(MY_PERMISSIONS_REQUEST_WRITE_ALARM_SOUND, itemNum);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_WRITE_ALARM_SOUND, itemNum);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    int shareItemNum = menuItem.getItemId();
                    Intent intent = null;

                    if (playlist == null) {
                        resId = R.string.error_no_playlist;
                        Toast.makeText(Audio621934.this, resId, Toast.LENGTH_LONG).show();
                    } else {
                        // An invalid index gives a null item here, which is reported with a toast.
                        AudioItem item = playlist.getItem(shareItemNum);
                        if (item == null) {
                            resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(Audio621934.this, resId, Toast.LENGTH_LONG).show();
                        } else {
                            String subject = describeItem(item);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, ActivityIndex.getTitle(this, listeningToFallbackResId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download-then-play. A PLAY intent for AudioService is built with the row index,
            // playlist id, manager prefix, title and a pending LOAD intent for the manager. It is
            // wrapped in a PendingIntent and given to the cache service to fire after the
            // download, or sent in a DOWNLOAD start intent when the cache service is not bound.
            case 11: {
                    itemNum = menuItem.getItemId();
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(itemNum);
                    }
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A new request code for each PendingIntent keeps it from matching and
                        // reusing an earlier one with the same intent.
                        int uniqueId = IdGenerator.next();
                        // This local variable shadows the playlist field with the same object for
                        // the rest of the block.
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent startIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, Audio621934.this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", itemNum);
                        startIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            startIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", playlist.id);
                        }
                        startIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621934_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Audio621934_PlaylistManager.createLoadIntent(
                                this, "Audio621934_playlist.json");
                        startIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent resultIntent = PendingIntent.getService(
                                this, uniqueId, startIntent, 0);
                        if (resultIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(audioItem.url, false, true, resultIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", resultIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, without auto-play; it uses the bound cache service when available, or
            // else starts the cache service with a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    itemNum = menuItem.getItemId();
                    AudioItem audioItem = playlist.getItem(itemNum);
                    if (audioItem != null && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream()) {
                        Intent downloadIntent;
                        if (cacheService == null) {
                            downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra(
                                    "com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(audioItem.url);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; nothing happens when it is not bound.
            case 13:
                if (playlist != null && cacheService != null) {
                    itemNum = menuItem.getItemId();
                    AudioItem audioItem = playlist.getItem(itemNum);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15: {
                    itemNum = menuItem.getItemId();
                    playTrack(itemNum);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            // Pause and stop (17) act only when the chosen row is the current track of the
            // playlist that the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    boolean isCurrent = playlist.isCurrentIndex(menuItem.getItemId());
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(
                                audioService.getPauseAction(), null, Audio621934.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    boolean isCurrent = playlist.isCurrentIndex(menuItem.getItemId());
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(
                                audioService.getStopAction(), null, Audio621934.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            // Resets the saved progress of a row to 0. For the playing row the service also seeks
            // to 0. Other rows only reset the cache progress, which needs the cache service. Rows
            // are redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    itemNum = menuItem.getItemId();
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemNum);
                    boolean changed = false;
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(itemNum), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(itemNum), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or by starting the cache service
            // with a DELETE intent.
            case 19:
                if (playlist != null) {
                    itemNum = menuItem.getItemId();
                    AudioItem audioItem = playlist.getItem(itemNum);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCached(audioItem.url);
                        }
                    }
                }
                break;
            // Storing the item and showing the progress dialog is enough; onPrepareDialog starts
            // the matching fetch task.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItem.getItemId());
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every handled group reports true, even when a precondition skipped the action.
        return true;
    }

    /**
     * Static package-level entry point that forwards to the private showTrackInfo.
     */
    static void showStreamMetadata(Audio621934 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Clears the task fields at once, then posts the dialog work to the handler created with this
     * activity. The posted work removes the progress dialog, fills the info fields and shows the
     * info dialog. Null or the TrackMetadata.empty() instance gives just the item title. Real
     * metadata appends the song after a blank line, for example "Radio X", blank line, "Tune", and
     * builds the status and listener lines.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The check against TrackMetadata.empty() is by identity, so only that exact
                    // instance counts as empty.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (metadata.getSongTitle().length() > 0
                                ? item.title + newLine + newLine + metadata.getSongTitle()
                                : item.title);
                        trackInfoShoutcast = getString(metadata.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline) +
                                newLine + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Marks the row as current and hands the playlist to the service, then sends PLAY with the row
     * index. Nothing is sent when there is no adapter, no item at that index or no service.
     * trackTitleView is nulled so the next title update looks it up again. The service is bound
     * when not yet bound, and otherwise the controls are refreshed directly.
     */
    private void playTrack(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackNum);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio621934.this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackNum);
                startService(serviceIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * When the menu has not been created yet, startProgressWhenReady records the request, and
     * onCreateOptionsMenu starts the indicator later.
     */
    private void showRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressWhenReady = (refreshItem == null);
    }

    /**
     * Also clears any deferred start, so a menu created later does not show the indicator.
     */
    private void hideRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Publishes the playlist through the manager's shared slot before starting SAVE; the manager
     * replies with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent mgrIntent = new Intent("com.mivorio.dev731714.app805204.Audio621934.PlaylistManager.action.SAVE", null,
                this, Audio621934_PlaylistManager.class);
        mgrIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621934_playlist.json");
        Audio621934_PlaylistManager.setSharedPlaylist(playlist);
        startService(mgrIntent);
    }

    /**
     * Runs off the main thread and reconciles each playlist item's cache entry with the files on
     * disk and with what the service is playing. It returns a Boolean telling whether any entry
     * changed, and onPostExecute redraws the rows only in that case. It reads the activity's
     * fields directly from the background thread.
     */
    final class CacheStatusTask extends AsyncTask {
        Audio621934 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.cacheService != null) {
                boolean hasExternalStorage = CacheSettings.isCacheEnabled();
                boolean autoCache = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used so that no
                    // row matches as current.
                    AudioItem trackItem = (isPlaying ? audioService.getCurrentItem() : AudioItem.empty());
                    int count = playlist.size();
                    for (int itemNum = 0; itemNum < count; itemNum++) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(itemNum);
                        if (item != null) {
                            String filename = item.url;
                            boolean isCurrent = item.matches(trackItem);
                            CacheItem cacheItem;
                            if (activity.cacheService.containsItem(filename)) {
                                cacheItem = activity.cacheService.getCacheItem(filename);
                                // An entry flagged as cached loses the flag when caching is
                                // disabled or its file is missing.
                                if (cacheItem.cached) {
                                    boolean hasFile = (hasExternalStorage &&
                                            activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (!hasFile) {
                                        activity.cacheService.setItemFlag(filename, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = (hasExternalStorage &&
                                            activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (hasFile) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.cacheService.setItemState(
                                                filename, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED entries for downloadable non-live
                                // items are downloaded now.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state left on a row that is no longer
                                    // playing is reset to STOPPED.
                                    if (!isPlaying || !isCurrent) {
                                        activity.cacheService.setItemState(
                                                filename, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused. Any other service state skips the
                            // update and does not count as a change.
                            if (isPlaying && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService
                                                .setItemState(filename,
                                                        CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService
                                                .setItemState(filename,
                                                        CacheItem.CacheState.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemState(filename, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }

                    }
                } else {
                    // Without a service, only the file checks run; play states are left as they
                    // are.
                    int count = playlist.size();
                    for (int itemNum = 0; itemNum < count; itemNum++) {
                        if (isCancelled())
                            break;
                        AudioItem item = playlist.getItem(itemNum);
                        if (item != null) {
                            String filename = item.url;
                            if (activity.cacheService.containsItem(filename)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    boolean hasFile = (hasExternalStorage &&
                                            activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (!hasFile) {
                                        activity.cacheService.setItemFlag(filename, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFile = (hasExternalStorage &&
                                            activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (hasFile) {
                                        activity.cacheService.setItemFlag(filename, true);
                                    } else {
                                        activity.cacheService.setItemState(
                                                filename, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boolean, so this cast does not fail.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change; onPause clears the
        // flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * For manager-backed lists, ads are refreshed and the saved manager status decides the next
     * step: EXPANDED triggers a fresh expansion, SAVED reloads the file with the 24-hour age
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio621934_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A baseColor of -1 keeps the controls' background. The tint goes to applyThemeColors, where
     * -1 means the colors are derived from the theme again.
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int tintColor) {
        if (baseColor != -1) {
            toolbarColor = baseColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(tintColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded into the same layout as in onCreate.
        AdManager.loadContentAd(Audio621934.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        String className = "material";
        // Reachability is decided by the shared helper with the class name "material".
        return activityHelper.isReachable(this, className);
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub, the recycler and the contentAdLayout
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
