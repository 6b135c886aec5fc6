/*
 * Shows a playlist of tracks in a RecyclerView under a bar of play, pause, previous, next, shuffle
 * and repeat controls. Playback runs through a bound audio service, and a bound cache service
 * tracks downloaded files. The playlist is either built at once from resource arrays or requested
 * from a playlist manager service; the manager answers with local broadcasts that replace the
 * playlist field, push the list into the audio service and rebuild the list view. Both bindings
 * complete asynchronously, so audioService, audioCacheService and playlist may each be null at any
 * moment, and onStart and onStop must stay paired because they bind, register, unbind and
 * unregister the same things. A long press on a track offers setting it as a ringtone,
 * notification or alarm sound after permission checks, sharing it, or a track info dialog filled
 * by background tasks.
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

public class Audio622079 extends com.mivorio.dev731714.app805204.MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean initialized = true;

    /**
     * Helper for determining if the parent activity is reachable.
     */
    private static com.mivorio.dev731714.app805204.MivorioActivity.ActivityHelper activityHelper = new com.mivorio.dev731714.app805204.MivorioActivity.ActivityHelper();

    /**
     * Swatch color for toolbar.
     */
    private int toolbarColor;
    
    /**
     * Text currently shown as the track title.
     */
    private String statusText;
    
    /**
     * Bound audio service.
     */
    private com.mivorio.dev731714.app805204.AudioService audioService;
    
    /**
     * Receives status updates from audio service.
     */
    private AudioServiceReceiver audioReceiver;
    
    /**
     * Bound cache service.
     */
    private com.mivorio.dev731714.app805204.AudioCacheService audioCacheService;

    /**
     * True if audio cache service is bound to this activity.
     */
    private boolean cacheBound;

    /**
     * Receives status updates from ringtone service.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * Receives status updates from playlist manager service.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Receives status updates from audio cache service.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Broadcast manager used when sending/receiving broadcast messages.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Async task that syncs the status of playlist items with the cache.
     */
    private CacheSyncTask cacheTask;

    /**
     * View used when displaying track info.
     */
    private View trackInfoView;
    
    /**
     * Stored scroll position. 
     * This is saved on rotate and restored when the dialog is recreated.
     */
    int trackInfoScrollY;
    
    /**
     * Resolved track title.
     */
    String trackInfoTitle;
    
    /**
     * Resolved track album.
     */
    String trackInfoAlbum;
    
    /**
     * Resolved track artist.
     */
    String trackInfoArtist;
    
    /**
     * Resolved track year.
     */
    String trackInfoYear;
    
    /**
     * Resolved track shoutcast info.
     */
    String trackInfoShoutcast;
    
    /**
     * Resolved track description.
     */
    String trackInfoDescription;
    
    /**
     * Holds the current item while it's being resolved.
     */
    /*package*/AudioItem trackInfoItem;

    /**
     * Task used to load track info.
     */
    /*package*/TrackInfoTask infoTask;
    
    /**
     * Compared against a live track's URL before fetching its metadata again.
     */
    /*package*/volatile String lastBadHtml;
    
    /**
     * True if the playlist can be expanded by the playlist manager.
     */
    private boolean playlistExpandable;
    
    /**
     * True if autoplay was requested before we were able to do it.
     */
    private boolean autoPlayPending;
    
    /**
     * True while the configuration is changing.
     */
    private boolean configChanging;

    /**
     * Displays the playlist tracks.
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager for RecyclerViews.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item used to show the progress indicator.
     */
    private MenuItem refreshItem;
    
    /**
     * True if we need to start the progress indicator when the action is attached.
     */
    private boolean progressPending;
    
    /**
     * True if refresh action is needed.
     */
    private boolean refreshNeeded;
    
    /**
     * True if the track info dialog is active.
     */
    boolean showingTrackInfo;
    
    /**
     * Current playlist.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoader pendingHandle;
    
    /**
     * View containing seek bar.
     */
    private SeekBar seekBar;
    
    /**
     * View containing current track time.
     */
    private TextView currentTimeView;
    
    /**
     * View containing total track time.
     */
    private TextView totalTimeView;
    
    /**
     * View containing current track title.
     */
    private TextView titleView;

    /**
     * ImageButton for play.
     */
    private ImageButton playButton;

    /**
     * ImageButton for pause.
     */
    private ImageButton pauseButton;
    
    /**
     * Index passed to the station name lookup when sharing.
     */
    int stationIndex = -1;

    /**
     * Request code for any permission request.
     */
    private int pendingRequestCode = -1;

    /**
     * Track that triggered any permission request.
     */
    private int pendingTrackType = -1;
    
    /**
     * Currently selected player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Used by audio list to display toast messages.
     */
    private Toast toast = null;

    /**
     * Active color from current toolbar theme.
     */
    private int activeColor = 0xdfffffff;

    /**
     * Inactive color from current toolbar theme.
     */
    private int inactiveColor = 0xdfffffff;

    /**
     * True if audio service is bound to this activity.
     */
    private boolean serviceBound = false;

    /**
     * True if binding to the audio service was requested.
     */
    private boolean bindRequested = false;

    /**
     * Determines if the user is allowed to set ringtone.
     */
    private boolean ringtoneEnabled = true;

    /**
     * Determines if the user is allowed to set notification sound.
     */
    private boolean notificationEnabled = true;

    /**
     * Determines if the user is allowed to set alarm sound.
     */
    private boolean alarmEnabled = true;

    /**
     * Determines if the user is allowed to share track info.
     */
    private boolean shareEnabled = true;

    /**
     * Determines if the share menu is visible.
     */
    private boolean shareMenuVisible = true;

    /**
     * Toggles visibility of the current time view.
     */
    private boolean textVisible = false;

    /**
     * Support handler.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at creation.
     */
    private int rotation = -1;

    /**
     * Track requested through the intent for automatic playback; -1 if none.
     */
    private int autoPlayTrack = -1;

    /**
     * Blinks the current time view while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies the visibility stored in textVisible and then flips the flag. Starting
        // from false, the first tick hides the current time, the second shows it, and so on;
        // stopBlinking forces the view back to visible.
        @Override
        public void run() {
            // The view is found lazily by setCurrentTime, so ticks that run before the first time
            // update do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
                textVisible = !textVisible;
            }
        }
    });

    /**
     * Receives the audio service binding started in onStart or playTrack, reconciles the service's
     * playlist with this activity's, and then honours any pending auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            // The binder is expected to be this app's ServiceBinder. The service comes from its
            // serviceRef, and the result of get() is checked for null below.
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (com.mivorio.dev731714.app805204.AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            // Controls are refreshed before the playlist sync, so at first they reflect whatever
            // the service held at connection time.
            refreshControls();
            if (audioService != null) {
                // A paused service playing this playlist starts the current-time blink, the same
                // as the Paused broadcast does.
                if (isServicePlaylistCurrent()) {
                    AudioService.PlayerState state = audioService.getState();
                    if (state == AudioService.PlayerState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            // If this is the current playlist then we need to sync the service and UI.
            
            if (playlist != null) {
                // When the playlist has not arrived yet, this whole block is skipped and the auto
                // play flags stay set; refreshList acts on them once the playlist is loaded.
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // Computed before the service list can be replaced, so canAutoPlay below
                    // compares against the playlist the service held when it connected.
                    boolean samePlaylist = playlist.isSamePlaylist(serviceList);
                    // A non-empty service list for the same playlist wins: the activity adopts
                    // that object and points the adapter at it, so the selection shown is the one
                    // the service plays. A non-empty list that belongs to another playlist is left
                    // alone.
                    if (serviceList != null && serviceList.size() != 0) {
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    } else {
                        // A missing or empty service list is replaced by this activity's list,
                        // starting at index 0 with auto play off.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    
                    // Play the requested track if auto play is pending.
                    
                    boolean canAutoPlay = audioService.isPreparing() || (audioService.isPaused() && !samePlaylist);
                    // Auto play starts only when it cannot cut into running playback: the service
                    // must be preparing, or paused on a different playlist. For example, a service
                    // paused on this same playlist gives samePlaylist true, so canAutoPlay is
                    // false and nothing starts. A track index from the launch intent takes
                    // priority over the plain pending flag, which plays index 0. Both flags are
                    // cleared whether or not playback started, so each request is tried once.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (canAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }

            // Update shuffle and repeat indicator.

            updateShuffleIndicator(getShuffleMode());
            // getShuffleMode and getRepeatMode read the saved preferences first, so the indicators
            // show the stored modes rather than the service's.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Only the bound flag is cleared and audioService keeps its last reference. Because
            // serviceBound is now false, playTrack binds again the next time it runs.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service binding requested in onStart, loads the cache data files and
     * starts the first cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder binder) {
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            // Load the cache files.
            
            audioCacheService.switchFile("audio_cache.dat");
            // The sync task is started only after both file calls return, so it reads cache
            // entries as they stand after them.
            audioCacheService.mergeFile("Audio622079_cache.dat");

            // The task reads owner's fields from a background thread, so owner must be assigned
            // before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio622079.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // pendingHandle is dropped together with the binding flag, while audioCacheService
            // keeps its reference.
            cacheBound = false;
            pendingHandle = null;
        }
    };

    /**
     * Static entry that forwards to the private showTrackInfo. It gives code holding an
     * Audio622079 a way to hand in fetched stream metadata for an item.
     */
    static void showStreamMetadata(Audio622079 audio, AudioItem item, TrackMetadata info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * Builds share text from an item's fields. When there is a title, any non-empty artist, album
     * and year are joined by commas in parentheses, and the URL follows after a space: title
     * "Song", artist "A", no album, year "1999" and URL "u" give "Song (A, 1999) u". Without a
     * title only the URL is used. The result always goes through the listening_to string resource,
     * even when the description is empty because the item is null or has neither title nor URL.
     */
    private String describeItem(AudioItem item) {
        StringBuilder description = new StringBuilder();
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                description.append(title);
                // The parentheses appear only when at least one of the three fields is non-empty,
                // and the nested branches put a comma before a field only when another field
                // precedes it.
                if (hasArtist || hasAlbum || hasYear) {
                    description.append(" (");
                    if (hasArtist) {
                        description.append(artist);
                        if (hasAlbum) {
                            description.append(", ");
                            description.append(album);
                        }
                        if (hasYear) {
                            description.append(", ");
                            description.append(year);
                        }
                    } else if (hasAlbum) {
                        description.append(album);
                        if (hasYear) {
                            description.append(", ");
                            description.append(year);
                        }
                    } else if (hasYear) {
                        description.append(year);
                    }
                    description.append(")");
                }
                if (item.hasUrl()) {
                    // The title is non-empty on this path, so the separating space is always added
                    // before the URL.
                    if (description.length() > 0) {
                        description.append(" ");
                    }
                    description.append(item.url);
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description.append(item.url);
                }
            }
        }
        return getString(com.mivorio.dev731714.app805204.R.string.listening_to, description.toString());
    }

    /**
     * requestCode picks the sound kind (1 ringtone, 2 notification, 3 alarm), matching the context
     * menu groups. trackType carries the playlist index of the chosen track. Both are stored first
     * so the permission result callbacks can retry the same request, and they are reset to -1 once
     * the request is done or refused.
     */
    private void setSoundWithPermission(int requestCode, int trackType) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;

        // Setting a sound needs write access to external storage. Without it the user is shown a
        // rationale dialog first or asked directly, and the answer arrives in
        // onRequestPermissionsResult under the same request code.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Explain why the permission is needed before requesting it.

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(com.mivorio.dev731714.app805204.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog sends both buttons to this listener, so which tells
                        // them apart. Only the positive button goes on to the system permission
                        // request; every other outcome abandons the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, so
                                // onRequestPermissionsResult sees the same code, 1, 2 or 3, that
                                // this method received.
                                ActivityCompat.requestPermissions(com.mivorio.dev731714.app805204.Audio622079.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A back press or a touch outside the dialog abandons the request in the
                        // same way as the negative button.
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {

            // We already have WRITE_EXTERNAL_STORAGE.

            switch (requestCode) {
                // The permission is already held, so the request code is mapped to the matching
                // RingtoneManager type and the sound is set at once. A code outside 1–3 sets
                // nothing, but the pending values are still cleared below.
                case 1:
                    setSound(trackType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(trackType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(trackType, RingtoneManager.TYPE_ALARM);
                    break;

            }

            pendingRequestCode = -1;
            pendingTrackType = -1;

        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer comes back to
     * PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * second one leads to expandPlaylist.
     */
    private void refreshPlaylist(long ageLimitMS) {
        Intent intent = new Intent(
                "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager.action.LOAD",
                null,
                this,
                Audio622079_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622079_playlist.json");
        // Callers pass 86400000 ms, which is 24 hours, or 0 while track info is showing or being
        // fetched.
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimitMS);
        startService(intent);
    }

    /**
     * Turns fetched stream metadata into the track info dialog. The fetch bookkeeping is cleared
     * at once, so from here on a save of instance state no longer records a fetch in progress. The
     * dialog work is posted to the handler, which was created with the activity on the main
     * thread, so this method can be called from a background callback.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        infoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so a later showDialog
                    // for it builds a fresh dialog through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    
                    String shoutcast;
                    // Only a non-null result that is not the very instance returned by empty()
                    // counts as data; the check compares references.
                    if (info != null && info != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A non-empty song title goes under the item title after a blank line. For
                        // example, item "Station" and song "Tune" give "Station", an empty line,
                        // then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // A status of 0 reads as offline and any other value as online. Each
                        // listener count and the bitrate follow on their own lines.
                        sb.append(getString(info.status != 0 ? com.mivorio.dev731714.app805204.R.string.metadata_status_online : com.mivorio.dev731714.app805204.R.string.metadata_status_offline));
                        sb.append(newLine);
                        sb.append(getString(com.mivorio.dev731714.app805204.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(newLine);
                        sb.append(getString(com.mivorio.dev731714.app805204.R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(newLine);
                        sb.append(getString(com.mivorio.dev731714.app805204.R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(newLine);
                        sb.append(getString(com.mivorio.dev731714.app805204.R.string.metadata_bitrate, info.bitrate));
                        shoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll position starts at the top for new info. showingTrackInfo must be
                    // set before showDialog, because onPrepareDialog fills the dialog only while
                    // it is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Tints the shuffle button. Sequential mode sets the shuffle icon and the inactive color;
     * shuffle mode keeps the current drawable and switches to the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton button = (ImageButton) findViewById(com.mivorio.dev731714.app805204.R.id.indicator_shuffle);
        if (button != null) {
            int colorActive = inactiveColor;
            switch (playlistMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev731714.app805204.R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    colorActive = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(com.mivorio.dev731714.app805204.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
     * the button, saves the mode and may show a toast. The local list is shuffled whenever shuffle
     * is chosen. The service list is shuffled only when there is no local list or when
     * hasSameOrder reports a different order, so a service list already in the local order is not
     * reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String announcement) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The enum name is stored and loadShuffleMode turns it back with valueOf; commit
                // writes it synchronously before the toast is shown.
                editor.putString(PREFERENCE_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
        // Menu items pass null, so only presses of the shuffle button announce the change.
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * Sets the repeat button's icon and tint. Off uses the plain repeat icon in the inactive
     * color; one track uses the repeat-one icon and all tracks the plain icon, both in the active
     * color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(com.mivorio.dev731714.app805204.R.id.indicator_repeat);
        if (repeatButton != null) {
            int colorActive = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev731714.app805204.R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev731714.app805204.R.drawable.ic_repeat_one_black_24dp));
                    colorActive = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev731714.app805204.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorActive = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.mivorio.dev731714.app805204.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the new mode first and the local playlist second, so both follow the
     * same setting. The mode is saved as its enum name for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode playlistMode, String announcement) {
        if (audioService != null) {
            audioService.setRepeatMode(playlistMode);
        }
        if (playlist != null) {
            playlist.repeatMode = playlistMode;
        }
        updateRepeatIndicator(playlistMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, playlistMode.name());
                editor.commit();
            }
        }
        if (announcement != null && announcement.length() > 0) {
            showToast(announcement);
        }
    }

    /**
     * Both buttons share okListener, which must branch on the button id it receives.
     * cancelListener handles a back press or a touch outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * show means playback is running, so the pause button replaces the play button. It is forced
     * to false unless the service plays this playlist, which makes playback of another playlist
     * show play here. Both buttons are looked up lazily and cached.
     */
    private void updatePlayButtons(boolean show) {
        show = show && isServicePlaylistCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev731714.app805204.R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev731714.app805204.R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * path the service maps that name to.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * A non-null URL counts as new unless it equals lastBadHtml; while lastBadHtml is null, every
     * non-null URL is new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * One Toast is created on first use and then reused with new text, rather than creating a
     * Toast for each message.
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
     * Asks the user to grant write-settings access through the system settings screen. The request
     * is stored first. The screen's result reaches onActivityResult under
     * REQUEST_SETTINGS_PERMISSION, which retries through setSoundWithPermission if access was
     * granted.
     */
    private void requestSettingsPermission(int requestCode, int trackType) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;
        showConfirmDialog(getString(com.mivorio.dev731714.app805204.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Ask the user to allow writing system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The Uri names this app's package, so the settings screen opens on this
                        // app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                        startActivityForResult(intent, REQUEST_SETTINGS_PERMISSION);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        });
    }

    /**
     * Display the total track time.
     *
     * @param totalTime Total time of current track.
     */
    private void setTotalTime(String totalTime) {
        // The view is found once and cached; until the layout has it, the call does nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivorio.dev731714.app805204.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Derives the active and inactive control colors and applies them. A swatch of -1 means none
     * was supplied, so the toolbar theme's primary color is used; if the theme attribute does not
     * resolve, activeColor keeps its previous value. The inactive color is the theme's secondary
     * color for that active color, or equal to it when there is no theme. Playback buttons and
     * texts take the active color, and the shuffle and repeat buttons take the inactive one.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }
        // inactiveColor starts as activeColor, so it still has a value when no toolbar theme
        // resolves below.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(com.mivorio.dev731714.app805204.R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(com.mivorio.dev731714.app805204.R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(com.mivorio.dev731714.app805204.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(com.mivorio.dev731714.app805204.R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(com.mivorio.dev731714.app805204.R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(com.mivorio.dev731714.app805204.R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(com.mivorio.dev731714.app805204.R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(com.mivorio.dev731714.app805204.R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(com.mivorio.dev731714.app805204.R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Sets the track at stationIndex as the given kind of system sound; this parameter shadows the
     * field of the same name and carries the caller's playlist index. The checks run in order:
     * external storage mounted, a playlist present, a valid index with an item, not a live stream,
     * and for ringtones a device with telephony. Each failed check shows a long toast and returns.
     * The work itself runs in SetRingtoneService, which receives the item, the playlist folder and
     * the RingtoneManager type.
     */
    private void setSound(int stationIndex, int type) {
        if (isExternalStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(stationIndex)) {
                    item = playlist.getItem(stationIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getSoundTypeName throws for any type other than alarm, ringtone or
                        // notification; every caller in this class passes one of those three.
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this, getString(com.mivorio.dev731714.app805204.R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Start the service that sets the sound.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                } else {
                    Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(com.mivorio.dev731714.app805204.R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev731714.app805204.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Starts playback of a playlist index. The index is selected locally first, then the item is
     * fetched from the adapter. Nothing is sent if the adapter has no item there or audioService
     * is null. The service gets this playlist and then a play intent with the index through
     * startService, so playback is a started-service request and not tied only to the binding.
     */
    private void playTrack(int trackIndex) {

        // Select the track in the playlist.

        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Find the track we're going to play.

        AudioItem currentItem = null;
        // recyclerView is set in onCreate and is non-null here; only the adapter may be missing
        // before the playlist arrives.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if (currentItem != null && audioService != null) {
            
            // Update the playlist of the service.
            
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Force the title view to be looked up again.

            titleView = null;
            
            // audioService can be non-null while unbound, because onServiceDisconnected keeps the
            // reference. In that case the play intent doubles as the binding intent, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * statusText is kept even when the view is missing. It is saved with the instance state and
     * compared with the no-track text by refreshControls and the audio receiver.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.mivorio.dev731714.app805204.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Get a friendly sound type name.
     *
     * @param defaultType Default sound type.
     * @return Sound type name.
     */
    private String getSoundTypeName(int defaultType) {
        final int nameResource;
        switch (defaultType) {
            case RingtoneManager.TYPE_ALARM:
                nameResource = com.mivorio.dev731714.app805204.R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResource = com.mivorio.dev731714.app805204.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResource = com.mivorio.dev731714.app805204.R.string.notification_sound;
                break;
            default:
                // Only the three RingtoneManager types used in this class are accepted; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + defaultType);
        }
        return getString(nameResource);
    }

    /**
     * Expand the playlist from the bundled resources.
     */
    private void expandPlaylist() {

        // Create an intent for the playlist manager.

        Intent intent = new Intent(
                "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                com.mivorio.dev731714.app805204.Audio622079_PlaylistManager.class);

        // The expander carries the playlist name, automatic expand mode, the saved shuffle and
        // repeat modes, and this class name as the id. The built playlist is set on the manager
        // before the intent is sent, while the track data travels in the intent as resource array
        // ids.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio622079/playlist_89";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        com.mivorio.dev731714.app805204.Audio622079_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622079_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622079_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622079_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622079_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622079_playlist.json");
        // The manager is asked to save after expanding. The EXPANDED handler in
        // PlaylistManagerReceiver does not call savePlaylist, unlike the LOADED handler.
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner is hidden again when the EXPANDED broadcast arrives, or an ERROR broadcast
        // with status ERROR_EXPANDING.
        showRefreshSpinner();
    }
    
    /**
     * Shows the current playlist. The adapter is created on the first call, with this activity as
     * item-click and context-menu listener; later calls only give it the new playlist. The saved
     * scroll position is restored, a fresh cache sync runs if the cache service is bound, and any
     * pending auto play is tried under the same rule as in onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev731714.app805204.R.layout.audio_list_row_audio622079);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // A playlist that arrives after the cache service connected is synced here.
        if (audioCacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio622079.this;
            cacheTask.execute();
        }
        // Without a bound service the auto play flags stay set, so onServiceConnected can act on
        // them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as at connection: play only when the service is preparing or paused on
                // another playlist. autoPlayTrack is reset either way, and autoPlayPending is
                // reset after either branch; the early return leaves everything as it was when
                // nothing was pending.
                if (audioService.isPreparing() || ((audioService.isPaused()) && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || ((audioService.isPaused()) && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file that holds the shuffle and repeat modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode falls back to OFF when nothing is stored, so the playlist and service
     * fallbacks here are reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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

    /**
     * Same order as getRepeatMode: stored preference, then playlist, then service, then
     * sequential. The stored value itself defaults to sequential.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode playlistMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeString = preferences.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a string that is not a RepeatMode name;
            // setRepeatMode stores name(), so values it writes always parse.
            playlistMode = Playlist.RepeatMode.valueOf(modeString);
        }
        return playlistMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String modeString = preferences.getString(PREFERENCE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // Parsed the same way; a stored string that is not a ShuffleMode name throws.
            playlistMode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return playlistMode;
    }
    
    /**
     * Scrolls to the saved first visible row, or to row 0 when nothing was saved. If the layout
     * manager has not been created yet, the list stays where it is.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(PREFERENCE_PLAYLIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Returns -1 when no row is completely visible, for example with an empty list or a
            // row taller than the screen, and that case is saved as 0.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_PLAYLIST_POSITION, firstVisible);
                    
                    // Player state and current index are written in the same commit as the scroll
                    // position.
                    if (playlist != null) {
                        editor.putString(PREFERENCE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Rewinds the bar and the time label to zero, looking the seek bar up again if onStop cleared
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev731714.app805204.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Gate used by the controls and receivers. It is true only when both the service and a
     * playlist exist and the service's playlist is the same playlist as this activity's.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Build.VERSION_CODES.M, writing system settings needs no runtime grant, so the
        // result there is always true.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? true : Settings.System.canWrite(this);
    }

    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE means no telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshSpinner() {
        // If no refresh action is hooked then we cannot show the progress indicator.
        // Just flag the need to show it when the action is attached.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            // Clearing the flag keeps onCreateOptionsMenu from starting the spinner a second time.
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Collapses the refresh action if it is attached, and always drops a pending start, so a menu
     * built later does not show the spinner.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Syncs the seek bar, times, title and play buttons with the service. The seek bar is looked
     * up on every call because onStop clears it. When the service plays this playlist and has a
     * track, the bar's maximum is the duration, a position of -1 shows as 0 and "0:00", and the
     * per-second updater starts if playing. Otherwise the controls fall back to a disabled bar,
     * zero times and the no-track title.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(com.mivorio.dev731714.app805204.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    
                    // The title is taken from the service only when no title view is cached, no
                    // text was set, or the text is the no-track string, so a title already set by
                    // a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(com.mivorio.dev731714.app805204.R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    
                    int seekPosition = audioService.getPosition();
                    String positionStr;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        positionStr = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionStr = "0:00";
                    }
                    setCurrentTime(positionStr);
                    
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    
                    // The updater is posted one second out and keeps reposting itself while the
                    // service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed again on each refresh. Only user drags seek the
                // service, and only while it plays this playlist; the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlaylistCurrent()) {
                                audioService.seekTo(progress);
                            }
                            String positionStr = TimeFormatter.format(progress);
                            setCurrentTime(positionStr);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // ignored
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // ignored
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                // The no-track branch also redraws the list, so the rows drop any playing state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.mivorio.dev731714.app805204.R.string.no_track));
                stopBlinking();
                // Refresh the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to save it under the playlist file
     * name. The SAVED broadcast that follows needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager.action.SAVE",
            null,
            this,
            Audio622079_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622079_playlist.json");
        Audio622079_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track selected.
     *
     * @param loadedPlaylist Playlist that was just loaded or expanded.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // The loaded list is handed to the service unless the service holds a different playlist.
        // When the service's list differs from this activity's but is the same playlist as the
        // loaded one, its current index is kept if it still points at the service's current item;
        // otherwise that item is searched for in the loaded list, first by item and then by URL.
        // Example: service index 3 no longer matches the playing item, which sits at 5 in the
        // loaded list, so 5 becomes current. The service's player state is then copied to the
        // loaded list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentPlaylistTrack = servicePlaylist.getCurrentIndex();
                    if (currentPlaylistTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentPlaylistTrack), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentPlaylistTrack = loadedPlaylist.indexOf(serviceItem);
                            if (currentPlaylistTrack == -1) {
                                currentPlaylistTrack = loadedPlaylist.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            // With no current item in the service the index stays -1, and the
                            // loaded list's selection changes only if isValidIndex accepts the
                            // index.
                            currentPlaylistTrack = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(currentPlaylistTrack)) {
                        loadedPlaylist.setCurrentIndex(currentPlaylistTrack);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stops the blinker only when the time view exists, and puts the view back to visible because
     * a stop between ticks could leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void setContentView() {
        // The layout whose views (the recycler, the music_controls stub and contentAdLayout)
        // onCreate looks up.
        setContentView(com.mivorio.dev731714.app805204.R.layout.audio_main);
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
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev731714.app805204.R.string.Audio622079_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into contentAdLayout again when the base class signals a delayed
        // load; onCreate has already loaded it once.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.mivorio.dev731714.app805204.R.id.contentAdLayout));
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(com.mivorio.dev731714.app805204.R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(
                this, 
                "material");
    }

    /**
     * Handles only the write-settings screen. If access is now granted and a request is still
     * pending, setSoundWithPermission runs again and may ask for storage access next; without
     * access, the pending request is dropped. Every result still reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackType);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A row tap plays the tapped index; negative positions are ignored.
     */
    @Override
    public void onItemClick(int which) {
        if (which < 0) {
            return;
        }
        
        playTrack(which);
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a track's long-press menu. groupId is the playlist index and becomes each menu item's
     * id, while the menu group encodes the action: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info. onContextItemSelected decodes both. An invalid index leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(
            final ContextMenu menu,
            final int groupId) {
        
        Playlist playlist = this.playlist;
        if (playlist != null) {
            if (playlist.isValidIndex(groupId)) {
                AudioItem audioItem = playlist.getItem(groupId);
                
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // Track info is offered only for a real item; a null item gets a generic
                    // header.
                    menu.add(6, groupId, Menu.NONE, com.mivorio.dev731714.app805204.R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(com.mivorio.dev731714.app805204.R.string.audio_context_menu_title);
                }
    
                // Create Set as Ringtone context item.
                
                if (ringtoneEnabled && isTelephonyAvailable()) {
                    // The ringtone entry also requires telephony, matching the check in setSound.
                    menu.add(1, groupId, Menu.NONE, com.mivorio.dev731714.app805204.R.string.audio_context_menu_ringtone);
                }
                
                // Create Set as Notification context item.
                
                if (notificationEnabled) {
                    menu.add(2, groupId, Menu.NONE, com.mivorio.dev731714.app805204.R.string.audio_context_menu_notification_sound);
                }
                
                // Create Set as Alarm context item.
                
                if (alarmEnabled) {
                    menu.add(3, groupId, Menu.NONE, com.mivorio.dev731714.app805204.R.string.audio_context_menu_alarm_sound);
                }
                
                // Create Share context item.
                
                if (shareEnabled) {
                    menu.add(4, groupId, Menu.NONE, com.mivorio.dev731714.app805204.R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches long-press actions: the item id is the playlist index and the group id is the
     * action. Sound actions need write-settings access first and storage access after it. Share,
     * info, cache download, cancel, play, pause, stop, restart and delete follow by group. Unknown
     * groups and an id of -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int groupId = item.getItemId();
        if (groupId != -1) {
            final int group = item.getGroupId();
            switch (group) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // With settings access already granted, the storage check comes next.
                            // Otherwise the user is sent to the settings screen and the request
                            // resumes from onActivityResult.
                            setSoundWithPermission(1, groupId);
                        } else {
                            requestSettingsPermission(1, groupId);
                        }
                    }
                    return true;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, groupId);
                        } else {
                            requestSettingsPermission(2, groupId);
                        }
                    }
                    return true;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, groupId);
                        } else {
                            requestSettingsPermission(3, groupId);
                        }
                    }
                    return true;
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(groupId);
                        if (selectedItem != null) {
                            // Only the item is stored here. showDialog leads to onPrepareDialog,
                            // which starts the fetch for trackInfoItem.
                            trackInfoItem = selectedItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(groupId);
                            if (selectedItem != null) {
                                String listeningTo = describeItem(selectedItem);
                                if (listeningTo.length() == 0) {
                                    String stationName = ActivityIndex.getTitle(
                                            this,
                                            stationIndex);
                                    listeningTo = getString(com.mivorio.dev731714.app805204.R.string.listening_to, stationName);
                                }
                                // The share text goes out as plain text to whichever app the user
                                // picks for ACTION_SEND.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    return true;
                // Downloads a non-live, downloadable track and has it played when caching ends.
                // The play intent carries the index, player type 0, the playlist id, the manager's
                // action prefix, the title, and a nested PendingIntent that loads the playlist
                // file.
                case 11: {
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(groupId);
                        if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                            // Request codes come from IdGenerator.next() because PendingIntents
                            // whose intents differ only in extras and share a request code are
                            // treated as the same one; distinct codes keep each download's play
                            // request separate.
                            final int notificationId = IdGenerator.next();
                            
                            // Create an intent to execute when the file has finished caching.
                            
                            Playlist playIntentPlaylist = playlist;
                            String playIntentTitle = audio.title;
                            Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, com.mivorio.dev731714.app805204.AudioService.class);
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", groupId);
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                            if (playIntentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", playIntentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio622079_PlaylistManager.getActionPrefix());
                            if (playIntentTitle != null && !playIntentTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", playIntentTitle);
                            }
                            Intent loadIntent = Audio622079_PlaylistManager.buildLoadIntent(
                                    this, "Audio622079_playlist.json");
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0));
                            
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    notificationId,
                                    playIntent,
                                    0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    // With the cache service bound, the download goes through it
                                    // directly. Otherwise the same request is sent as a DOWNLOAD
                                    // intent, with autoplay and the PendingIntent as extras.
                                    audioCacheService.downloadAudio(audio.url, false, true, pendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audio.url);
                                    serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, com.mivorio.dev731714.app805204.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }
                // Download only, with autoplay false; the item must meet the same conditions as in
                // the download-and-play group.
                case 12: {
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(groupId);
                        if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audio.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audio.url);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                case 13: {
                    // Cancelling needs a bound cache service; without one this action does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audio = playlist.getItem(groupId);
                        if (audio != null) {
                            audioCacheService.cancelDownload(audio.url);
                        }
                    }
                    return true;
                }
                // Groups 14 and 15 both play the index.
                case 14:
                case 15:
                    playTrack(groupId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only when the index is the current track of the
                        // playlist the service plays; otherwise the menu item is consumed with no
                        // effect.
                        boolean playSameTrack = playlistSame && playlist.isCurrentIndex(groupId);
                        if (playSameTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playSameTrack = playlistSame && playlist.isCurrentIndex(groupId);
                        if (playSameTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                }
                // Restart: the playing track seeks to 0, and, given a bound cache service, the
                // track's stored cache progress is reset to 0 whether or not it is playing. The
                // list is redrawn only if something changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean listChanged = false;
                        boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playSameTrack = playlistSame && playlist.isCurrentIndex(groupId);
                        if (playSameTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
    
                            // Change the position and reset the cache.
                            
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUrl(groupId), 0);
                            }
                            listChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(groupId), 0);
                            listChanged = true;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(groupId);
                        if (audio != null) {
                            if (audioCacheService != null) {
                                // Deleting also works without a bound cache service, by sending a
                                // DELETE intent instead.
                                audioCacheService.deleteCached(audio.url);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev731714.app805204.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audio.url);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores saved state, decides on auto play, starts or
     * builds the playlist and applies theme colors. The controls and the recycler view must exist
     * before refreshList runs in the non-expandable branch.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.mivorio.dev731714.app805204.R.string.Audio622079_activity_title);

        // Inflate the music controls and hook up the buttons.

        ViewStub music_controls_stub = (ViewStub) findViewById(com.mivorio.dev731714.app805204.R.id.music_controls);
        if (music_controls_stub != null) {
            music_controls_stub.setLayoutResource(com.mivorio.dev731714.app805204.R.layout.music_controls);
            // NO_ID keeps the id given in the inflated layout.
            music_controls_stub.setInflatedId(View.NO_ID);
            // The buttons inside the inflated layout are found by id right after this, so
            // inflation has to come first.
            View music_controls = music_controls_stub.inflate();
            if (music_controls == null) {
                music_controls_stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields for updatePlayButtons; the other buttons only need
        // their click listener.
        if (playButton == null) playButton = (ImageButton) findViewById(com.mivorio.dev731714.app805204.R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.mivorio.dev731714.app805204.R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(com.mivorio.dev731714.app805204.R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(com.mivorio.dev731714.app805204.R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(com.mivorio.dev731714.app805204.R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(com.mivorio.dev731714.app805204.R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // Setup the RecyclerView and LayoutManager.

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that the list's size does not depend on adapter contents, so RecyclerView can
        // skip relayout when items change.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending;
        boolean fromNotification = false;
        
        if (savedInstanceState != null) {
            // Either a showing dialog or a fetch in progress (a saved trackInfoItem) counts as
            // pending, which switches the playlist load below to no age limit.
            trackInfoPending = savedInstanceState.getBoolean(PREFERENCE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(PREFERENCE_LAST_BAD7_HTML);
            // Restoring trackInfoItem lets onPrepareDialog restart the fetch when the recreated
            // progress dialog is prepared.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(PREFERENCE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(PREFERENCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PREFERENCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PREFERENCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PREFERENCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PREFERENCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PREFERENCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PREFERENCE_TRACK_INFO_SCROLLY, 0);
            // The saved title is shown at once, before any service connects.
            statusText = savedInstanceState.getString(PREFERENCE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(PREFERENCE_PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(PREFERENCE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(PREFERENCE_PLAYLIST_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                // The auto play track is read only on a fresh start, so recreation after rotation
                // does not replay it.
                autoPlayTrack = intent.getIntExtra(PREFERENCE_AUTOPLAY_TRACK, -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Plain auto play is wanted only for a fresh launch that did not come from a notification:
        // a null state and fromNotification false give true.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // With no load in progress, an expandable playlist is requested from the manager and any
        // other playlist is built at once from the resource arrays. If a load is already running,
        // only the flags and the spinner are set, and the running load's broadcast delivers the
        // playlist.
        if (!Audio622079_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio622079_track_types,
                    R.array.Audio622079_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;

                // While track info is shown or pending, load without an age limit.

                refreshPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio622079/playlist_89";
                // The playlist is built synchronously from the four resource arrays, so
                // refreshList can show it right away.
                expander = expander.fromResources(this, R.array.Audio622079_track_files, R.array.Audio622079_track_titles, R.array.Audio622079_track_descriptions, R.array.Audio622079_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else { 
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio622079_track_types,
                        R.array.Audio622079_track_files);
                // The refresh action is needed only for an expandable playlist; a recreated
                // instance keeps its saved flags.
                refreshNeeded = playlistExpandable;
            }
            if (Audio622079_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        
        // Allow adjustment of the desired volume.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach to ad.

        AdManager.loadContentAd(this, (LinearLayout)findViewById(com.mivorio.dev731714.app805204.R.id.contentAdLayout));
        
        // Record the current display rotation.
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Hook up the activity theme.

        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. The progress dialog stays up while a task fetches track
     * info; cancelling it cancels the task and removes the dialog, but only while a task is set.
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(com.mivorio.dev731714.app805204.R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.mivorio.dev731714.app805204.R.layout.audio_track_info, null);
                
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev731714.app805204.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog with OK or back clears showingTrackInfo,
                                // so the dialog is not restored after recreation.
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
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }
    
    /**
     * Inflates the options menu. Share is pinned to the action bar with its icon when it should be
     * visible, and removed otherwise. The refresh item is kept only when the playlist needs
     * refreshing, and a spinner that was requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.mivorio.dev731714.app805204.R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev731714.app805204.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev731714.app805204.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            // Find refresh so it can be controlled later.
            // The refresh item is kept so the spinner can be started and stopped while loading.
            refreshItem = menu.findItem(com.mivorio.dev731714.app805204.R.id.refresh);
            // Display the progress indicator if pending.
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            // Remove the refresh item if not needed.
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished track info fetch and drops the references to the item and the
        // service.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each case sets handled; items left unhandled, including both shuffle modes, are also passed
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case com.mivorio.dev731714.app805204.R.id.goto_current_track:
                // goto_current_track only shows a toast saying there is no current track.
                Toast.makeText(
                        this,
                        com.mivorio.dev731714.app805204.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.mivorio.dev731714.app805204.R.id.refresh:
                // The scroll position is saved before expansion replaces the list, and refreshList
                // restores it once the EXPANDED broadcast arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case com.mivorio.dev731714.app805204.R.id.repeat_mode_all:
                // The repeat items need a playlist; without one they fall through to the base
                // class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.mivorio.dev731714.app805204.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.mivorio.dev731714.app805204.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case com.mivorio.dev731714.app805204.R.id.share: {
                // Share text is chosen in this order: the service's now-playing text plus the
                // current item's URL, then the selected playlist item via describeItem, then the
                // station title looked up with stationIndex.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        // The no-track placeholder is never shared as a title, though the URL
                        // still may be.
                        if (!title.equals(getString(com.mivorio.dev731714.app805204.R.string.no_track))) {
                            listeningTo = getString(com.mivorio.dev731714.app805204.R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningTo = describeItem(playlist.getCurrentItem());
                } 
                if (listeningTo.length() == 0) {
                    String stationName = ActivityIndex.getTitle(
                            this,
                            stationIndex);
                    listeningTo = getString(com.mivorio.dev731714.app805204.R.string.listening_to, stationName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case com.mivorio.dev731714.app805204.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.mivorio.dev731714.app805204.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.mivorio.dev731714.app805204.R.id.stop:
                if (audioService != null) {
                    // Stop needs only a service reference; this playlist does not have to be
                    // current.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and player state are saved on every pause.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Either fills the info dialog from the trackInfo fields or starts a fetch for the progress
     * dialog. Each info section (heading, divider and text) is shown only for a non-empty value.
     * For the progress dialog, live streams use MetadataFetchTask unless their URL equals
     * lastBadHtml, assets use AssetInfoTask on the asset's file descriptor, and other items use
     * StreamInfoTask on the URL.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title text instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.artist_text);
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
                    View albumHeading = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.album_text);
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
                    View yearHeading = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.year_text);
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
                    View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.shoutcast_text);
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
                    View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.description_text);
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
                        } else {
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
                        return;
                    }
                    // The scroll restore is reached only on the path where a description is shown.
                    // It is posted, so it runs after the dialog's pending layout, when the scroll
                    // view can reach trackInfoScrollY.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // The item comes from the context menu or, after recreation, from saved instance
                // state, so a rotation during a fetch starts a new fetch for the same item.
                AudioItem fetchItem = trackInfoItem;
                if (fetchItem != null) {
                    if (fetchItem.type.isLiveStream()) {
                        // Fetch the stream metadata unless this URL already gave no usable result.
                        if (isNewHtml(fetchItem.url)) {
                            trackInfoItem = fetchItem;
                            Audio622079Closure16 responseHandler = new Audio622079Closure16(this, fetchItem);
                            MetadataFetchTask task = new MetadataFetchTask(responseHandler);
                            infoTask = task;
                            task.execute(fetchItem.url);
                        } else {
                            // Shows the dialog without stream metadata: only the item title and
                            // description.
                            showTrackInfo(fetchItem, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = fetchItem;
                        Audio622079Closure17 responseHandler = new Audio622079Closure17(this, fetchItem);
                        if (fetchItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(responseHandler);
                            infoTask = task;
                            try {
                                String fileName = fetchItem.url;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set, so folder "music" and URL "a.mp3" open "music/a.mp3".
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                task.execute(getAssets().openFd(fileName));
                            } catch (IOException ioe) {
                                // An asset that cannot be opened clears the fetch state and posts
                                // a handler callback for this item instead of running a task.
                                ioe.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio622079Closure18(this, fetchItem));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(responseHandler);
                            infoTask = task;
                            task.execute(fetchItem.url);
                        }
                    }
                } else {
                    // With no item to fetch, a callback is posted instead of starting a task.
                    if (handler != null) {
                        handler.post(new Audio622079Closure19(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the saved shuffle and repeat
     * modes; any repeat mode other than all tracks or one track checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
            
        // Ensure the menu matches the current mode.
        
        MenuItem shuffleMenuItem = menu.findItem(com.mivorio.dev731714.app805204.R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int subMenuId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? com.mivorio.dev731714.app805204.R.id.shuffle_mode_off : com.mivorio.dev731714.app805204.R.id.shuffle_mode_on;
                MenuItem subMenuItem = shuffleSubMenu.findItem(subMenuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(com.mivorio.dev731714.app805204.R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subMenuId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        subMenuId = com.mivorio.dev731714.app805204.R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        subMenuId = com.mivorio.dev731714.app805204.R.id.repeat_mode_single;
                        break;
                    default:
                        subMenuId = com.mivorio.dev731714.app805204.R.id.repeat_mode_off;
                        break;
                }
                MenuItem subMenuItem = repeatSubMenu.findItem(subMenuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For codes 1–3, retries the sound request when the first result is a grant. An empty result,
     * as when the request is interrupted, counts as refused. Other codes go to the base class, and
     * the pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // If the user just approved a permission request then retry the operation.

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return from the stopped state, an expandable playlist is fetched again: expanded
        // again if the manager's last status was EXPANDED, reloaded with a 24-hour age limit if
        // SAVED, and left alone otherwise.
        if (playlistExpandable) {

            // Resume ads.

            AdManager.refresh();
            
            // Read the playlist manager status.

            PlaylistStatus status = Audio622079_PlaylistManager.readStatus(this);

            // Expand again if the playlist was expanded; reload if it was saved.
            
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; the next onPause sets it back to false.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * trackInfoItem is saved only while a fetch is running, which is what onCreate uses to restart
     * the fetch. The info dialog's scroll offset is read from its live view; the other track info
     * fields and flags are saved unconditionally.
     */
    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
        super.onSaveInstanceState(saveInstanceState);
        if (trackInfoItem != null) {
            saveInstanceState.putParcelable(PREFERENCE_GETTING_TRACK_INFO, trackInfoItem);
        }
        saveInstanceState.putString(PREFERENCE_LAST_BAD7_HTML, lastBadHtml);
        saveInstanceState.putBoolean(PREFERENCE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev731714.app805204.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveInstanceState.putInt(PREFERENCE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        saveInstanceState.putString(PREFERENCE_TRACK_INFO_TITLE, trackInfoTitle);
        saveInstanceState.putString(PREFERENCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        saveInstanceState.putString(PREFERENCE_TRACK_INFO_ARTIST, trackInfoArtist);
        saveInstanceState.putString(PREFERENCE_TRACK_INFO_YEAR, trackInfoYear);
        saveInstanceState.putString(PREFERENCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        saveInstanceState.putString(PREFERENCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        saveInstanceState.putBoolean(PREFERENCE_PROGRESS_PENDING, progressPending);
        saveInstanceState.putBoolean(PREFERENCE_REFRESH_NEEDED, refreshNeeded);
        saveInstanceState.putBoolean(PREFERENCE_PLAYLIST_EXPANDABLE, playlistExpandable);
        saveInstanceState.putString(PREFERENCE_STATUS_TEXT, statusText);
    }

    /**
     * Binds both services, registers the four receivers and then refreshes the controls.
     * bindRequested keeps a second bind from starting while one is pending. Each receiver is
     * registered only when its field is null, and onStop unregisters and nulls them, so
     * registrations stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Make sure the player type is correct.
        
        playerType = PodcastPreferences.getPlayerType(this);
        
        // Bind to the audio service unless already bound or binding.
        
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            
            Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            // The START intent with player type 0 is used only for binding; BIND_AUTO_CREATE
            // creates the service if it is not running.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers.

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
            filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(BROADCAST_POSITION_CHANGED);
            filter.addAction(BROADCAST_TRACK_CHANGED);
            filter.addAction(BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(RINGTONE_SET);
            filter.addAction(RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(BROADCAST_PLAYLIST_SAVED);
            filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(BROADCAST_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects this shows the no-track state, and onServiceConnected
        // refreshes again.
        refreshControls();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the cache sync, unbinds both services, unregisters every receiver, stops blinking and drops
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if we need to.

        if (playlistExpandable && !Audio622079_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Abort our cache task.

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind if we've been bound.

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // bindRequested is cleared together with serviceBound, so the next onStart binds
            // again.
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the broadcast receivers.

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

        // Null out anything that might cause a leak.

        titleView = null;
        // refreshControls finds the seek bar again, and setTrackTitle finds the title view again.
        seekBar = null;

        // Also drops a pending spinner start.
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int accentSwatch) {
        // -1 means there is no toolbar swatch; the controls' background then keeps its color,
        // while the accent swatch is still applied.
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout musicControls = (LinearLayout) findViewById(com.mivorio.dev731714.app805204.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        
        applyToolbarColors(accentSwatch);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.mivorio.dev731714.app805204.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play uses the locally selected index, or 0 without a playlist, after handing
                    // the playlist to the service.
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.mivorio.dev731714.app805204.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.mivorio.dev731714.app805204.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.mivorio.dev731714.app805204.R.id.prev) {
                // Previous and next go to the service when it plays this playlist. Otherwise only
                // the local selection moves and the list redraws, with no playback.
                if (isServicePlaylistCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            com.mivorio.dev731714.app805204.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev731714.app805204.R.id.next) {
                if (isServicePlaylistCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            com.mivorio.dev731714.app805204.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == com.mivorio.dev731714.app805204.R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on the saved mode, announcing the
                // new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev731714.app805204.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev731714.app805204.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.mivorio.dev731714.app805204.R.id.indicator_repeat) {
                // Cycles off, then one track, then all tracks, then back to off, with a toast for
                // each step.
                Playlist.RepeatMode playlistMode = getRepeatMode();
                switch (playlistMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev731714.app805204.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev731714.app805204.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev731714.app805204.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Ids for the managed dialogs built in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Keys for three stores: the activity's own preferences (list position, current track, player
     * state), the named file from getPrefs (shuffle and repeat modes) and the saved instance state
     * bundle. AutoPlayTrack is instead an extra read from the launch intent.
     */
    private static final String PREFERENCE_PLAYLIST_POSITION = "listIndex";
    private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";
    private static final String PREFERENCE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFERENCE_PLAYER_STATE = "playerState";
    private static final String PREFERENCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PREFERENCE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String PREFERENCE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PREFERENCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PREFERENCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PREFERENCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PREFERENCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PREFERENCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PREFERENCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PREFERENCE_STATUS_TEXT = "StatusText";
    private static final String PREFERENCE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String PREFERENCE_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String PREFERENCE_REFRESH_NEEDED = "NeedRefreshAction";
    private static final String PREFERENCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PREFERENCE_AUTOPLAY_TRACK = "AutoPlayTrack";
    /**
     * Request code for the write-settings screen, distinct from the permission request codes 1–3
     * used for sound requests.
     */
    private static final int REQUEST_SETTINGS_PERMISSION = 50;

    /**
     * Actions broadcast by the audio service and handled by AudioServiceReceiver.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app805204.broadcast.ERROR";

    /**
     * Result actions of SetRingtoneService, registered for SetRingtoneReceiver.
     */
    private static final String RINGTONE_SET = "com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "com.mivorio.dev731714.app805204.SetRingtoneService.ERROR";

    /**
     * Actions from the playlist manager, handled by PlaylistManagerReceiver.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev731714.app805204.Audio622079.PlaylistManager.broadcast.ERROR";

    /**
     * Left empty, so nothing runs here when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Polls the service once a second while it plays. A position of -1 goes to the seek bar
     * unchanged, which clamps it to 0, while the label shows "0:00". The chain ends once playback
     * stops, and refreshControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // Continue updating every second.

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Applies audio service broadcasts to the controls, but only while the service plays this
     * playlist, so playback of another playlist cannot change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            
            // If the service received intent is not for this playlist then bail.
            
            if (!isServicePlaylistCurrent()) { return; }
            
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                
                // valueOf throws if the state extra is null or not a PlayerState name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                
                switch (playerState) {
                    // Preparing shows the upcoming title and the pause button and zeroes the
                    // position. Stopped zeroes the position, shows play and clears a real title.
                    // Playing refreshes all controls and restarts the updater. Paused shows play
                    // and starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev731714.app805204.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                
                // Update the adapter so the currently playing icon can be changed.
                
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows, so the playing icon follows the current
                // track.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String currentTimeString = TimeFormatter.format(seekPosition);
                    setCurrentTime(currentTimeString);
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no-track string. A new text while stopped blanks the
                // title instead, unless the title already shows no track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.mivorio.dev731714.app805204.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(com.mivorio.dev731714.app805204.R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered for cache status broadcasts, but its onReceive is empty, so cache state reaches
     * the list through CacheSyncTask.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            
            if (!RINGTONE_SET.equals(action)) {
                RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED replace the playlist with the
     * manager's current one, reapply the saved shuffle and repeat modes, sync the list into the
     * service and rebuild the list view. NOT_LOADED falls back to expanding from resources, and an
     * expanding error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {

                // Checked before the playlist is replaced: true when the service has no list or
                // holds the old local playlist. It is never true without a service, so the
                // setPlaylist call below always has one.
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio622079_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back at once; an expanded one is not saved here,
                    // because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();
                    // Even when syncServicePlaylist returned early, a service that held the old
                    // list, or none, gets the new list here.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();

                    if (audioService != null) {
                        if (isServicePlaylistCurrent()) {
                            AudioService.PlayerState state = audioService.getState();
                            if (state == AudioService.PlayerState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
                
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                
                expandPlaylist();
                
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {

                // If the service is running then make sure to sync the playlist.
                
                boolean isSamePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio622079_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no playlist came back.
                hideRefreshSpinner();

            } else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do.
            } else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * On a background thread, reconciles each playlist item's cache entry with the files on disk
     * and with the service's playback state, and reports whether any entry changed. owner must be
     * set before execute. The loop stops early when cancelled, and onPostExecute redraws the list
     * only for an uncancelled run that changed something.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio622079 owner;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean listChanged = false;

            Playlist local = owner.playlist;
            AudioService audioService = owner.audioService;
            if (local != null && owner.audioCacheService != null) {

                // Both settings are read once per run, so a change to them takes effect on the
                // next sync.
                boolean cacheAllowed = CacheSettings.isCacheEnabled();
                boolean onlineMode = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {

                    // The service is running so sync the playing/stop/pause/stream items.

                    boolean isLocalPlaylist = local.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist the current item is
                    // AudioItem.empty(), so no local item counts as current.
                    AudioItem serviceItem = isLocalPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int listSize = local.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem localItem = local.getItem(i);
                        if (localItem != null) {
                            String key = localItem.url;
                            boolean isCurrent = localItem.matches(serviceItem);

                            if (owner.audioCacheService.containsItem(key)) {
                                // Compare the cached state with the file on disk.
                
                                CacheItem item = owner.audioCacheService.getCacheItem(key);
                                // A cached flag is cleared when caching is disabled or the file is
                                // gone. A DOWNLOADED state without the flag becomes cached if the
                                // file exists, and NONE otherwise. Both cases mark the list as
                                // changed.
                                if (item.cached) {
                                    if (!(cacheAllowed && owner.cachedFileExists(item.fileName))) {
                                        owner.audioCacheService.setItemFlag(key, false);
                                        listChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAllowed && owner.cachedFileExists(item.fileName)) {
                                        owner.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                
                                // Now check the download state.
                
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, queued items start downloading if they
                                // are downloadable and not live. An item still marked playing or
                                // streaming that is not the service's current track is set to
                                // STOPPED.
                                if (onlineMode && state == CacheItem.CacheState.QUEUED) {
                                    if (localItem.isDownloadable() && !localItem.type.isLiveStream()) {
                                        owner.audioCacheService.download(localItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isLocalPlaylist || !isCurrent)) {
                                    owner.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED after
                            // the cache checks, overriding any state set above; a stopped service
                            // leaves it unchanged.
                            if (isLocalPlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    listChanged = true;
                                } else if (audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // The service is not bound so only check the files on disk.

                    int listSize = local.size();
                    // Without a service only the disk checks run. Entries that already agree with
                    // the disk are skipped with continue, so listChanged is set only after an
                    // actual change.
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem localItem = local.getItem(i);
                        if (localItem != null) {
                            String key = localItem.url;
                            if (owner.audioCacheService.containsItem(key)) {
                                CacheItem item = owner.audioCacheService.getCacheItem(key);
                                if (item.cached) {
                                    if (cacheAllowed && owner.cachedFileExists(item.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAllowed && owner.cachedFileExists(item.fileName)) {
                                        owner.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                listChanged = true;
                            }
                        }
                    }
                }

            } else if (local != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return listChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so this cast cannot fail.
            Boolean listChanged = (Boolean)result;
            if (!isCancelled() && listChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
