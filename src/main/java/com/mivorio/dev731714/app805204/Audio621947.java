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

public class Audio621947 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean verboseLogging = true;

    /**
     * Static, so one helper serves every instance of this activity; in this class only
     * isParentReachable consults it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * Passed to ActivityIndex.getTitle to build the fallback share text when no track text is
     * available; no code in this class moves it off -1.
     */
    int appIconIndex = -1;
    /**
     * Each of the four receiver fields is non-null exactly while its receiver is registered:
     * onStart creates and registers any that are null, and onStop unregisters each one and nulls
     * the field, so a second onStart never registers the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Taken in onCreate and used by onStart and onStop to register and unregister the receivers,
     * so it must be set before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Type of sound-setting request waiting on a permission: 1 ringtone, 2 notification, 3 alarm,
     * and -1 when none is pending. It survives the trip to the system settings screen or the
     * permission dialog so the result callbacks can resume the request.
     */
    private int pendingRequestType = -1;
    /**
     * Playlist position belonging to pendingRequestType. Every path that clears one of the pair
     * also resets the other to -1.
     */
    private int pendingItemId = -1;

    /**
     * Flag indicating whether the playlist is expandable.
     */
    private boolean playlistExpandable;

    /**
     * Flag indicating that track info is currently being displayed.
     */
    boolean showingTrackInfo;

    /**
     * Flag indicating that playback should be started as soon as the audio service gets connected.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * The playlist.
     */
    private Playlist playlist;

    /**
     * Reference to the bound player service, taken from the binder in onServiceConnected. It stays
     * null until the first connection and is nulled again in onDestroy, so every use below checks
     * it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True between a cache connection and either its disconnect or the unbind in onStop; onStart
     * binds again only while it is false.
     */
    private boolean cacheBound;
    private PlaylistLoader cacheRequest;

    /**
     * TextView which shows the currently playing track.
     */
    private TextView trackTitleView;

    /**
     * TextView which shows the current track position.
     */
    private TextView currentTimeView;

    /**
     * TextView which shows the duration of the current track.
     */
    private TextView totalTimeView;

    /**
     * The seekbar.
     */
    private SeekBar seekBar;

    /**
     * The play button.
     */
    private ImageButton playButton;

    /**
     * The pause button.
     */
    private ImageButton pauseButton;
    /**
     * Refresh menu item whose action view shows playlist expansion progress. It is null before the
     * options menu exists and whenever the menu removes the refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to start the refresh animation that arrived before refreshItem existed.
     * onCreateOptionsMenu replays it, and the flag is also saved in the instance Bundle.
     */
    private boolean progressPending;
    /**
     * Starting tint for controls. applyThemeColors replaces it with the theme color or the swatch
     * color, and it keeps this value only when the toolbar theme attribute does not resolve.
     */
    private int accentColor = 0xdfffffff;
    private int iconTint = 0xdfffffff;
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when no title view was found. Handlers
     * compare it with the no_track string to decide whether to overwrite or blank the title, and
     * it is saved in and restored from the instance Bundle.
     */
    private String statusText;
    /**
     * The recycler view containing the track list.
     */
    protected RecyclerView recyclerView;
    /**
     * Layout manager for the recycler view.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * A single Toast created on first use and then reused, so a quick series of mode changes
     * replaces the shown message instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none.
     * Whichever of onServiceConnected and refreshList first sees both a playlist and a service
     * consumes it, and then it is reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved while the dialog shows, restored
     * after layout in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the content of the track info dialog. fillTrackInfo sets them,
     * onPrepareDialog shows or hides a section for each one, and all of them travel through the
     * instance Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for the progress dialog; non-null means a fetch is in
     * progress. It is parcelled under "GettingTrackInfo" so that onCreate can tell, after
     * recreation, that track info was active.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching the info for pendingItem. The progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of a live stream whose metadata is not fetched again; isNewHtml compares against it. It
     * is volatile, so a write on one thread is seen by reads on another, and it is saved in the
     * Bundle under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * serviceBound is set by the connection callback. bindRequested marks a bind already issued
     * but not yet connected, so onStart and playTrack do not issue a second bindService; onStop
     * resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Reloaded from PodcastPreferences at every onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * The four menu flags decide which entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting; all are true here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share entry is pinned to the action bar or
     * removed.
     */
    private boolean shareMenuVisible = true;

    /**
     * True when the playlist can be expanded, which is also when the refresh menu item is kept. It
     * is saved in the Bundle so recreation keeps the same menu.
     */
    private boolean refreshNeeded;

    /**
     * Row click from PlaylistAdapter. A negative position means the header row, which plays
     * nothing; any other position goes to playTrack.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            // User selected the track heading
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts playing the selected track.
     */
    private void playTrack(final int trackNumber) {
        // Moves the activity playlist's current index first, so the adapter highlights the new row
        // even when no service is bound yet. The item itself is read through the adapter, and
        // playback starts only when both that item and the service exist.
        Playlist list = this.playlist;
        if (list != null) {
            list.setCurrentIndex(trackNumber);
        }

        // Get the selected track
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter listAdapter = null;
        if (adapter != null) {
            listAdapter = (PlaylistAdapter) adapter;
        }
        AudioItem item = listAdapter != null ?
                (AudioItem) listAdapter.getItem(trackNumber) : null;

        if (item != null && audioService != null) {
            // Start the audio service (or reuse the existing one)
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackNumber);
            startService(intent);
            // Nulling the cached title view makes refreshPlaybackUi find it again and treat the
            // title as stale, so the now-playing text of the new track replaces the old one.
            trackTitleView = null;

            // When no connection exists yet, the same play intent is used to bind;
            // onServiceConnected then refreshes the UI. Otherwise the UI is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Connection to AudioService. On connect it stores the service, redraws the player, reconciles
     * the service playlist with this activity's playlist, and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder is a ServiceBinder; the service comes from its
            // serviceRef field.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the player
            refreshPlaybackUi();
            isSeekBarOptional();

            // If the player is currently paused, start the blinker
            if (audioService != null && isServicePlaylistCurrent()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            // If there is a playlist, verify it is the one currently being played
            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();
                if (playing != null && playing.size() != 0) {
                    // Use the same playlist the service is using
                    if (playlist.isSamePlaylist(playing)) {
                        playlist = playing;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAutoPlayEnabled());
                        isAutoPlayEnabled();

                        // Rebuild the list so all list items' views refresh properly
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playing);
                        }
                    }
                } else {
                    // The service has no playlist; give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                }
                isAutoPlayEnabled();

                // Auto-play may start a track only when the service is stopped, or paused on a
                // different playlist. For example, if the service is paused on this same playlist,
                // mayAutoPlay is false and the paused track is not replaced.
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isSame);
                // A specific track from the intent takes priority over playing track 0. Both
                // requests are cleared whether or not playback actually started, so they never
                // fire twice.
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Refresh the player indicators
            updateModeIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its old reference until the next
        // connection or onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it calls switchFile and mergeFile with the two
     * cache file names, then starts a CacheSyncTask against the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio621947_cache.dat");
            // refreshList starts the same task. Whichever comes second, the cache connection or
            // the playlist, therefore triggers a sync that has both; the task does nothing while
            // either one is missing.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio621947.this;
            syncTask.execute();
            isAutoPlayEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheRequest is cleared together with the bound flag so nothing keeps using the lost
            // connection.
            cacheBound = false;
            cacheRequest = null;
            isAutoPlayEnabled();
        }
    };

    /**
     * Timer which makes the current time indicator blink when the player is paused.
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
    private boolean blinkVisible = false;

    /**
     * Stops the timer and forces the label visible, so a stop never leaves the time hidden. It
     * does nothing while the label has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Created with the activity, so tasks and callbacks use it to post dialog work back to that
     * thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Task that updates the play position every second while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position, shows it on the seek bar and time label, and reposts itself
        // on the seek bar after 1000 ms only while the service is playing. A paused or stopped
        // player therefore ends the chain after one update. A position of -1 means the service has
        // none, and the label shows 0:00.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the seekbar
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    // Resume periodic updates
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    isSeekBarOptional();
                }
            }
        }
    };

    /**
     * Builds the context menu for one row. The group id says what the entry does (6 track info, 1
     * ringtone, 2 notification sound, 3 alarm, 4 share) and the item id carries the row position,
     * which onContextItemSelected reads back. Nothing is added for an invalid index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // Replace generic title with the item's title
            if (item != null) {
                // Track info is offered only when the item exists; otherwise the header falls back
                // to the generic title.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report a phone radio, since setting
            // a ringtone is refused without one.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches the control bar buttons by view id. Play always goes through the service;
     * previous and next go to the service only while it plays this playlist, and otherwise just
     * move the local selection.
     */
    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts it at the playlist's current
                    // index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Call the service's pause command
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Call the service's stop command
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays another playlist or none, previous moves this list's
                // selection and redraws the rows instead of changing what is playing.
                if (isServicePlaylistCurrent()) {
                    // Call the service's previous command
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move to the previous track in the playlist
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    // Call the service's next command
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Move to the next track in the playlist
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states: SEQUENTIAL turns it on, and any other mode
                // turns it back to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming each new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service's playlist is this one; for example, if the service plays another playlist,
     * the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean switchingState) {
        boolean playing = false;
        if (switchingState) {
            if (isServicePlaylistCurrent()) {
                playing = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the label up on first use and keeps it; does nothing if the layout has no such view.
     */
    private void setCurrentTime(final String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(final String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state still reflect the intended title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, rewinds it to 0 and resets the time label.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Redraws the whole player area from the service. It always finds the seek bar again because
     * onStop nulls it. While the service plays this playlist it sets range, position, times and
     * title, restarts progress updates and installs the seek listener; otherwise it disables and
     * resets every control to the no-track look.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is replaced with the service text only when the title view was
                    // reset, no status exists yet, or the no-track placeholder is shown, so a
                    // message already on screen such as an error is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    // -1 means the service reports no position, shown as 0 and 0:00; the total
                    // time uses the same rule.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int total = audioService.getDuration();
                    setTotalTime(total != -1 ? TimeFormatter.format(total) : "0:00");
                    // Progress updates are scheduled only while the service is playing;
                    // progressUpdater then keeps itself running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A drag by the user seeks the service only while it plays this playlist, but the
                // time label follows the thumb in either case. Programmatic setProgress calls
                // report fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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
                stopBlinking();
                // Rows are redrawn so none still shows a playing or paused mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The guard used throughout this class: true only when a service is connected, a playlist
     * exists, and the service's playlist is the same playlist as this one.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets up views and listeners, restores saved dialog and menu state, decides on auto-play,
     * then builds the playlist at once or starts an asynchronous load. applyThemeColors runs last
     * so it tints controls that already exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio621947_activity_title);

        // The controls come from a ViewStub. NO_ID keeps whatever id the inflated layout gives its
        // root instead of assigning the stub's id to it, and the stub is hidden if nothing was
        // inflated.
        final ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            // Inflate the music controls
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View v = controlStub.inflate();
            if (v == null) {
                controlStub.setVisibility(View.GONE);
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

        // The layout must contain the recycler; later code uses it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Whether track info is being shown or fetched
        boolean trackInfoActive = false;
        // Restores the state written by onSaveInstanceState; each key must match the one used
        // there. trackInfoActive is also set when a fetch was still running, which affects the
        // playlist age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoActive = true;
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
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto-play applies only to a fresh launch that did not come from the notification.
        // AutoPlayTrack is read only when there is no saved state, so a rotation does not play the
        // track again.
        boolean calledFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            calledFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !calledFromNotification;

        // Initialize the playlist, or load it as needed
        if (!Audio621947_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio621947_track_types,
                    R.array.Audio621947_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = (!showingTrackInfo && !trackInfoActive) ? (24 * 1000 * 60 * 60) : 0;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio621947/playlist_58";
                expander = expander.fromResources(this,
                        R.array.Audio621947_track_files,
                        R.array.Audio621947_track_titles,
                        R.array.Audio621947_track_descriptions,
                        R.array.Audio621947_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = Audio621947.this.getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // When a load is already running, only the flags are derived, and only on a fresh
            // start because saved state already holds them. The manager's broadcast will deliver
            // the playlist, and an expansion in progress gets its spinner back.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio621947_track_types,
                        R.array.Audio621947_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio621947_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the accent color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the "listening to" text for one item: title, then artist, album and year in
     * parentheses joined by commas, then the URL. For example, title "Song", artist "A", year
     * "1999" and URL "u" give "Song (A, 1999) u". Without a title only the URL is used, and a null
     * item yields the string with an empty argument.
     */
    private String describeItem(AudioItem selectedItem) {
        String title = "";
        if (selectedItem != null) {
            String song = selectedItem.title;
            if (song != null && song.length() > 0) {
                title = song;
                boolean hasArtist = selectedItem.artist != null && selectedItem.artist.length() > 0;
                boolean hasAlbum = selectedItem.album != null && selectedItem.album.length() > 0;
                boolean hasYear = selectedItem.year != null && selectedItem.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += selectedItem.artist;
                        if (hasAlbum) {
                            title += ", " + selectedItem.album;
                        }
                        if (hasYear) {
                            title += ", " + selectedItem.year;
                        }
                    } else if (hasAlbum) {
                        title += selectedItem.album;
                        if (hasYear) {
                            title += ", " + selectedItem.year;
                        }
                    } else if (hasYear) {
                        title += selectedItem.year;
                    }
                    title += ")";
                }
                if (selectedItem.hasUrl()) {
                    title += title.length() > 0 ? " " : "";
                    title += selectedItem.url;
                }
            } else {
                String url = selectedItem.url;
                if (url != null && url.length() > 0) {
                    title = selectedItem.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * From Android M on, WRITE_SETTINGS needs a user grant checked at runtime; on earlier versions
     * this method reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            // Permission must have been granted on installation
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Reports true unless a TelephonyManager exists and says the phone type is NONE, so a missing
     * manager counts as having a phone.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        final TelephonyManager mgr =
                (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr != null) {
            int type = mgr.getPhoneType();
            hasPhone = type != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Remembers the request, then asks the user to open the system WRITE_SETTINGS screen for this
     * package with request code 50. Declining or cancelling the dialog clears the pending pair;
     * onActivityResult picks up the other path.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingRequestType = type;
        pendingItemId = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                                startActivityForResult(intent, 50); // return code will be passed to onActivityResult()
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Code 50 is the return from the WRITE_SETTINGS screen. The permission is checked again rather
     * than trusting the result code, and a granted request resumes at setSoundWithPermission,
     * which moves on to the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // User returned from WRITE_SETTINGS permission dialog
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingRequestType != -1 && pendingItemId != -1) {
                        setSoundWithPermission(pendingRequestType, pendingItemId);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingItemId = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is not older than
     * maxAge milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.action.LOAD",
                null, this,
                Audio621947_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
                "Audio621947_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through the static shared slot, which is filled before the
     * service is started so the service finds it when it handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.action.SAVE",
                null, this,
                Audio621947_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
                "Audio621947_playlist.json");
        Audio621947_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the playlist refresh progress animation.
     */
    private void startRefreshAnimation() {
        // Shows progress in the refresh item's action view. If the menu has not been built yet,
        // the request is parked in progressPending for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Stops the playlist refresh progress animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Places a new playlist with this activity's name, id and modes in the shared slot, then asks
     * the manager to expand it from the four resource arrays and save the result to the JSON file.
     * The result comes back as PLAYLIST_EXPANDED or ERROR. The application context is used for the
     * intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio621947_PlaylistManager.class);
        // Start expanding the playlist and report the results
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio621947/playlist_58";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = Audio621947.this.getClass().getName();
        Audio621947_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621947_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621947_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621947_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621947_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
                "Audio621947_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the expansion progress
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the first call creates the adapter, later calls swap the
     * adapter's playlist. It then restores the saved scroll position, starts a cache sync if the
     * cache service is connected, and runs any pending auto-play under the same rule as
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist,
                    R.layout.audio_list_row_audio621947));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // A playlist that arrives after the cache service connected is synced here.
        if (audioCacheService != null) {
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio621947.this;
            syncTask.execute();
        }
        // autoPlayTrack wins over autoPlayPending, and playback starts only if the service is
        // stopped or paused on another playlist. With nothing pending the method returns early,
        // leaving autoPlayPending as it is.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    private int lastRotation = -1;

    /**
     * Yields "audio_event": "Audio" is lowercased and "_event" appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the index from this activity's own preferences file, not PREFS_NAME, and defaults to 0
     * when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible (-1), together with
     * the playlist's player state name and current index. commit writes synchronously before
     * onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYLIST_STATE_KEY, playlist.playerState.name());
                        editor.putInt(PLAYLIST_POSITION_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Handles the options menu. Shuffle entries leave done false, so those items also reach super;
     * repeat entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean done = false;
        int id = item.getItemId();
        if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                done = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                done = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                done = true;
            }
        } else if (id == R.id.stop) {// Stop playback
            if (audioService != null) {
                // Call the service's stop command
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            done = true;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            done = true;
        } else if (id == R.id.refresh) {// Refresh the playlist
            // Refresh saves the scroll position first so the expanded list can return to it, then
            // starts expansion with its spinner.
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            done = true;
        } else if (id == R.id.share) {
            // Share text prefers what the service is playing: the now-playing text unless it is
            // the no-track placeholder, plus the current item's URL. Without a track it describes
            // the selected row, and the app title is the last fallback.
            String subject = "";
            if (audioService != null && audioService.hasTrack()) {
                // Show the track currently playing
                String song = audioService.getNowPlayingText();
                if (song != null && song.length() > 0 &&
                        !song.equals(getString(R.string.no_track))) {
                    subject = getString(R.string.listening_to, song);
                }
                AudioItem selected = audioService.getCurrentItem();
                if (selected != null && selected.hasUrl()) {
                    if (subject.length() > 0) {
                        subject += " ";
                    }
                    subject += selected.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Show the selected track
                AudioItem selected = playlist.getCurrentItem();
                subject = describeItem(selected);
            }
            if (subject.length() == 0) {
                subject = getString(R.string.listening_to, ActivityIndex.getTitle(this, appIconIndex));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, subject);
            startActivity(intent);
            done = true;
        }
        return done || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, shuffling each
     * when the mode is SHUFFLE, then updates the indicator, stores the mode in PREFS_NAME and
     * shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist listOwnedByService = null;
        if (audioService != null) {
            listOwnedByService = audioService.getPlaylist();
        }
        if (listOwnedByService != null) {
            listOwnedByService.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is not shuffled again when its order already matches ours, for
                // example when both fields point to the same playlist that was shuffled just
                // above.
                boolean areSame = (playlist != null ?
                        listOwnedByService.hasSameOrder(playlist) : false);
                if (!areSame) {
                    listOwnedByService.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it with iconTint; SHUFFLE keeps the current
     * icon and tints it with accentColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = iconTint;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, and ONE_TRACK and ALL_TRACKS both end tinted with
     * accentColor; OFF uses the plain icon with iconTint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color = iconTint;
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = iconTint;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    button.setColorFilter(color);
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws both indicators from the effective modes, which come from preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Same pattern as setShuffleMode: the service, the activity playlist, the indicator and
     * REPEAT_MODE_KEY in PREFS_NAME all get the new mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button argument;
     * dismissing by back or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; it is separate from the
     * getPreferences file used for the list position.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reuses one Toast so rapid messages replace each other; empty or null messages are ignored.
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The scroll position is saved on every pause, so it is kept even if the process is killed
     * later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back under the same keys. The scroll offset is taken
     * from the live dialog view only while track info is showing; otherwise the last stored offset
     * is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressPending);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Two legacy managed dialogs are built here. Id 2 shows track info, and its OK and cancel both
     * clear showingTrackInfo. Id 3 is the indeterminate fetch progress, whose cancel stops the
     * task and removes the dialog so it is rebuilt next time. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int dialog) {
        Dialog instance = null;
        switch (dialog) {
            case 2:
                trackInfoView =
                        LayoutInflater.from(this)
                                .inflate(R.layout.audio_track_info, null);

                instance =
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                                        final int which) {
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
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                instance = progress;
                break;
        }
        if (instance == null) {
            instance = super.onCreateDialog(dialog);
        }
        return instance;
    }

    /**
     * For id 2, fills each section of the info dialog and hides its heading, divider and text when
     * the value is empty. For id 3, showing the progress dialog is what starts the fetch for
     * pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView text =
                                (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (text != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                text.setText(trackInfoTitle);
                            } else {
                                text.setText(getString(R.string.track_has_no_title));
                            }
                        }
                        View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHead != null) {
                                artistHead.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistView != null) {
                                artistView.setText(trackInfoArtist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHead != null) {
                                artistHead.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistView != null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                        View yearHead = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHead != null) {
                                yearHead.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearView != null) {
                                yearView.setText(trackInfoYear);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHead != null) {
                                yearHead.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearView != null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }
                        View albumHead =
                                trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHead != null) {
                                albumHead.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumView != null) {
                                albumView.setText(trackInfoAlbum);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHead != null) {
                                albumHead.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumView != null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHead =
                                trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHead != null) {
                                shoutcastHead.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setText(trackInfoShoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHead != null) {
                                shoutcastHead.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastView != null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }
                        View descHead =
                                trackInfoView.findViewById(R.id.description_heading);
                        View descLine =
                                trackInfoView.findViewById(R.id.description_line);
                        TextView descView =
                                (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descHead != null) {
                                descHead.setVisibility(View.VISIBLE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.VISIBLE);
                            }
                            if (descView != null) {
                                descView.setText(trackInfoDescription);
                                descView.setVisibility(View.VISIBLE);
                                // The scroll is restored in a posted runnable because the text
                                // must be laid out before the offset can apply.
                                final ScrollView scrollView =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descHead != null) {
                                descHead.setVisibility(View.GONE);
                            }
                            if (descLine != null) {
                                descLine.setVisibility(View.GONE);
                            }
                            if (descView != null) {
                                descView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                AudioItem item = pendingItem;
                if (item != null) {
                    // For a live stream, metadata is fetched only when its URL differs from
                    // lastBadHtml; otherwise empty metadata is shown at once.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            Audio621947Closure16 callback = new Audio621947Closure16(this, item);
                            MetadataFetchTask md = new MetadataFetchTask(callback);
                            pendingTask = md;
                            md.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio621947Closure17 callback = new Audio621947Closure17(this, item);
                        // Asset items are opened through AssetManager, with the playlist folder as
                        // prefix when set. For example, folder "audio" and URL "a.mp3" open
                        // "audio/a.mp3". Other items are read by StreamInfoTask from their URL.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;
                            try {
                                String url = item.url;
                                String assetPath = playlist != null ? playlist.folder : null;
                                if (assetPath != null && !"".equals(assetPath)) {
                                    url = assetPath + "/" + item.url;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(url);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio621947Closure18(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio621947Closure19(this));
                }
                break;
        }
    }

    /**
     * True when the URL is not the one recorded in lastBadHtml; a null URL gives false.
     */
    private boolean isNewHtml(String url) {
        boolean isNew = false;
        if (url != null) {
            isNew = !url.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and with the player's state. It returns a Boolean telling whether any record
     * changed. It reads activity fields from its worker thread and is cancelled by onStop.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio621947 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                // With a connected player, items are also matched against the service's current
                // item; without one, only file presence is checked in the loop further down.
                if (audioService != null) {
                    // Update item statuses in the adapter
                    boolean isCurrentPlaying =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is playing another playlist, AudioItem.empty() is compared
                    // instead of the service's current item.
                    AudioItem currentItem = isCurrentPlaying ?
                            audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on each item, so a cancel from onStop ends the pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean equal = item.matches(currentItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // An item marked cached keeps that flag only while caching is
                                // enabled and its file exists. For example, with caching turned
                                // off, fileExists stays false and the flag is cleared.
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (keepFiles && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item has been downloaded or not downloaded
                                    boolean fileExists = false;
                                    if (keepFiles && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item is downloaded again when auto-download is on, as
                                // long as it is downloadable and not a live stream.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    // Item was queued; restart the download if possible
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // Item was active; set it to stopped unless the item
                                    // actually is playing
                                    if (!isCurrentPlaying || !equal) {
                                        activity.audioCacheService.setItemState(
                                                url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The item the service is really on gets STREAMING or PLAYING while
                            // playing, or PAUSED while paused.
                            if (isCurrentPlaying && equal) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Update item statuses in the adapter
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    boolean fileExists = false;
                                    if (keepFiles && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Item has been downloaded or not downloaded
                                    boolean fileExists = false;
                                    if (keepFiles && activity.audioCacheService != null
                                            && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        if (file.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The most recent sync task; onStop cancels and clears it.
     */
    private CacheSyncTask syncTask;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds to both services if needed, registers the four receivers once, and redraws the player
     * from whatever state the service already has.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Check if the player type has changed
        sourceType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent service = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this,
                    AudioService.class);
            service.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts are state, now-playing text, position, track change and error, all
        // handled by AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy, cancels the sync, unbinds both
     * services, unregisters every receiver and drops the cached title view and seek bar so onStart
     * finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio621947_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any running track info fetch and drops the service reference before the activity
     * goes away.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When the base class signals a delayed ad load, the content ad is loaded again into the same
     * layout.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * On returning to an expandable playlist, the manager's stored status decides the next step:
     * EXPANDED expands again, and SAVED reloads the file with a maximum age of 1000 * (60 * 60 *
     * 24) = 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio621947_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the persisted playlist
                loadPlaylist(1000 * (60 * 60 * 24));
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Broadcast receiver that listens for service messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this activity's playlist, so
         * another playlist's playback never shows on this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only playlists being played will show updated state
            if (!isServicePlaylistCurrent()) {
                return;
            }

            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold one of the PlayerState names. Preparing shows the new
                // title and zeroes the progress, Stopped resets the controls and blanks a real
                // title, Playing redraws everything, and Paused starts the blinking time.
                switch (AudioService.PlayerState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        shouldRefreshOnPlay();
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // After any state change the rows are redrawn so the playing mark moves.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    isSeekBarOptional();
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                // An empty text shows the no-track placeholder. While the service is stopped, a
                // real title already on screen is blanked instead of being replaced.
                String title = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if (!"com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the service's playlist in line with a newly loaded playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives the service a newly loaded or expanded playlist while carrying over what is
        // playing. The callers assign the new list to the playlist field first, so the equality
        // test compares the service's old list with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.isEqualTo(playlist)) {
                    // When the lists differ and are not the same playlist, the service keeps the
                    // list it is playing.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Transfer the playing track to the new playlist
                    int oldTrack = oldPlaylist.getCurrentIndex();
                    if (oldTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldTrack),
                            audioService.getCurrentItem())) {
                        AudioItem currentOldTrack = audioService.getCurrentItem();
                        if (currentOldTrack != null) {
                            oldTrack = newPlaylist.indexOf(currentOldTrack);
                            if (oldTrack == -1) {
                                oldTrack = newPlaylist.indexOfUrl(currentOldTrack.url);
                            }
                        } else {
                            oldTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldTrack)) {
                        newPlaylist.setCurrentIndex(oldTrack);
                    }
                }
                // The new list takes over the service's player state before it replaces the
                // service's playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Broadcast receiver that listens for status messages from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies the results of the playlist manager: a loaded or expanded playlist replaces the
         * current one, a failed load starts expansion, and an expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service should be switched to the loaded playlist
                boolean isPlaying = audioService == null ?
                        false : audioService.getPlaylist() == null ?
                        true : audioService.getPlaylist().isSamePlaylist(playlist);

                // The modes are read before the swap and put back on the new list, so the user's
                // shuffle and repeat choices survive a reload.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist newPlaylist = Audio621947_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Set the playlist modes
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Update shuffle and repeat indicators
                    updateModeIndicators();

                    // A loaded playlist is saved straight back through the manager; the expansion
                    // path below instead relies on SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    shouldRefreshOnPlay();
                    refreshPlaybackUi();
                    isSeekBarOptional();

                    // If the player is currently paused, start the blinker
                    if (audioService != null && isServicePlaylistCurrent()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinking();
                    }
                    isAutoPlayEnabled();
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Whether the service should be switched to the expanded playlist
                boolean isPlaying = audioService == null ?
                        false : audioService.getPlaylist() == null ?
                        true : audioService.getPlaylist().isSamePlaylist(playlist);

                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist newPlaylist = Audio621947_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Set the playlist modes
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // Update shuffle and repeat indicators
                    updateModeIndicators();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoPlayEnabled();
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev731714.app805204.Audio621947.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes anything here.
                String status = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoPlayEnabled();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Pins the share entry with its icon or removes it. The refresh entry is kept only when
     * refreshNeeded, and a spinner request that came before the menu existed is replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            // Show the share icon
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Hide the share icon
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // Show the refresh icon
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            // Hide the refresh icon
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Checks the submenu entry that matches each effective mode every time the menu is about to
     * show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Set the check state of shuffle modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int checkId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Set the check state of repeat modes
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        checkId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(checkId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The stored preference is tried first. Because loadShuffleMode defaults to SEQUENTIAL
     * whenever prefs exist, the playlist, service and SEQUENTIAL fallbacks are used only if the
     * preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        mode = loadShuffleMode();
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
     * Same order as getShuffleMode: stored preference first, and the playlist, service and OFF
     * fallbacks only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        mode = loadRepeatMode();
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
     * Defaults to OFF when nothing is stored; a stored string must be a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; a stored string must be a ShuffleMode
     * constant name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * A toolbar color of -1 means none is given and the controls keep their background; otherwise
     * the music controls take that color. The accent color is then passed on to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * An accent of -1 means the toolbar theme's primary color is used, and if that theme does not
     * resolve the current accent stays. iconTint is derived from the accent through the theme's
     * secondary color, then play, pause, prev, next and the time and title texts get the accent
     * while the shuffle and repeat indicators get iconTint.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarThemeResId =
                    ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context themedContext =
                        ThemeUtils.createThemedContext(this, toolbarThemeResId);
                accentColor = ThemeUtils.getPrimaryColor(themedContext);

                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        iconTint = this.accentColor;
        int toolbarThemeResId =
                ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context themedContext =
                    ThemeUtils.createThemedContext(this, toolbarThemeResId);
            iconTint = ThemeUtils.getSecondaryColor(themedContext, this.accentColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconTint,
                    PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconTint,
                    PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The group id selects the action and the item id is the row position, as encoded by
     * onCreateItemContextMenu. An id of -1 or an unknown group goes to super. Events are logged
     * only for starting downloads with playback and for playing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // User resides in the audio item list, so an item was selected.
        int group = item.getGroupId();
        Intent intent = null;
        boolean logEvent = false;
        switch (group) {
            // Groups 1 to 3 pass the WRITE_SETTINGS check first; without it the settings screen is
            // requested and the same type and position resume from onActivityResult.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String subject = describeItem(selectedItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to, ActivityIndex.getTitle(this, appIconIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Track info: storing the item and showing dialog 3 starts the fetch in
            // onPrepareDialog.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and then play. The play intent carries the position, playlist id, manager
            // prefix and title, plus a second PendingIntent that reloads the playlist file.
            // IdGenerator gives both distinct request codes so the two PendingIntents stay
            // separate.
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        int requestId = IdGenerator.next();
                        Playlist selected = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        if (selected != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", selected.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio621947_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                        }
                        Intent manager = Audio621947_PlaylistManager.createLoadIntent(this,
                                "Audio621947_playlist.json");
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), manager, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                requestId,
                                playIntent,
                                0);
                        if (pendingIntent != null) {
                            // The bound cache service is used directly when connected; otherwise a
                            // DOWNLOAD intent with AUTOPLAY and the PendingIntent starts it.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(
                                        selectedItem.url, false, true, pendingIntent);
                            } else {
                                Intent download = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                download.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selectedItem.url);
                                download.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(download);
                            }
                            logEvent = true;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with the same bound or unbound paths as above; live streams and
            // undownloadable items are skipped.
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent download = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            download.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selectedItem.url);
                            download.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                            startService(download);
                        } else {
                            audioCacheService.download(selectedItem.url);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                logEvent = true;
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            // Restart: the current track seeks to 0 and its stored progress is zeroed; for any
            // other row only the stored progress is reset when the cache service is bound.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                        }
                        restarted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUrl(position), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent delete = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            delete.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selectedItem.url);
                            startService(delete);
                        } else {
                            audioCacheService.deleteCached(selectedItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        if (logEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621947_activity_title);
    }

    /**
     * Sets a track as a system sound through SetRingtoneService. It needs mounted external
     * storage, a playlist, a valid non-live item, and a phone radio when the type is ringtone;
     * each failure shows its own toast.
     */
    private void startSetRingtone(int position, int type) {
        // Show a warning and return if external storage isn't available
        if (isExternalStorageMounted()) {
            // Show a warning and return if the playlist isn't available
            if (playlist != null) {
                AudioItem selectedAudioItem =
                        playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedAudioItem != null) {
                    if (selectedAudioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM",
                                selectedAudioItem);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    // The selected item could not be found
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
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
     * Sets the selected track as a ringtone, notification or alarm sound once storage
     * permission is available.
     *
     * @param type     the permission request code (1 ringtone, 2 notification, 3 alarm)
     * @param position the track position in the playlist
     */
    private void setSoundWithPermission(int type, int position) {
        // The type 1 to 3 doubles as the permission request code, so onRequestPermissionsResult
        // can tell which sound was wanted. With permission already granted, it maps the type to a
        // RingtoneManager type, starts the work and clears the pending pair.
        pendingRequestType = type;
        pendingItemId = position;
        // Verify that the copy operation has permission to access external storage
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {

                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio621947.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingItemId = -1;
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return  false;
    }

    /**
     * Static entry through which callbacks deliver metadata for an item to a given activity
     * instance.
     */
    static void showStreamMetadata(Audio621947 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Fills in the track info fields and shows the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata md) {
        // Clears the pending fetch, then posts to the handler the work of closing the progress
        // dialog, filling the fields, resetting scroll and showing the info dialog.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, md);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata md) {
        // Identity is compared with TrackMetadata.empty(), so only real metadata adds the song
        // title and the server lines. For example, item "Radio" with song "Tune" becomes "Radio",
        // two line separators, then "Tune". Artist, album and year are always cleared, and the
        // description comes from the item.
        if (md != null && md != TrackMetadata.empty()) {
            String lineSep = System.getProperty("line.separator");
            String title = item.title;
            if (md.getSongTitle().length() > 0) {
                title = item.title + lineSep + lineSep + md.getSongTitle();
            }
            trackInfoTitle = title;
            trackInfoShoutcast = getString(md.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    lineSep + getString(R.string.metadata_current_listeners, md.currentListeners, md.uniqueListeners) +
                    lineSep + getString(R.string.metadata_peak_listeners, md.peakListeners) +
                    lineSep + getString(R.string.metadata_max_listeners, md.maxListeners) +
                    lineSep + getString(R.string.metadata_bitrate, md.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request codes 1 to 3 match the sound types set in setSoundWithPermission, and the saved
     * pendingItemId supplies the position. An empty result array means the request was cancelled.
     * The pending pair is cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingItemId = -1;
    }

    private static boolean shouldRefreshOnPlay() {
        return true;
    }

    private static boolean isSeekBarOptional() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Preferences file for the shuffle and repeat modes; LIST_INDEX_KEY and the two playlist keys
     * live in the getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app805204.AudioActivity";
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYLIST_STATE_KEY = "playerState";
    private static final String PLAYLIST_POSITION_KEY = "currentTrack";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
}
