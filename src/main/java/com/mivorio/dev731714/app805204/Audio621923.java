/*
 * Shows an audio playlist and drives playback through a bound player service, with a bound cache
 * service tracking downloaded copies of each track. The playlist is either built directly from
 * resource arrays or loaded and expanded by the playlist manager service. The manager's broadcasts
 * replace the `playlist` field, and the new list is handed to the player service. Player
 * broadcasts keep the seek bar, title, time labels and play/pause buttons in step, and user taps
 * are turned into service intents. `onStart` binds both services and registers four local
 * receivers, and `onStop` saves, cancels the cache sync, unbinds and unregisters. Auto-play fires
 * once, from whichever of `onServiceConnected` and `refreshList` finds both a playlist and a bound
 * player service.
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
import android.support.v4.view.MenuItemCompat;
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

public class Audio621923 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; `isParentReachable` asks it whether the parent screen can be
     * reached, passing the key "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Taken from the binder in `onServiceConnected` and set back to null in `onDestroy`, so
     * methods that use it guard against null first.
     */
    private AudioService audioService;
    /**
     * Holds the toolbar swatch colour last applied to the controls bar; `onToolbarSwatchReady`
     * leaves it unchanged when the swatch is 0xFFFFFFFF.
     */
    private int toolbarColor;

    /**
     * The list the adapter displays. It is replaced by the player service's own instance when both
     * describe the same playlist, or by the manager's current playlist when a load or expand
     * broadcast arrives.
     */
    private Playlist playlist;
    private PlaylistLoader cacheBinding;
    /**
     * Resource id passed to `ActivityIndex.getTitle` to build the fallback share text when no
     * track text is available.
     */
    int listeningToFallbackResId = -1;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text given to `setTrackTitle`, kept even while the title view is missing. It is saved
     * and restored across instance state and compared with the `no_track` string to decide whether
     * a new title may overwrite it.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view. It is captured in
     * `onSaveInstanceState`, read back in `onCreate`, reapplied after layout in `onPrepareDialog`,
     * and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;

    /**
     * Set to true in `onRetainCustomNonConfigurationInstance` and back to false in `onPause`.
     */
    private boolean retainingInstance;
    /**
     * True when the track resource arrays describe a list the manager can expand. It decides
     * between loading and building in `onCreate`, whether `onStop` saves, and whether `onRestart`
     * reloads.
     */
    private boolean playlistExpandable;
    /** auto-play the first track only once */
    private boolean autoPlayPending;
    /**
     * Keeps the refresh item in the options menu; when false, `onCreateOptionsMenu` removes it.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh progress was requested before the options menu existed, so
     * `onCreateOptionsMenu` can expand the refresh item once it is created.
     */
    private boolean startProgressWhenReady;
    private Audio621923.CacheSyncTask cacheTask;
    private MenuItem refreshItem;

    /**
     * Refreshed from `PodcastPreferences` on every `onStart`.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single toast is reused so that a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast defaultToast = null;
    /**
     * Both tint colours are recomputed by `applyToolbarColors`, which `onCreate` calls with -1,
     * and again whenever a toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * True while the track info dialog (id 2) is up. Its OK and cancel handlers clear it, and it
     * is saved so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched for the progress dialog (id 3). It is saved under
     * "GettingTrackInfo" so a fetch in progress survives recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info task, cancelled from the progress dialog's cancel listener and from
     * `onDestroy`.
     */
    TrackInfoTask currentTask;
    /**
     * The `info` strings feed the sections of the track info dialog; each section is hidden when
     * its string is null or empty.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Compared with a live item's URL in `isDifferentFromLastHtml`; when they are equal, the
     * metadata fetch is skipped and empty metadata is shown. The value is saved under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * `bindRequested` stops `onStart` from calling `bindService` again while a bind is pending;
     * `onStop` clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on fresh creation; -1
     * means none. It is reset to -1 once an auto-play decision has been made.
     */
    private int autoPlayTrack = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and row that wait on a permission round
     * trip; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Display rotation recorded in `onCreate`.
     */
    private int displayRotation = -1;

    /**
     * These flags gate the context menu entries and the share action; all start out true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Flipped on each blink tick so the elapsed-time label alternates between visible and
     * invisible.
     */
    private boolean timeVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that created it, where
     * dialogs are shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles the displayed playlist with whatever the player service already holds, then runs
     * the one-time auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service instance comes from the binder's `serviceRef`; the null checks below
            // guard its later use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Refresh the seek bar before the playlist sync, so the controls show the service's
            // current track and position straight away.
            updateSeekBarState();
            // If the service is paused on this very list, resume the paused-time blink.
            if (audioService != null && isServicePlaylistCurrent()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (timeBlinker != null)
                    timeBlinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or absent service list is simply given ours, with auto-play off, so the
                // bind alone starts nothing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // For the same playlist the activity adopts the service's instance, so the
                    // displayed current index and player state are the ones actually playing; the
                    // adapter is pointed at it too.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Auto-play may only take over an idle service: one that is stopped, or paused on
                // a different list. For example, a service paused on list B while this screen
                // shows list A counts as idle.
                boolean serviceIdle = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist));
                // An explicit track index wins over the generic first-track auto-play. Both flags
                // are cleared whether or not play started, so a later rebind never replays.
                if (autoPlayTrack >= 0) {
                    if (serviceIdle)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (serviceIdle)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed last, because the mode getters can fall back to the service
            // once it is bound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; the `audioService` reference stays set until
            // `onDestroy`.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The service is switched to the shared cache file, the activity's own file is merged
            // into it, and then a sync pass starts for the current playlist.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio621923_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio621923.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Runs in the background and reconciles the cache service's record for each playlist URL with
     * the files on disk and with the player's state. It returns a Boolean that tells
     * `onPostExecute` whether the list must be redrawn. It reads the activity's fields directly,
     * so it is cancelled in `onStop`.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio621923 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Fields are read once into locals, so the loop works on the same playlist and service
            // throughout the pass.
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadingEnabled = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // A row only counts as current when the service plays this list; both uses
                    // below also require `isPlayingThisList`.
                    boolean isPlayingThisList =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem =
                            isPlayingThisList ? audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = playlist.size();
                    // The loop checks for cancellation on each row so that `cancel(true)` from
                    // `onStop` ends it early.
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String location = item.url;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (activity.audioCacheService.containsItem(location)) {
                            CacheItem cachedItem = activity.audioCacheService.getCacheItem(location);
                            // A row flagged as cached loses the flag when caching is off or its
                            // file is missing or its name is empty.
                            if (cachedItem.cached) {
                                if (!(cachingEnabled && activity.isCachedFileValid(cachedItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(location, false);
                                    changed = true;
                                }
                            } else {
                                // A download that finished but was never flagged is either
                                // flagged, when the file is valid, or reset to NONE; both outcomes
                                // count as a change.
                                if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileValid(cachedItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(location, true);
                                    } else {
                                        activity.audioCacheService.setItemState(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            CacheItem.CacheState state = cachedItem.state;
                            // Queued downloads are resumed only when auto-download is enabled, and
                            // only for downloadable items that are not live streams.
                            if (state == CacheItem.CacheState.QUEUED && downloadingEnabled) {
                                if (item.isDownloadable()
                                        && !item.type.isLiveStream())
                                    activity.audioCacheService.download(item.url);
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingThisList || !isCurrentItem)) {
                                activity.audioCacheService.setItemState(location, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row takes its state from the service even when the cache has
                        // no record of it: STREAMING or PLAYING while playing, PAUSED while
                        // paused.
                        if (isPlayingThisList && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming())
                                    activity.audioCacheService.setItemState(location,
                                            CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemState(location,
                                            CacheItem.CacheState.PLAYING);
                            } else if (audioService.isPaused()) {
                                activity.audioCacheService.setItemState(location,
                                        CacheItem.CacheState.PAUSED);
                            } else {
                                // A service that is neither playing nor paused leaves the current
                                // row as it is, and the `continue` also skips marking a change.
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound player service, only the file checks run; no play states are
                    // touched and no downloads are resumed.
                    int numTracks = playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;
                        String location = item.url;
                        if (activity.audioCacheService.containsItem(location)) {
                            CacheItem cachedItem = activity.audioCacheService.getCacheItem(location);
                            if (cachedItem.cached) {
                                if (!(cachingEnabled && activity.isCachedFileValid(cachedItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(location, false);
                                    changed = true;
                                }
                            } else {
                                if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileValid(cachedItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(location, true);
                                    } else {
                                        activity.audioCacheService.setItemState(location, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Autoboxed here and unboxed in `onPostExecute`.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // A cancelled task does not touch the adapter.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Maps the player service's broadcasts onto the controls, ignoring all of them unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylistCurrent()) {
                // ignore broadcasts about other playlists
                return;
            }
            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // `Enum.valueOf` throws when the extra is missing or does not name a constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // seek bar and elapsed time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                            timeBlinker.start();
                        break;
                    case Stopped:
                        // The seek bar is looked up again because `onStop` clears the field.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop, a real title is blanked, but the `no_track` text is left in
                        // place.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Every state change redraws the rows, so the per-row play-state marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    // Position and seek-bar maximum share the units of `getDuration`, which
                    // `updateSeekBarState` sets as the maximum.
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the `no_track` string. While the service is stopped, a
                // non-empty text is replaced by "" when the title already shows something other
                // than `no_track`. For example, if the title reads "Song A" and the player is
                // stopped, it is cleared rather than changed to the new text.
                if (text == null || text.length() == 0) {
                    // substitute default text
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    // prevent changing track title if we're stopped
                    AudioService.PlayerState playerState = audioService.getState();
                    if (playerState == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(
                                    getString(R.string.no_track)))
                        text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                String message =
                        intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                // Errors take the place of the track title.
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
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist replaces the displayed
     * one, a missing file triggers an expansion, and an expand error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The match is taken against the old list, before the swap. A service without any
                // list also counts as a match, so it receives the new one.
                boolean servicePlaylistMatches = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    servicePlaylistMatches =
                            servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                // The modes are read before the swap, so the incoming playlist keeps the user's
                // shuffle and repeat choices.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist foundPlaylist = Audio621923_PlaylistManager.getCurrentPlaylist();
                if (foundPlaylist != null) {
                    playlist = foundPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // The merge moves the service's current track onto the new list and hands the
                    // list to the service, before the adapter redraws.
                    mergeWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged list, with its modes and current index, is written back through
                    // the manager.
                    savePlaylist();

                    // `servicePlaylistMatches` can only be true when `audioService` was non-null
                    // above.
                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarState();
                    if (audioService != null && isServicePlaylistCurrent()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (timeBlinker != null)
                            timeBlinker.start();

                    }
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored playlist was found, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The expanded case mirrors the loaded one but does not save, because
                // `expandPlaylist` already asks the manager to save after expanding. It also
                // always ends the refresh progress.
                boolean servicePlaylistMatches = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    servicePlaylistMatches =
                            servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                Playlist foundPlaylist = Audio621923_PlaylistManager.getCurrentPlaylist();
                if (foundPlaylist != null) {
                    playlist = foundPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusCode =
                        intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // `valueOf` throws on an unknown status name; only ERROR_EXPANDING acts, by
                    // stopping the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    /**
     * A static entry point that forwards to `showTrackInfo` for a given activity instance.
     */
    static void showStreamMetadata(Audio621923 activity, AudioItem item, TrackMetadata trackMetadata) {
        activity.showTrackInfo(item, trackMetadata);
    }

    /**
     * A file is valid only when the cache service is bound, the name is non-empty and a file
     * exists at the path the service gives for it.
     */
    private boolean isCachedFileValid(String file) {
        return audioCacheService != null && file != null && file.length() > 0
                && new File(audioCacheService.getFilePath(file)).exists();
    }

    // hands the new playlist to the service, keeping the service's current track selected
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list equals the displayed one, the index is left as it is. A
                // service list for a different playlist causes an early return, so the service
                // keeps its own list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the one the service
                    // reports as current. Otherwise the item is searched for in the new list,
                    // first by identity and then by URL. For example, if the service is on index 4
                    // playing "b.mp3" and the new list holds it at index 2, the new list becomes
                    // current at 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1, meaning the track was not found, fails `isValidIndex`, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service list is null or belongs to the same playlist; the service
            // always ends up holding `newPlaylist`.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * The request code passed to `requestPermissions` equals the sound type, so cases 1 to 3 in
     * `onRequestPermissionsResult` map back to ringtone, notification and alarm. Any other type
     * neither sets a sound nor requests anything beyond the permission.
     */
    private void trySetSound(int type, int position) {
        // if permission is missing, our own rationale dialog may be shown first and then
        // the system's dialog after we call requestPermissions
        pendingRequestCode = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // trigger system dialog
                                        ActivityCompat.requestPermissions(Audio621923.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                // The rationale dialog decides; only its positive button leads on to the system
                // request.
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        // decide which type to set
        switch (type) {
            case 1:
                // ringtone
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                // notification sound
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                // alarm sound
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
        }
        // After a direct set, the pending fields are cleared, so a stale retry from
        // `onActivityResult` cannot repeat it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Used when writing system settings is not allowed. It opens the settings screen for this
     * package with request code 50, and `onActivityResult` retries `trySetSound` with the saved
     * type and row if the right was granted.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // open the system settings screen
                                Intent settingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                                startActivityForResult(settingsIntent, 50);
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
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the button constant;
        // tapping outside the dialog goes to `cancelListener`.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // ensure we're in sync with display
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // go to service
                Intent intent = new Intent(
                        audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Without a playlist, index 0 is sent.
                intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // if playlist is active, skip back via service
            if (isServicePlaylistCurrent()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            // if playlist is active, skip forward via service
            if (isServicePlaylistCurrent()) {
                Intent intent = new Intent(
                        audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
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
            // Toggles between SEQUENTIAL and SHUFFLE, confirming with a toast.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio621923_activity_title);

        // The controls are inflated from a stub. NO_ID leaves the inflated root with its own id
        // from the layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            boolean playerAvailable = controlsStub.inflate() != null;
            if (!playerAvailable)
                controlsStub.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields because `updatePlayPauseButtons` toggles them often;
        // the other buttons only need a listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            shuffleModeButton.setOnClickListener(this);
        }

        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            repeatModeButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean stateRecovered = false;

        // Track info dialog state comes back first, so `stateRecovered` can shorten the playlist
        // cache age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Recovery counts when the info dialog was showing or an info fetch was pending.
            stateRecovered = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                stateRecovered = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean playStartedFromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read only on fresh creation, so recreation does not start the
            // track again.
            if (savedInstanceState == null)
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            playStartedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Generic auto-play applies only to a fresh start that was not opened from the
        // notification.
        autoPlayPending = savedInstanceState == null && !playStartedFromNotification;

        // While the manager is already loading, results arrive by broadcast. Otherwise an
        // expandable list is loaded, subject to a maximum age, and a fixed list is built straight
        // from the four parallel resource arrays.
        if (!Audio621923_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio621923_track_types,
                    R.array.Audio621923_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // refresh at most once a day unless restoring track info
                long maxAge = showingTrackInfo || stateRecovered ?
                        0L : 24L * 60L * 60L * 1000L;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, so a stored list up to a day old is
                // accepted; with recovered dialog state the age is 0.
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio621923/playlist_47";
                Playlist.PlaylistExpander tracks = builder.fromResources(this,
                        R.array.Audio621923_track_files,
                        R.array.Audio621923_track_titles,
                        R.array.Audio621923_track_descriptions,
                        R.array.Audio621923_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.playlistId = getClass().getName();
                // A built list is shown at once; `refreshList` also handles auto-play if the
                // player service is already bound.
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On a fresh start during loading, both refresh flags are still computed from the
            // resources so the menu matches.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio621923_track_types,
                                R.array.Audio621923_track_files);

            if (Audio621923_PlaylistManager.isExpanding(this)) {
                // show progress; results are applied when the broadcast is received
                showRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // AdManager for content ad
        AdManager.loadContentAd(Audio621923.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes `applyToolbarColors` derive the tints from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(Audio621923.this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Each entry carries the row position as its item id and one of the groups FIRST to FIRST+3 or
     * FIRST+5, which `onContextItemSelected` uses to dispatch. Invalid rows add nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
                                        int itemPosition) {
        if (playlist == null || !playlist.isValidIndex(itemPosition))
            return;

        AudioItem item = playlist.getItem(itemPosition);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(Menu.FIRST + 5, itemPosition, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is shown only when hasTelephony returns true, which is when
        // there is no telephony service or the phone type is not NONE.
        if (showRingtoneOption && hasTelephony()) {
            menu.add(Menu.FIRST, itemPosition, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        if (showNotificationOption) {
            menu.add(Menu.FIRST + 1, itemPosition, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(Menu.FIRST + 2, itemPosition, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(Menu.FIRST + 3, itemPosition, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the track index and the group id selects the action. An id of -1 or an
     * unknown group goes to the superclass, and service work set in `serviceIntent` is started
     * after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int track = item.getItemId();
        boolean trackValid = track != -1;
        if (trackValid) {
            Intent serviceIntent = null;
            switch (item.getGroupId()) {
                case Menu.FIRST:
                    if (showRingtoneOption) {
                        // Setting a sound first needs permission to write system settings; without
                        // it the user is sent to that settings page first.
                        if (canWriteSettings())
                            trySetSound(1, track);
                        else
                            requestWriteSettings(1, track);
                    }
                    break;
                case Menu.FIRST + 1:
                    if (showNotificationOption) {
                        if (canWriteSettings())
                            trySetSound(2, track);
                        else
                            requestWriteSettings(2, track);
                    }
                    break;
                case Menu.FIRST + 2:
                    if (showAlarmOption) {
                        if (canWriteSettings())
                            trySetSound(3, track);
                        else
                            requestWriteSettings(3, track);
                    }
                    break;
                case Menu.FIRST + 3: {
                    if (showShareOption) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(track);
                            if (selectedItem != null) {
                                // The share text describes the selected row; an empty result falls
                                // back to the `listening_to` string with the activity's title.
                                String listeningTo = getNowPlayingText(selectedItem);
                                if (listeningTo.length() == 0)
                                    listeningTo =
                                            getString(R.string.listening_to,
                                                    ActivityIndex.getTitle(this,
                                                            listeningToFallbackResId));
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null)
                            startActivity(sendIntent);
                    }
                    break;
                }
                case Menu.FIRST + 5: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(track);
                        if (selectedItem != null) {
                            // The item is remembered before the progress dialog opens, because
                            // `onPrepareDialog` for id 3 reads it to start the matching info
                            // fetch.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 14:
                case 15:
                    playTrack(track);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause is sent only when the row is the current track of the list the service
                    // is playing.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(track)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(
                                audioService.getPauseAction(), null,
                                this, audioService.getClass());
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(track)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        serviceIntent = new Intent(
                                audioService.getStopAction(), null,
                                this, audioService.getClass());
                    }
                    break;
                case 18:
                    // Progress is reset to 0 for this URL in the cache. If the row is the track
                    // now loaded, the player also seeks to 0. The rows redraw only if something
                    // was reset.
                    if (audioService != null && playlist != null) {
                        boolean reset = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getUrl(track), 0);
                            reset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(track), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(track);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            // Without a bound cache service the download is requested through a
                            // service intent, flagged not to auto-play; otherwise the bound
                            // service downloads directly.
                            if (audioCacheService == null) {
                                serviceIntent = new Intent(
                                        "com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI",
                                        selectedItem.url);
                                // don't autoplay
                                serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY",
                                        false);
                            } else {
                                audioCacheService.download(selectedItem.url);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(track);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.url);
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(track);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                serviceIntent = new Intent(
                                        "com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI",
                                        selectedItem.url);
                            } else {
                                audioCacheService.deleteCached(selectedItem.url);
                            }
                        }
                    }
                    break;
                }
                // Download-then-play builds a play intent for this row. It carries the track
                // index, playlist id, the manager's prefix, the title and a nested PendingIntent
                // that reloads the playlist from its file. The play intent goes to the cache
                // service to fire when the download completes.
                case 11: {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(track);
                        if (selectedItem != null && selectedItem.isDownloadable()
                                && !selectedItem.type.isLiveStream()) {
                            // The pending intent gets its own request code from IdGenerator.next
                            // so it does not replace another pending intent with equal extras.
                            int pendingId = IdGenerator.next();
                            Playlist fromPlaylist = playlist;
                            String audioName = selectedItem.title;
                            Intent playIntent =
                                    new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY",
                                            null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", track);
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                            if (fromPlaylist != null)
                                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID",
                                        fromPlaylist.id);
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio621923_PlaylistManager.getPrefix());
                            if (audioName != null && !audioName.isEmpty())
                                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", audioName);
                            Intent loadPlaylistIntent =
                                    Audio621923_PlaylistManager.buildLoadIntent(this,
                                            "Audio621923_playlist.json");
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(),
                                            loadPlaylistIntent, 0));
                            // A null PendingIntent ends in an error toast and no download.
                            PendingIntent pendingIntent =
                                    PendingIntent.getService(this, pendingId,
                                            playIntent, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(selectedItem.url, false, true,
                                            pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI",
                                            selectedItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            if (serviceIntent != null) {
                startService(serviceIntent);
            }
            // Every group handled here reports true, even when a guard stopped the action.
            handled = true;
        } else {
            return super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds "title (artist, album, year)" from the parts present, then appends the item's link if
     * it has one, and wraps the result in `listening_to`. For example, title "Song", artist
     * "Band", no album and year "1999" give "Song (Band, 1999)". Without a title, the URL alone is
     * used.
     */
    private String getNowPlayingText(AudioItem selectedItem) {
        String detailText = "";

        if (selectedItem != null) {
            String title = selectedItem.title;
            if (title != null && title.length() > 0) {
                String artist = selectedItem.artist;
                String album = selectedItem.album;
                String year = selectedItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    detailText = title + " (";
                    if (hasArtist) {
                        detailText += artist;
                        if (hasAlbum) {
                            detailText += ", " + album;
                        }
                        if (hasYear)
                            detailText += ", " + year;
                    } else if (hasAlbum) {
                        detailText += album;
                        if (hasYear)
                            detailText += ", " + year;
                    } else if (hasYear) {
                        detailText += year;
                    }
                    detailText += ")";
                } else {
                    detailText = title;
                }
                // append the item's link if it has one to share
                if (selectedItem.hasUrl()) {
                    String link = selectedItem.url;
                    if (detailText.length() > 0)
                        detailText += " ";
                    detailText += link;
                }
            } else {
                String trackName = selectedItem.url;
                if (trackName != null && trackName.length() > 0)
                    detailText = selectedItem.url;
            }
        }

        return getString(R.string.listening_to, detailText);
    }

    // updates seek bar and elapsed time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * True only when the service is bound, a playlist is shown and both describe the same
     * playlist; most control updates depend on it.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // blinks the elapsed time while paused
    private BlinkTimer timeBlinker =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView == null)
                        return;

                    currentTimeView.setVisibility(
                            timeVisible ?
                                    View.VISIBLE :
                                    View.INVISIBLE);
                    timeVisible = !timeVisible;
                }
            });

    private void stopTimeBlink() {
        if (timeBlinker != null) {
            // The blinker is stopped only when the label exists, and the label is left visible so
            // it does not stay hidden.
            if (currentTimeView != null) {
                timeBlinker.stop();
                // leave elapsed time visible
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // shuffle
            playlist.shuffleMode = shuffleMode;
            // The displayed list is shuffled first. The service list is shuffled only if its order
            // then differs, so a list shared by both, after `onServiceConnected` adopted it, is
            // not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is saved under "PLAYLIST_MODE" with a synchronous `commit`, and
                // `getShuffleMode` reads it back before any other source.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null)
            return;

        switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            // Shuffle keeps the current icon and tints it primary; the other modes restore the
            // plain icon with the secondary tint.
            case SHUFFLE:
                indicator.setColorFilter(primaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // Repeat mode is set on the service and the displayed list separately and saved under
            // "REPEAT_MODE".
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

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK swaps in the repeat-one icon. ONE_TRACK and ALL_TRACKS are tinted primary,
            // and OFF is tinted secondary.
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The time and title views are found lazily and cached, because `onStop` and `playTrack` clear
     * `titleView` and `seekBar` to force a fresh lookup.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is stored even when the view is missing, so it survives into saved state.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean playState) {
        // Pause shows only when playback is requested and the service plays this list; in every
        // other case play shows. Exactly one of the two is visible when both exist.
        boolean playing = playState && isServicePlaylistCurrent();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The selection moves even if playback cannot start, and the item comes from the
            // adapter at the same index.
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }

        // Playing needs both an item and a bound service. The displayed list goes to the service
        // first, with auto-play off, and the play intent carries the index.
        if (item != null && audioService != null) {
            // go via the service to play the track
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);
            startService(intent);
            // make sure we'll reset next update
            titleView = null;
            // The same intent binds the service when no binding exists yet; otherwise the seek bar
            // is synced right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    private void updateSeekBarState() {
        // The bar is looked up on every call because `onStop` clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                // The maximum is the track duration. The title is replaced only when no title view
                // is cached or the status is missing or `no_track`. A position or duration of -1
                // shows "0:00".
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    String time;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int totalMillisecs = audioService.getDuration();
                    time = totalMillisecs != -1 ?
                            TimeFormatter.format(totalMillisecs) : "0:00";
                    setTotalTime(time);
                    // The progress updater starts only while playing, and it stops itself once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Dragging seeks only when the service plays this list, but the elapsed
                        // label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isServicePlaylistCurrent())
                                audioService.seekTo(progress);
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
                // When the service is not playing this list, every control returns to its idle
                // state and the rows redraw to drop their play marks.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Attaches or updates the adapter, restores the saved scroll position, starts a cache sync
     * when the cache service is bound, and runs the one-time auto-play when the player service is
     * already bound.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio621923));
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
            cacheTask.activity = Audio621923.this;
            cacheTask.execute();
        }

        // start play if necessary
        if (playlist != null && audioService != null) {
            // decide where to start play depending on the auto-play track and flag
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else {
                    if (audioService.isPaused() && !servicePlaylistMatches) {
                        // service is paused on a different list
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else {
                    if (audioService.isPaused() && !servicePlaylistMatches) {
                        // service is paused on a different list
                        playTrack(0);
                    }
                }
            } else {
                // With no auto-play pending, both flags are left as they are.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Mode preferences live in a named file, separate from the activity's own preferences used
        // for the list position.
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // `loadRepeatMode` yields null only when no preferences object is returned, since it
        // defaults to OFF, so the stored choice normally wins over the playlist and the service.
        Playlist.RepeatMode mode = loadRepeatMode();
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // `valueOf` throws if the stored name is not a current constant.
        return prefs != null ?
                Playlist.RepeatMode.valueOf(
                        prefs.getString("REPEAT_MODE",
                                Playlist.RepeatMode.OFF.name())) :
                null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(
                        prefs.getString("PLAYLIST_MODE",
                                Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }

    private void restoreListPosition() {
        // `getPreferences` uses this activity's private file, where `saveListPosition` writes
        // "listIndex"; 0 is the default.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is saved; when none is fully visible, NO_POSITION
            // becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's player state and current index are saved alongside the
                        // scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share becomes an always-visible action with its icon, or is removed when disabled.
        if (showShareAction) {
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
        // The refresh item is cached so progress can be shown on it. If progress was requested
        // before the menu existed, it starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subItem =
                        subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh saves the scroll position before expanding, so the rebuilt list can
                // return to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Share prefers the service's now-playing text plus its link. Without a loaded track
            // it uses the displayed list's current item, and it finally falls back to the activity
            // title.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0 &&
                            !currentTrackTitle.equals(getString(R.string.no_track))) {
                        listeningTo =
                                getString(R.string.listening_to, currentTrackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.hasUrl()) {
                        String link = currentItem.url;
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += link;
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        listeningTo = getNowPlayingText(currentItem);
                    }
                }
                if (listeningTo.length() == 0)
                    listeningTo =
                            getString(R.string.listening_to, ActivityIndex.getTitle(this,
                                    listeningToFallbackResId));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle choices leave `handled` false, so the superclass also receives the
                // selection.
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat choices from the menu apply only when a playlist is shown.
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
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621923_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event", the lower-cased "Audio" followed by "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Passes the key "material" to the shared helper.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void showToast(String text) {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            if (defaultToast == null)
                defaultToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (defaultToast != null) {
                defaultToast.setText(text);
                defaultToast.show();
            }
        }
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        // Swatches equal to 0xFFFFFFFF leave the controls bar colour unchanged, but the dark
        // colour is still applied as the tint.
        if (primaryColor != 0xFFFFFFFF) {
            toolbarColor = primaryColor;
            LinearLayout controlBar =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primaryDarkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A colour of -1 means the tint comes from the toolbar theme; if that attribute is absent,
     * `primaryColor` keeps its previous value. The secondary colour is derived from the theme and
     * the primary, or equals the primary. Playback controls, title and times take the primary
     * tint; shuffle and repeat take the secondary.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            // determine highlight color
            int theme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (theme != 0) {
            // fade secondary color
            secondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, theme),
                            primaryColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, valid row, not a live stream, and a ringtone
     * only when `hasTelephony` is true. Only then is the item, folder and type sent to
     * `SetRingtoneService`. Each failure shows its own toast.
     */
    private void setAsSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // A ringtone is refused when hasTelephony returns false.
                if (!hasTelephony() && type ==
                        RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        int resId;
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
                // Only the three `RingtoneManager` types reach here from `setAsSound`; any other
                // type throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.action.SAVE",
                null, this, Audio621923_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
                "Audio621923_playlist.json");
        // The manager's static current playlist is set before the save request, because the SAVE
        // action carries only a file name.
        Audio621923_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which leads to an
     * expansion. A stored list older than `maxAgeInMillisecs` is what `onCreate` treats as stale.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.action.LOAD",
                null, this, Audio621923_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
                "Audio621923_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillisecs);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio621923_PlaylistManager.class);
        // The manager is seeded with an empty list carrying the name, modes and id, and the intent
        // names the four resource arrays. Results come back as PLAYLIST_EXPANDED, or ERROR with
        // ERROR_EXPANDING.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio621923/playlist_47";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        Audio621923_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621923_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621923_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621923_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621923_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
                "Audio621923_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // show progress on the refresh item until the request finishes
        showRefreshItem();
    }

    private boolean isDifferentFromLastHtml(String html) {
        // Null never counts as different, so a live item without a URL skips the metadata fetch.
        return html != null && !html.equals(lastBadHtml);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager myTelephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service this returns true; otherwise it is true only when the phone
        // type is not NONE.
        return myTelephonyManager == null ||
                myTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so this is always true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    private void showRefreshItem() {
        boolean startLater;
        // If the menu is not built yet, the flag defers the progress until `onCreateOptionsMenu`.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    private void hideRefreshItem() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Clears the task and pending item right away, then posts to the handler. The posted code
     * removes the progress dialog, fills the dialog strings from the item and its stream metadata,
     * and opens the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String infoText;
                    // Anything other than the shared empty metadata adds the song title below the
                    // item title, separated by a blank line, plus status, listener, peak, maximum
                    // and bitrate lines.
                    if (trackMetadata != null &&
                            trackMetadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            infoTitle = item.title + newline +
                                    newline + trackMetadata.getSongTitle();
                        } else {
                            infoTitle = item.title;
                        }
                        infoText = "";
                        // A non-zero status selects the online text.
                        infoText += getString(trackMetadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        infoText += newline;
                        infoText +=
                                getString(R.string.metadata_current_listeners,
                                        trackMetadata.currentListeners,
                                        trackMetadata.uniqueListeners);
                        infoText += newline;
                        infoText +=
                                getString(R.string.metadata_peak_listeners,
                                        trackMetadata.peakListeners);
                        infoText += newline;
                        infoText +=
                                getString(R.string.metadata_max_listeners,
                                        trackMetadata.maxListeners);
                        infoText += newline;
                        infoText +=
                                getString(R.string.metadata_bitrate,
                                        trackMetadata.bitrate);
                    } else {
                        infoTitle = item.title;
                        infoText = "";
                    }
                    infoShoutcast = infoText;
                    // Artist, album and year are cleared, so those sections stay hidden for this
                    // dialog.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so `restoreListPosition` can use it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // A running info fetch is cancelled so it cannot report back to a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request codes are the sound types sent by `trySetSound`. A cancelled request has
        // empty results and sets nothing, and the pending fields are cleared in every case.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent intent) {
        switch (requestCode) {
            // The write settings screen was opened with code 50; if the right is now granted, the
            // saved type and row are retried.
            case 50:
                // try again
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        trySetSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // nothing more to be done here
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists, the manager's saved status decides the refresh: EXPANDED expands
        // again and SAVED reloads with the one-day age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio621923_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a fetch is pending; `onCreate` treats its presence
        // as recovered state.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // keep track of the track info dialog if showing

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player service is bound once per start and the cache service whenever it is not
        // bound. Each receiver is registered only if its field is null, which `onStop` restores.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.mivorio.dev731714.app805204.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621923.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the player service connects this shows the idle state; `onServiceConnected` calls
        // it again.
        updateSeekBarState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable lists are saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio621923_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache sync is cancelled before unbinding, because it reads the cache service through
        // the activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopTimeBlink();
        // make sure we get these on restore
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 shows track info from the inflated view, which is kept for
            // `onPrepareDialog` and for saving the scroll offset. Both closing paths clear
            // `showingTrackInfo`.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                // Dialog 3 is an indeterminate wait for the info fetch. Cancelling it stops the
                // running task and removes the dialog, but only when a task exists.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled from the `info` strings. An empty title falls back to
        // `track_has_no_title`, and each other section hides its heading, line and text when its
        // string is empty.
        if (id == 2) {
            if (!showingTrackInfo || this.trackInfoView == null)
                return;

            TextView textView;
            View headingView;
            View lineView;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(infoTitle != null && infoTitle.length() > 0 ?
                        infoTitle :
                        getString(R.string.track_has_no_title));
            }

            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (infoArtist != null && infoArtist.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(infoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView theScrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    // Scrolling is posted so it runs after layout, when the scroll view knows its
                    // content height.
                    if (theScrollView != null) {
                        // after layout, scroll to last position
                        theScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                theScrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch that suits the pending item. Live streams query stream
            // metadata unless the URL matches `lastBadHtml`, in which case empty metadata is
            // shown; assets go to an asset task; everything else goes to a stream info task.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // live streams: query stream metadata unless this location failed before
                    if (isDifferentFromLastHtml(item.url)) {
                        this.pendingItem = item;
                        Audio621923Closure16 listener = new Audio621923Closure16(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        currentTask = task;
                        task.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                Audio621923Closure17 listener = new Audio621923Closure17(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;
                    try {
                        String location = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // Assets sit under the playlist folder when one is set; for example,
                        // folder "music" and URL "a.mp3" open "music/a.mp3".
                        String useFileName = folder != null && !"".equals(folder)
                                ? folder + "/" + location : location;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(useFileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio621923Closure18(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                currentTask = task;
                task.execute(new String[]{item.url});
                return;
            }
            // With no pending item, for example after recreation without one, a runnable built
            // from the activity is posted instead.
            if (handler != null) {
                handler.post(new Audio621923Closure19(this));
            }
        }
    }

    @Override
    public void onItemClick(int itemPosition) {
        // Negative positions are ignored; any other tap plays that row through `playTrack`.
        if (itemPosition < 0)
            return;

        playTrack(itemPosition);
        getEventName();
        getActivityTitleForAnalytics();
    }

}
