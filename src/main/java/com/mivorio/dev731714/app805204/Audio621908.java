/*
 * Runs a screen that shows an audio playlist in a RecyclerView and drives playback through a bound
 * AudioService and an AudioCacheService. When the track resources call for expansion, the playlist
 * comes from Audio621908_PlaylistManager, a separate service that loads, expands and saves a JSON
 * file and passes results back through its static current playlist and local broadcasts; otherwise
 * it is built directly from resource arrays. Taps on the controls, rows, context menu and options
 * menu become service intents or direct service calls, and the services' broadcasts return through
 * inner receivers that update the seek bar, times, title and rows. Services are bound and
 * receivers registered in onStart and released in onStop, so service-driven UI updates only arrive
 * between those two calls. Shuffle and repeat choices persist in shared preferences, and a
 * background CacheSyncTask reconciles cache records with files on disk and with what the service
 * is playing.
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
 * The activity itself is the click listener for the control buttons and, through PlaylistAdapter,
 * the row click and row context-menu listener, so onClick, onItemClick and onCreateItemContextMenu
 * all run on the UI thread against the same shared fields.
 */
public class Audio621908 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Constants for request codes
    private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * These three request codes are stored in pendingRequestCode and matched in
     * applySoundWithPermission and onRequestPermissionsResult; each selects one RingtoneManager
     * type (ringtone, notification or alarm) when the sound is finally applied.
     */
    private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int SET_ALARM_PERMISSION_REQUEST = 3;

    // Context menu groups
    private static final int MENU_GROUP_AUDIO_RINGTONES = 1;
    /**
     * The group id of a context menu item picks the action in onContextItemSelected, while the
     * item id carries the track index. onCreateItemContextMenu adds groups 1 to 4 and 6;
     * onContextItemSelected also dispatches the download and play-item groups when it sees them.
     */
    private static final int MENU_GROUP_AUDIO_NOTIFICATION_SOUNDS = 2;
    private static final int MENU_GROUP_AUDIO_ALARM_SOUNDS = 3;
    private static final int MENU_GROUP_AUDIO_SHARE = 4;
    private static final int MENU_GROUP_AUDIO_TRACK_INFO = 6;
    private static final int MENU_GROUP_AUDIO_DOWNLOAD_PLAY = 11;
    private static final int MENU_GROUP_AUDIO_DOWNLOAD = 12;
    private static final int MENU_GROUP_AUDIO_DOWNLOAD_CANCEL = 13;
    private static final int MENU_GROUP_AUDIO_PLAY_ITEM_PLAY = 14;
    private static final int MENU_GROUP_AUDIO_PLAY_ITEM_RESUME = 15;
    private static final int MENU_GROUP_AUDIO_PLAY_ITEM_PAUSE = 16;
    private static final int MENU_GROUP_AUDIO_PLAY_ITEM_STOP = 17;
    private static final int MENU_GROUP_AUDIO_PLAY_ITEM_RESTART = 18;
    private static final int MENU_GROUP_AUDIO_DOWNLOADED_REMOVE = 19;

    // Static fields
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ActivityHelper parentReachabilityChecker = new MivorioActivity.ActivityHelper();
    /**
     * Holds the last toolbar swatch colour from onToolbarSwatchReady; it is left alone when the
     * swatch is 0xffffffff.
     */
    private int toolbarColor;
    /**
     * Mirrors whatever setTrackTitle last showed. Several places compare it with the no_track
     * string to tell a real title from the placeholder, and it is saved and restored with the
     * instance state.
     */
    private String statusText;

    // Reusable classes
    private AudioServiceReceiver audioReceiver;
    /**
     * Receives the playback service's local broadcasts, registered in onStart for state, position,
     * now-playing text, track and error actions. Every branch updates only this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing action simply matches none of the string comparisons below, so such an
            // intent is ignored.
            String action = intent.getAction();

            // If this playlist isn't the one being played, ignore all notifications
            if (!isServicePlaylistCurrent()) {
                return;
            }

            // A state change resets or refreshes the seek bar, times, title, play/pause buttons
            // and blink timer to match the new state, then redraws the list rows.
            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");

                int playerType = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the STATE extra is missing or is not a constant name, so
                // the sender must always put a valid PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again here before being
                        // reset to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        resetTimeBlink();

                        // The title is cleared only when a real title is showing; when the
                        // placeholder is showing it is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        resetTimeBlink();
                        break;
                    // While paused the blink timer toggles the current time text on and off;
                    // Playing, Preparing and Stopped all call resetTimeBlink, which stops it and
                    // leaves the text visible.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing shows the service's now-playing text at once and resets position
                    // to 0:00, before any POSITION_CHANGED broadcast arrives.
                    case Preparing:
                        // Display the selected track
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseVisibility(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row matches the new player
                // state.
                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlayerState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                // Whatever text was chosen also becomes statusText through setTrackTitle.
                setTrackTitle(text);
            } else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Handles results from Audio621908_PlaylistManager. The manager hands playlists over through
     * its static getCurrentPlaylist, so each branch reads that after the broadcast rather than
     * from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A loaded playlist replaces the field, takes on the current shuffle and repeat modes,
            // is merged with the service state, shown, and saved back through the manager.
            if ("com.mivorio.dev731714.app805204.Audio621908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service's list with
                // the old playlist. It is true when the service has no playlist or plays the same
                // one, and false when there is no service yet, so the hand-off below only runs
                // with a non-null audioService.
                boolean wasPlayingSame = false;
                if (audioService != null) {
                    Playlist nowPlaying = audioService.getPlaylist();
                    if (nowPlaying != null) {
                        wasPlayingSame = nowPlaying.isSamePlaylist(playlist);
                    } else {
                        wasPlayingSame = true;
                    }
                }

                // Modes are read before the swap because getRepeatMode and getShuffleMode fall
                // back to the playlist field when preferences give nothing.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Null means the manager published no playlist; the branch then changes nothing on
                // screen.
                Playlist loaded = Audio621908_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergeTitles copies the service's current index and player state into the new
                    // list and gives that list to the service.
                    mergeTitles(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the merged playlist, with its modes, back to the same JSON file
                    // through the manager.
                    savePlaylist();

                    // Reached only with a non-null audioService (see wasPlayingSame above);
                    // startIndex is reset to 0 each time the service gets a new list.
                    if (wasPlayingSame) {
                        // Since playlist changed, send it to audio service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls are refreshed after the swap because isServicePlaylistCurrent
                    // now compares against the new playlist.
                    updatePlaybackUi();
                    if (audioService != null && isServicePlaylistCurrent()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app805204.Audio621908.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingSame = false;
                if (audioService != null) {
                    Playlist nowPlaying = audioService.getPlaylist();
                    if (nowPlaying != null) {
                        wasPlayingSame = nowPlaying.isSamePlaylist(playlist);
                    } else {
                        wasPlayingSame = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio621908_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeTitles(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlayingSame) {
                        // Since playlist changed, send it to audio service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is stopped even when no expanded playlist was published, so a failed
                // expansion does not leave it running.
                endRefreshSpinner();
            } else if ("com.mivorio.dev731714.app805204.Audio621908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.Audio621908.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; an unknown name makes valueOf
                // throw. Only ERROR_EXPANDING acts here, by stopping the refresh spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            endRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Runs off the UI thread to bring cache records in line with files on disk and with what the
     * service is playing, then redraws the list if any record changed. It is started when the
     * cache service connects and from refreshAdapter, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(); doInBackground reads playlist, audioService, cacheService
         * and recyclerView through it.
         */
        Audio621908 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Set whenever a cache record is rewritten; onPostExecute redraws the rows only when
            // it is true.
            boolean changed = false;

            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (currentPlaylist != null && activity.cacheService != null) {
                // With caching off, hasFileCached is always false below, so pinned items lose
                // their pin and DOWNLOADED items fall back to NONE.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // so no row matches it and any row still marked PLAYING or STREAMING is
                    // stopped.
                    boolean isCurrent = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = (isCurrent ? audioService.getCurrentItem() : AudioItem.empty());

                    int count = currentPlaylist.size();
                    // isCancelled() is checked on each pass so cancel(true) from onStop ends the
                    // loop early.
                    for (int ix = 0; ix < count && !isCancelled(); ix++) {
                        AudioItem item = currentPlaylist.getItem(ix);
                        if (item != null) {
                            String key = item.url;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Tracks with no cache record are skipped, except that the service's
                            // current item still gets its playback state below.
                            if (activity.cacheService.containsItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                                // Make sure pin info matches file
                                if (cacheItem.cached) {
                                    // Is pinned file cached?
                                    boolean hasFileCached = (keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            ? new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()
                                            : false;

                                    // A pinned record whose file is missing, or whose caching is
                                    // off, loses its pin; for example a pinned "a.mp3" deleted
                                    // from the cache folder becomes unpinned.
                                    if (!hasFileCached) {
                                        activity.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else {
                                    // An unpinned record already marked DOWNLOADED is pinned if
                                    // its file exists, otherwise reset to NONE; both outcomes
                                    // count as a change.
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFileCached = (keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                                ? new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()
                                                : false;
                                        if (hasFileCached) {
                                            activity.cacheService.setItemFlag(key, true);
                                        } else {
                                            activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Check state
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, QUEUED items start downloading unless
                                // they are live streams or not downloadable. The state tested is
                                // the one read from cacheItem before the updates above.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentItem)) {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets its state from the service: STREAMING or
                            // PLAYING while it plays, PAUSED while paused. Any other service state
                            // leaves the record as it is.
                            if (isCurrent && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file checks run; playback states
                    // and auto-download are not touched.
                    int count = currentPlaylist.size();
                    for (int ix = 0; ix < count && !isCancelled(); ix++) {
                        AudioItem item = currentPlaylist.getItem(ix);
                        if (item != null) {
                            String key = item.url;
                            if (activity.cacheService.containsItem(key)) {
                                // Make sure pin info matches file
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    // Is pinned file cached?
                                    boolean hasFileCached = (keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            ? new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()
                                            : false;

                                    if (!hasFileCached) {
                                        activity.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasFileCached = (keepCached && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            ? new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists()
                                            : false;
                                    if (hasFileCached) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // No cache service
                AudioCacheService service = activity.cacheService;
            }

            // The result is boxed so it can pass through the raw AsyncTask's Object return type.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast relies on doInBackground always returning a Boolean.
            Boolean changed = (Boolean)result;
            // A cancelled task leaves the list alone, since the screen may already be stopped.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    private CacheSyncTask cacheSyncTask;

    /// Create the message that the listening_to string wants
    private String buildNowPlayingText(AudioItem item) {
        // Builds the share text for one item and wraps it in the listening_to string. With title
        // "Song", artist "A", no album and year "1999", details become "A, 1999" and the title
        // "Song (A, 1999)"; if the item has a URL, a space and the URL follow. With no title the
        // URL is used alone, and with neither the empty message is still passed to listening_to.
        String msg = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                // Append the available details in parentheses
                if (hasArtist || hasAlbum || hasYear) {
                    String details = "";
                    if (hasArtist) {
                        details = item.artist;
                    }
                    if (hasAlbum) {
                        details = details.length() > 0 ? details + ", " + item.album : item.album;
                    }
                    if (hasYear) {
                        details = details.length() > 0 ? details + ", " + item.year : item.year;
                    }
                    title = title + " (" + details + ")";
                }

                if (item.hasUrl()) {
                    // The title is never empty here, so a space always separates it from the URL.
                    msg = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    msg = title;
                }
            } else if (item.url != null && item.url.length() > 0) {
                // Otherwise, show the url
                msg = item.url;
            }
        }
        return getString(R.string.listening_to, msg);
    }

    /**
     * Second step of setting a sound: asks for storage write access if needed, then applies it.
     * The sound argument carries the track index from the context menu, not a sound type. The
     * pending fields outlive this call, because the answer arrives later in
     * onRequestPermissionsResult, which reads pendingSoundType.
     */
    private void applySoundWithPermission(int requestCode, int sound) {
        pendingRequestCode = requestCode;
        pendingSoundType = sound;

        // Storage permission not yet granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses pendingRequestCode, which holds the same request code
                                // passed in, so the answer comes back to the matching case in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio621908.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, drops the pending request so a
                                // later permission answer cannot apply an old track.
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);

            } else {
                // With no rationale to show, the system prompt is requested straight away with the
                // same request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returns without clearing the pending fields; onRequestPermissionsResult uses and
            // then clears them.
            return;
        }

        // Permission is already granted, so the stored request code picks the RingtoneManager type
        // and the stored track index is applied at once.
        switch (pendingRequestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST:
                setSoundType(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                break;
            case SET_NOTIFICATION_PERMISSION_REQUEST:
                setSoundType(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SET_ALARM_PERMISSION_REQUEST:
                setSoundType(pendingSoundType, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Cleared after use so onActivityResult and onRequestPermissionsResult cannot replay this
        // request.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    // Local vars
    private boolean playlistExpandable;
    /**
     * True on a fresh launch that did not come from a notification. It is consumed, played or not,
     * by refreshAdapter or onServiceConnected once both a playlist and the service exist.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;

    /**
     * Asks the playlist manager to load the JSON playlist file, passing maxAge in milliseconds.
     * The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver,
     * so that receiver must be registered (onStart) to see it.
     */
    private void loadPlaylist(long maxAge) {
        // Load latest playlist data, refreshing if not updated recently
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621908.PlaylistManager.action.LOAD", null, this, Audio621908_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621908_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // UI
    protected RecyclerView recyclerView;
    /**
     * Created in onCreate; restoreListPosition and saveListPosition do nothing while it is null.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The options menu refresh item; null until onCreateOptionsMenu runs, or when refresh is
     * removed because needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the spinner was requested before the refresh item existed, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Passed to ActivityIndex.getTitle when a share message would otherwise be empty.
     */
    int fallbackTitleRes = -1;

    // Track Info
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; null until
     * the track info dialog is first built.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area; captured in onSaveInstanceState and reapplied in
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what onPrepareDialog shows; each empty or null value hides its
     * heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * The item whose details are being fetched. onPrepareDialog reads it to start the fetch, and a
     * non-null value saved across recreation makes onCreate load with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, cancelled from the waiting dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live stream's URL in isNewHtml; a new metadata fetch starts only when they
     * differ. It is saved and restored across recreation.
     */
    volatile String lastHtml;

    /**
     * Static entry point that takes the activity explicitly and forwards to the private
     * showTrackInfo.
     */
    static void showStreamMetadata(Audio621908 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    // Shows the track info dialog on the UI thread
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Get rid of any reference to task
        infoTask = null;
        pendingItem = null;

        // Work is posted to uiHandler, which was created with the activity, so the dialog calls
        // run on the UI thread even when this method is called from elsewhere. The task and
        // pending item were cleared first so the waiting dialog's cancel listener no longer acts
        // on them.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAITING_FOR_INFO);

                    String metadataText = "";
                    // The empty marker is compared by reference, so metadata must be the exact
                    // TrackMetadata.empty() instance to be treated as "no metadata".
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        String description = metadata.getSongTitle();
                        // A non-empty song title goes under the item title after a blank line,
                        // e.g. "Radio X", two separators, then "Song Y".
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + separator + separator + description;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();
                        // A non-zero status picks the online text; the other lines format listener
                        // counts and bitrate into their string resources, one per line.
                        builder.append(getString((metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) + separator);
                        String part = "";
                        part = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        builder.append(part + separator);
                        part = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        builder.append(part + separator);
                        part = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        builder.append(part + separator);
                        part = getString(R.string.metadata_bitrate, metadata.bitrate);
                        builder.append(part);
                        metadataText = builder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // a stream's details appear under the shoutcast and description sections.
                    trackInfoShoutcast = metadataText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog makes the framework call onPrepareDialog, which fills the views
                    // from the fields set above.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.url);
                }
            });
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Music Control Buttons
    private AudioService audioService;
    /**
     * Runs when the playback service binds: stores the service, refreshes the controls, reconciles
     * the playlist with the service's, and starts any pending auto-play. A null from
     * serviceRef.get() leaves audioService null, and the later null checks skip the service work.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; any other binder type would throw
            // ClassCastException here.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Called before the playlist reconciliation, so when the service holds another list
            // the controls first show the idle state.
            updatePlaybackUi();

            // If the service was paused on this playlist, the time starts blinking as it does in
            // the Paused broadcast.
            if (audioService != null && isServicePlaylistCurrent()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Three cases: the service has no list, so it takes ours without auto-play; the
            // service plays the same list, so its copy replaces ours and the adapter switches to
            // it; or it plays another list, which is left untouched.
            if (playlist != null && audioService != null) {
                Playlist nowPlaying = audioService.getPlaylist();
                if (nowPlaying == null || nowPlaying.size() == 0) {
                    // If we don't have one, send it to audio service
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(nowPlaying)) {
                    // Keep using most up to date version
                    playlist = nowPlaying;
                    // The service's copy is adopted because it carries the live current index and
                    // player state.
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(nowPlaying);
                    }
                }

                // Read as isPreparing() || (isPaused() && not the same list), by operator
                // precedence. So a service paused on another screen's list lets auto-play take
                // over, while one that is playing anything does not.
                boolean mayPlay = audioService.isPreparing() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                // An explicit AutoPlayTrack from the launch intent wins over default auto-play;
                // both are consumed here whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Auto-play with default track
                    int autoPlayIndex = 0;
                    if (mayPlay) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed after connecting, since getShuffleMode and getRepeatMode can
            // fall back to the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private PlaylistLoader serviceLoader;
    /**
     * Set when the cache service binds; CacheSyncTask, refreshAdapter and the context-menu
     * download actions check it for null and fall back to service intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Binds the cache service, points it at "audio_cache.dat", merges in this screen's
     * "Audio621908_cache.dat", then starts a sync pass over the current playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            // switchFile comes before mergeFile, so the screen's records are merged into the
            // shared file that is now active.
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Audio621908_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio621908.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears only the bound flag; cacheService keeps its reference.
            cacheBound = false;
            serviceLoader = null;
        }
    }; // Cache


    // Remember settings and last selected index and active state
    private SharedPreferences getPrefs() {
        // A named preferences file shared by every instance, so shuffle and repeat choices carry
        // over; getPreferences, used for the list position, is per activity class instead.
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored. An unknown stored name makes valueOf throw. The
     * result is null only when getPrefs returns null, which is when getRepeatMode falls back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Same pattern as loadRepeatMode, with SEQUENTIAL as the default under the "PLAYLIST_MODE"
     * key.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the row index saved by saveListPosition, or 0 if none was saved. It is called
     * from refreshAdapter, so every playlist swap snaps back to that row.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the first fully visible row together with the playlist's player state and current
     * index. NO_POSITION, for example an empty list, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        // Save state and current track
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit() writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * The list shown in the adapter. It is replaced by manager broadcasts, built in onCreate, or
     * swapped for the service's own copy on connect, so other code must reread it rather than keep
     * a reference.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means nothing is pending. Despite its name, pendingSoundType holds the track index whose
     * sound is being set, and both fields are cleared after each request finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;

    /**
     * Defaults used until applyToolbarColors replaces them in onCreate and onToolbarSwatchReady;
     * accent colours the transport buttons and times, tint the shuffle and repeat indicators.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * serviceBound becomes true in onServiceConnected; bindRequested stops onStart from binding
     * again while a bind is still pending, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Each flag gates its context-menu entry in both onCreateItemContextMenu and
     * onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flips on each blink tick so the current time alternates between visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Recorded once in onCreate from the default display.
     */
    private int displayRotation = -1;

    // Config items
    private int autoPlayTrack = -1;

    /**
     * Declared and never assigned in the code here.
     */
    private ServiceConnection cacheServiceConnectionPlaceholder;

    /**
     * While paused, each tick toggles the current time view; resetTimeBlink stops the timer and
     * forces the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while the service is
     * playing, so pausing or stopping ends the loop after the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // -1 from getPosition means no position; the time then shows 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }

                    // The next tick is posted on the seek bar, so it runs on the UI thread.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Constants
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_WAITING_FOR_INFO = 3;

    /**
     * Brings the controls in line with the service: idle reset when there is no service or it
     * plays another list, otherwise seek range, position, times, title, seek listener and
     * play/pause button.
     */
    private void updatePlaybackUi() {
        // If we haven't inflated MusicControls yet, skip this step
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // No seek bar means the music controls were never inflated, so nothing else is updated.
        if (seekBar == null) {
            return;
        }

        // Idle state: seek bar disabled at 0, both times at 0:00, the no_track title, and the play
        // button showing.
        if (audioService == null || !isServicePlaylistCurrent()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTimeBlink();
            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            seekBar.setEnabled(true);

            // Without a track, only the progress resets; the times and title are left as they
            // were.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // Show the current title if none is shown yet
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    // The service's title is taken only when the placeholder or nothing is
                    // showing, so a message set by an ERROR broadcast stays.
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }

                // A position of -1 shows as 0 and 0:00; otherwise the value feeds both the seek
                // bar and TimeFormatter.
                int pos = audioService.getPosition();
                String time = "";
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    time = TimeFormatter.format(pos);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);

                int duration = audioService.getDuration();
                time = "";
                // An unknown duration of -1 shows as 0:00 in the total time.
                if (duration != -1) {
                    time = TimeFormatter.format(duration);
                } else {
                    time = "0:00";
                }
                setTotalTimeText(time);

                // Starts the progressUpdater loop only while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is installed again on each call; only changes made by the user are
            // acted on, and the seek is forwarded only when the service plays this list.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServicePlaylistCurrent()) {
                            // Pass to service
                            audioService.seekTo(progress);
                        }

                        // The time text follows the thumb even when no seek is sent.
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Update to show current state
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * The main guard used across the screen: true only when both the service and the playlist
     * exist and the service plays the same list.
     */
    private boolean isServicePlaylistCurrent() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Takes over the current track and player state from the playlist the service is playing
    private void mergeTitles(Playlist newPlaylist) {
        // With no service playlist, the new list goes straight to the service. When the service's
        // list differs from the new one but has the same identity, the current index is carried
        // over; when it belongs to another playlist the method returns without handing anything
        // over. Player state is copied whenever the service has a list.
        if (audioService != null && newPlaylist != null) {
            Playlist nowPlaying = audioService.getPlaylist();
            if (nowPlaying != null) {
                Playlist.prepare();
                // At every call site here newPlaylist is the playlist field, so this asks whether
                // the service's list already equals the new one; if so, index alignment is
                // skipped.
                if (!nowPlaying.isEqualTo(playlist)) {
                    // A service playing another playlist keeps it; the return also skips
                    // setPlaylist below.
                    if (!nowPlaying.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if its item still matches the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as the same item and then by URL. For example, item "b.mp3" at 3 in the old
                    // list and at 5 in the new one gives index 5.
                    int index = nowPlaying.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(nowPlaying.getItem(index), audioService.getCurrentItem())) {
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
                    // An index not found in the new list (-1) leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Player state is copied even when the lists are equal, so the new list reports
                // whether the service is playing or paused.
                newPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset to 0 each time the service gets a new list.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Anything other than ringtone,
     * notification or alarm throws IllegalArgumentException; every caller here passes one of those
     * three.
     */
    private String soundTypeName(int rintoneType) {
        int resId = 0;
        switch (rintoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + rintoneType);
        }

        return getString(resId);
    }

    /**
     * Setting a sound requires external storage in the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * refreshSpinning so onCreateOptionsMenu calls this again once the item exists.
     */
    private void beginRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Always clears refreshSpinning, so a spinner requested before the menu existed will not start
     * later.
     */
    private void endRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * One Toast is reused, so a new message replaces the one showing instead of queueing behind
     * it; null or empty messages are ignored.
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
     * Works out the accent and tint colours and applies them to the controls. Accent is
     * statusBarColor, except that 0xffffffff takes the toolbar theme's primary colour; onCreate
     * passes -1, which is the same int, so it always starts from the theme.
     */
    private void applyToolbarColors(int statusBarColor) {
        if (statusBarColor == 0xffffffff) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context style = ThemeUtils.createThemedContext(this, toolbarThemeId);
                accentColor = ThemeUtils.getPrimaryColor(style);
            }
        } else {
            accentColor = statusBarColor;
        }
        // Tint starts equal to accent and is replaced by the theme's secondary colour only when a
        // toolbar theme resolves.
        tintColor = accentColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context style = ThemeUtils.createThemedContext(this, toolbarThemeId);
            tintColor = ThemeUtils.getSecondaryColor(style, accentColor);
        }

        // Play, pause, previous, next, title and times take the accent colour; the shuffle and
        // repeat indicators take the tint.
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

        TextView time = (TextView)findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(accentColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }
    
    /**
     * Final step of setting a ringtone, notification or alarm sound for one track. In order it
     * checks mounted storage, a playlist, a valid item, that the item is not a live stream, and
     * telephony for ringtones, showing a toast on the first failure. On success SetRingtoneService
     * does the work.
     */
    private void setSoundType(int trackIx, int type) {
        // The checks are nested, so only the first failing condition's toast appears.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIx) ? playlist.getItem(trackIx) : null;
                if (item != null) {
                    // Disallow for live streams
                    if (!item.type.isLiveStream()) {
                        // Notification and alarm sounds skip the telephony check; only the
                        // ringtone type needs a phone radio.
                        if (isTelephonyAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                            // The item, the playlist's asset folder and the RingtoneManager type
                            // are sent to SetRingtoneService, which reports back through the
                            // SetRingtoneService broadcasts.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String analyticsEventName() {
        String name = "Audio";
        return name.toLowerCase() + "_event";
    }

    /**
     * Puts the current playlist into the list and reruns the follow-up steps: scroll restore,
     * cache sync and one-time auto-play. Called after a direct build in onCreate and after each
     * manager playlist swap.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Make sure adapter is set
        if (recyclerView.getAdapter() == null) {
            // On first use the adapter is created with this activity as all three listeners and
            // the screen's row layout; later calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621908));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Restoring the scroll on every refresh means a reload jumps back to the saved row.
        restoreListPosition();
        // A playlist that arrives after the cache service connected is synced here.
        if (cacheService != null) {
            // A new sync task is started for each refresh when the cache service is already bound.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio621908.this;
            cacheSyncTask.execute();
        }

        // Without both a playlist and the service, the auto-play flags stay set and
        // onServiceConnected handles them later.
        if (playlist == null || audioService == null) {
            return;
        }

        // Same precedence as in onServiceConnected: the explicit AutoPlayTrack is played when the
        // service is preparing, or is paused on a different list.
        if (autoPlayTrack >= 0) {
            Playlist nowPlaying = audioService.getPlaylist();
            boolean wasPlayingSame = playlist.isSamePlaylist(nowPlaying);

            // Read as isPreparing() || (isPaused() && not the same list).
            if (audioService.isPreparing() || audioService.isPaused() && !wasPlayingSame) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        } else {
            // With nothing pending, the method returns before clearing autoPlayPending, which is
            // already false.
            if (!autoPlayPending) {
                return;
            }

            Playlist nowPlaying = audioService.getPlaylist();
            boolean wasPlayingSame = playlist.isSamePlaylist(nowPlaying);

            if (audioService.isPreparing() || audioService.isPaused() && !wasPlayingSame) {
                int autoPlayIndex = 0;
                playTrack(autoPlayIndex);
            }
        }
        // Auto-play is consumed once, whether or not playback started.
        autoPlayPending = false;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. The
     * expander's placeholder playlist, with the current modes and this class name as id, must be
     * published before the EXPAND intent starts so the manager has its settings.
     */
    private void expandPlaylist() {
        Intent dataIntent = new Intent("com.mivorio.dev731714.app805204.Audio621908.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621908_PlaylistManager.class);
        // The name, expand mode, modes and id set on the expander match those used for the direct
        // build in onCreate, so both paths give playlists with the same identity.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio621908/playlist_36";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // The manager reads this static current playlist when it handles EXPAND.
        Audio621908_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager gets resource ids for the track files, titles, descriptions and types rather
        // than their contents.
        dataIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621908_track_files);
        dataIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621908_track_titles);
        dataIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621908_track_descriptions);
        dataIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621908_track_types);
        dataIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621908_playlist.json");
        // The manager saves after expanding, so the PLAYLIST_EXPANDED branch of
        // PlaylistManagerReceiver does not save again.
        dataIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(dataIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast ends it.
        beginRefreshSpinner();
    }

    /**
     * Preferences decide first; the playlist, then the service, then SEQUENTIAL are used only when
     * loadShuffleMode returns null.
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
     * Applies a shuffle mode to both the local and the service playlists, updates the icon, stores
     * the mode in the shared preferences and shows the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list is reshuffled only if its order differs from ours. When the playlist
        // was adopted from the service they are the same object, so it is shuffled once, not
        // twice.
        Playlist nowPlaying = (audioService != null ? audioService.getPlaylist() : null);
        if (nowPlaying != null) {
            nowPlaying.shuffleMode = mode;

            // Switching back to SEQUENTIAL only sets the mode; the order is left as it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Were we shuffling the same list?
                boolean shuffledSame = false;
                // hasSameOrder is checked after the local shuffle above, so it compares against
                // the new local order.
                if (playlist != null) {
                    shuffledSame = nowPlaying.hasSameOrder(playlist);
                }
                if (!shuffledSame) {
                    nowPlaying.shuffle();
                }
            }
        }

        // Reset icon to show state
        updateShuffleIcon(mode);

        // Save to preferences so other instances can restore from it
        SharedPreferences prefs = getPrefs();
        // Stored under "PLAYLIST_MODE", the same key loadShuffleMode reads.
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and colours it with the accent; SEQUENTIAL and any other
     * mode reset the shuffle drawable and use the tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton mb = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (mb != null) {
            int color = 0;
            // A null mode would throw here, since switching on an enum calls its ordinal.
            switch (mode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                    mb.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                default:
                    mb.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    mb.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            mb.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same fallback order as getShuffleMode, ending with OFF.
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
     * Unlike shuffle, repeat goes to the service through setRepeatMode instead of through its
     * playlist, then to the local playlist, the icon and the "REPEAT_MODE" preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Send to service if available
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update playlist instance
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Reset icon to show state
        updateRepeatIcon(mode);

        // Save to preferences so other instances can restore from it
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable; ALL_TRACKS and OFF show the repeat drawable. Both
     * repeating modes use the accent colour and OFF uses the tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView mb = (ImageView)findViewById(R.id.indicator_repeat);
        if (mb != null) {
            int color = 0;
            // A null mode would throw here, as in updateShuffleIcon.
            switch (repeatMode) {
                case ONE_TRACK:
                    mb.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    mb.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mb.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case OFF:
                    mb.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                default:
                    mb.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    mb.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            mb.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True when the URL differs from the last stored value, which is when onPrepareDialog starts a
     * new metadata fetch; a null URL gives false.
     */
    private boolean isNewHtml(String sourceUrl) {
        boolean result = false;
        if (sourceUrl != null) {
            final String html = this.lastHtml;

            // Uses equals, so a null lastHtml gives true for any non-null URL.
            result = !sourceUrl.equals(html);
        }
        return result;
    }

    /**
     * Delegates to the static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    /**
     * Assumes telephony unless the system reports PHONE_TYPE_NONE; a missing TelephonyManager also
     * counts as available.
     */
    private boolean isTelephonyAvailable() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return result;
    }
    
    /**
     * First step for devices that need the modify-system-settings grant. It stores the pending
     * request and asks the user to open the system screen; onActivityResult with code 50 then
     * continues to applySoundWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int sound) {
        pendingRequestCode = requestCode;
        pendingSoundType = sound;

        // Ask the user to allow modifying system settings
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package URI opens the settings page for this app's package.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                        // Request code 50 is the one onActivityResult checks.
                        Audio621908.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        // Cancel
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, so the listener must switch on which; cancelling by
     * back or outside touch goes to the separate cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows exactly one of play and pause when both views exist. Pause shows only if the caller
     * says it is playing and the service plays this screen's list, so another screen's playback
     * shows play here.
     */
    private void updatePlayPauseVisibility(boolean playlistPlaying) {
        boolean isPlaying = playlistPlaying && isServicePlaylistCurrent();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Publishes the playlist through the manager's static slot, then sends SAVE with the same file
     * name loadPlaylist uses; the slot must be filled before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621908.PlaylistManager.action.SAVE", null, this, Audio621908_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621908_playlist.json");
        Audio621908_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until currentTimeView has been looked up, so an early call leaves the timer
     * untouched.
     */
    private void resetTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selects a track and asks the service to play it. The index is set on the playlist first, and
     * the item is read back through the adapter, which shares that index. With no adapter, no item
     * at that index, or no service, only the selection changes.
     */
    private void playTrack(int trackIx) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIx);
        }
        // recyclerView is used without a null check, so this relies on onCreate having found it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(trackIx);
        }
        // The service receives the whole playlist before the play intent, so the TRACK_INDEX extra
        // refers to this list.
        if (selectedItem != null && audioService != null) {
            // Update the service's playlist before playback starts
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Update the service with the starting point for the music "play"
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIx);
            startService(intent);

            // Forces setTrackTitle to look up the title view again.
            trackTitleView = null;

            // If audio service isn't bound in yet, bind it
            if (!serviceBound) {
                // Binding with the play intent makes onServiceConnected refresh the controls; when
                // already bound they are refreshed straight away.
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The time views are looked up lazily and cached, so calls made before the controls exist do
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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
     * statusText is updated even when the title view is missing, so later placeholder checks see
     * the intended text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Overrides
    @Override
    protected String getActivityTitleForAnalytics() {
        // The localised screen title used for analytics.
        int titleRes = R.string.Audio621908_activity_title;
        return getString(titleRes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of 0xffffffff leaves toolbarColor and the controls background unchanged; the
     * colours are reapplied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        // The music controls take the swatch as their background so they match the toolbar.
        if (toolbarColor != 0xffffffff) {
            this.toolbarColor = toolbarColor;

            // Apply to music controls if present
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyToolbarColors(statusBarColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views and listeners, restores the track info and refresh state, and picks the
     * playlist source: a manager load for expandable playlists, a direct build otherwise, or
     * waiting on a load already running. Services and receivers are attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Every receiver is registered and unregistered through this one manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        int title = R.string.Audio621908_activity_title;
        setToolbarTitle(title);

        boolean showingOnStart = false;
        boolean fromNotification = false;

        // Inflate the music controls stub
        ViewStub musicControlsContainer = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the controls layout; if inflation gives nothing, the container
        // is hidden.
        if (musicControlsContainer != null) {
            musicControlsContainer.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated view under the stub's own id, so later lookups of
            // R.id.music_controls find the controls.
            musicControlsContainer.setInflatedId(View.NO_ID);
            View controlsView = musicControlsContainer.inflate();
            // When inflation gives null the container is hidden; later lookups then find no
            // controls and updatePlaybackUi does nothing.
            if (controlsView == null) {
                musicControlsContainer.setVisibility(View.GONE);
            }
        }

        // Configure button actions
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
        ImageButton control = (ImageButton)findViewById(R.id.prev);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton)findViewById(R.id.next);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = (ImageButton)findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setOnClickListener(this);
        }

        // recyclerView is assumed to exist; several later methods use it without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restoring the track info fields lets onPrepareDialog refill the dialog after recreation,
        // and statusText puts the title back straight away.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running when the activity was recreated sets showingOnStart,
            // which forces a fresh playlist load below.
            if (pendingItem != null) {
                showingOnStart = true;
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

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack from the launch intent is honoured only on a fresh start, so
            // recreation does not replay the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification does not auto-play the first track.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is not already loading, an expandable playlist is loaded with a max age
        // of 24 * 60 * 60 * 1000 = 86,400,000 ms, the same value onRestart uses, or 0 while track
        // info is showing or being fetched. Otherwise the playlist is built here from resources.
        if (!Audio621908_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621908_track_types, R.array.Audio621908_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // A max age of 0 is passed when track info is showing or pending.
                long age = (showingTrackInfo || showingOnStart) ? 0 : 24 * 60 * 60 * 1000;

                loadPlaylist(age);
            } else {
                // Build the playlist from resources and load into adapter
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The name, modes, expand mode and id match expandPlaylist's, so directly built
                // and expanded playlists compare as the same playlist.
                builder.name = "Audio621908/playlist_36";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio621908_track_files, R.array.Audio621908_track_titles, R.array.Audio621908_track_descriptions, R.array.Audio621908_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();

                // With no service yet, refreshAdapter leaves auto-play pending for
                // onServiceConnected.
                refreshAdapter();
            }
        } else {
            // No savedInstanceState is new run
            if (savedInstanceState == null) {
                // A load is already running, so its result arrives through PlaylistManagerReceiver
                // once onStart registers it; only on a fresh start is expandability worked out
                // here.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621908_track_types, R.array.Audio621908_track_files);
                needRefresh = playlistExpandable;
            }

            // If the manager is expanding, the spinner is requested; refreshSpinning holds the
            // request until the menu exists.
            if (Audio621908_PlaylistManager.isExpanding(this)) {
                beginRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerLayout);

        // Records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 equals 0xffffffff as an int, so the colours start from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Binds the playback and cache services, registers the four local receivers, and shows the
     * idle controls until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a second bind from being made while the first is still pending;
        // onStop resets it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind is skipped while cacheBound is true; a pending cache bind is not tracked
        // the way bindRequested tracks playback.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, and onStop unregisters and nulls
        // it, so each start registers it exactly once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio621908.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio621908.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621908.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621908.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621908.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio621908.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Runs before any service connection, so the controls normally start in the idle state.
        updatePlaybackUi();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents. Previous and
     * next go to the service only when it plays this list, and otherwise just move the local
     * selection. Shuffle toggles and repeat cycles through its modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int viewId = view.getId();
        // Play hands this playlist to the service even if it was playing another, so the play
        // button always switches playback to this screen.
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Make sure the service plays this playlist
                audioService.setPlaylist(playlist);

                // Update the service with the starting point for the music "play"
                audioService.startIndex = 0;
                // The play intent carries the playlist's current index, or 0 with no playlist.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // The index comes from the local playlist, which is the list given to the service
                // just above.
                int trackIx = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIx);
                intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service is not on this list, previous only moves the local selection and
            // redraws the rows; nothing plays.
            if (isServicePlaylistCurrent()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // Without a playlist there is nothing to move, so an error toast is shown.
                if (playlist != null) {
                    playlist.previous();
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isServicePlaylistCurrent()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Two-way toggle: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();

            // Toggle shuffle
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
            Playlist.RepeatMode mode = getRepeatMode();

            // Cycle Repeat
            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent pickerIntent) {
        // Only request code 50, from requestWriteSettingsPermission, is handled here; every result
        // is also passed to super.
        switch (requestCode) {
            // Result of the write settings request
            case 50: {
                // Once the settings grant is present, the pending request continues to the storage
                // permission step with the same track index.
                if (canWriteSettings()) {
                    // Continue operation
                    if (pendingRequestCode != -1 && pendingSoundType != -1) {
                        // applySoundWithPermission stores the same values again and clears them
                        // when done.
                        applySoundWithPermission(pendingRequestCode, pendingSoundType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, pickerIntent);
    }

    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Row taps play the tapped track; negative positions such as RecyclerView.NO_POSITION are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        // Guards against a tap reported without a valid adapter position.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String event = analyticsEventName();
        getActivityTitleForAnalytics();
    }

    // Context Menu
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIx) {
        // Each entry's item id is the track index and its group id the action, which
        // onContextItemSelected decodes. Invalid indexes get no entries at all.
        if (playlist != null && playlist.isValidIndex(trackIx)) {
            AudioItem item = playlist.getItem(trackIx);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists.
                menu.add(MENU_GROUP_AUDIO_TRACK_INFO, trackIx, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in setSoundType.
            if (ringtoneMenuEnabled && isTelephonyAvailable()) {
                menu.add(MENU_GROUP_AUDIO_RINGTONES, trackIx, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_GROUP_AUDIO_NOTIFICATION_SOUNDS, trackIx, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_GROUP_AUDIO_ALARM_SOUNDS, trackIx, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_AUDIO_SHARE, trackIx, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Decodes a context menu choice: the item id is the track index and the group picks the
     * action. Unknown groups and an id of -1 go to super; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        // The item id holds the track index
        int trackIx = item.getItemId();

        // A track index of -1 means the entry did not come from this screen's rows.
        if (trackIx != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Setting a ringtone, notification or alarm is two steps: the system-settings
                // grant first if needed, then storage permission, with the track index carried in
                // pendingSoundType.
                case MENU_GROUP_AUDIO_RINGTONES: {
                    if (ringtoneMenuEnabled) {
                        // Depends on the modify system settings permission
                        if (canWriteSettings()) {
                            // The track index goes in as the sound argument and ends up in
                            // pendingSoundType.
                            applySoundWithPermission(SET_RINGTONE_PERMISSION_REQUEST, trackIx);
                        } else {
                            requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, trackIx);
                        }
                    }
                    break;
                }
                case MENU_GROUP_AUDIO_NOTIFICATION_SOUNDS: {
                    if (notificationMenuEnabled) {
                        // Depends on the modify system settings permission
                        if (canWriteSettings()) {
                            applySoundWithPermission(SET_NOTIFICATION_PERMISSION_REQUEST, trackIx);
                        } else {
                            requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, trackIx);
                        }
                    }
                    break;
                }
                case MENU_GROUP_AUDIO_ALARM_SOUNDS: {
                    if (alarmMenuEnabled) {
                        // Depends on the modify system settings permission
                        if (canWriteSettings()) {
                            applySoundWithPermission(SET_ALARM_PERMISSION_REQUEST, trackIx);
                        } else {
                            requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, trackIx);
                        }
                    }
                    break;
                }
                case MENU_GROUP_AUDIO_SHARE: {
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(trackIx);
                            if (selected != null) {
                                String msg = buildNowPlayingText(selected);
                                // buildNowPlayingText always wraps its text in listening_to; if
                                // the result is still empty, the screen title is used instead.
                                if (msg.length() == 0) {
                                    // Use activity name as fall-back
                                    String activityName = ActivityIndex.getTitle(this, fallbackTitleRes);
                                    msg = getString(R.string.listening_to, activityName);
                                }

                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                                intent = sendIntent;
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
                }
                // Live streams and undownloadable items are skipped. With the cache service bound,
                // download is called directly; otherwise a DOWNLOAD intent starts the cache
                // service without auto-play.
                case MENU_GROUP_AUDIO_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIx);

                        // Live streams can't be downloaded
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // The direct call and the intent fallback both identify the track by
                            // its URL.
                            if (cacheService != null) {
                                cacheService.download(audioItem.url);
                            } else {
                                intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; with none, nothing happens.
                case MENU_GROUP_AUDIO_DOWNLOAD_CANCEL: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIx);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                }
                // Downloads the track and then plays it. A play intent with the track index,
                // playlist id and a pending playlist load intent is wrapped in a PendingIntent,
                // and the cache service fires it after the download.
                case MENU_GROUP_AUDIO_DOWNLOAD_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIx);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Use a distinct id to get a new instance
                            int pendingRequestCode = IdGenerator.next();

                            // This local pendingRequestCode is a fresh IdGenerator id for the
                            // PendingIntent, not the permission field. With flags 0, an equal
                            // intent under a reused request code would get the existing
                            // PendingIntent back, so each one needs its own code.
                            Playlist nowPlaying = playlist;
                            String title = audioItem.title;

                            // The play intent starts AudioService directly, so playback can begin
                            // even if this screen is gone by then.
                            Intent playNowIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
                            playNowIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIx);
                            playNowIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                            if (nowPlaying != null) {
                                playNowIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", nowPlaying.id);
                            }
                            // The manager's action prefix and a PendingIntent to reload the JSON
                            // playlist go with the play intent, presumably so AudioService can
                            // reload this screen's playlist.
                            playNowIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621908_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playNowIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                            }

                            // The load intent gets its own IdGenerator request code for the same
                            // reason as the play intent.
                            Intent loadIntent = Audio621908_PlaylistManager.createLoadIntent(this, "Audio621908_playlist.json");
                            playNowIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // A null PendingIntent shows a toast and skips the download.
                            PendingIntent returnIntent = PendingIntent.getService(this, pendingRequestCode, playNowIntent, 0);
                            if (returnIntent != null) {
                                // With the cache service bound, downloadAudio gets the
                                // PendingIntent directly; otherwise the DOWNLOAD intent carries it
                                // with AUTOPLAY true.
                                if (cacheService != null) {
                                    cacheService.downloadAudio(audioItem.url, false, true, returnIntent);
                                } else {
                                    // Queue it up, playback will start later
                                    intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", returnIntent);
                                    startService(intent);
                                }

                                String event = analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file through the bound service, or through a DELETE intent
                // when the service is not bound.
                case MENU_GROUP_AUDIO_DOWNLOADED_REMOVE: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIx);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.url);
                            } else {
                                intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Only records the item and opens the waiting dialog; onPrepareDialog starts the
                // actual fetch.
                case MENU_GROUP_AUDIO_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem info = playlist.getItem(trackIx);
                        if (info != null) {
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it.
                            pendingItem = info;
                            showDialog(DIALOG_WAITING_FOR_INFO);
                        }
                    }
                    break;
                }
                // Play and resume both go through playTrack, which hands the playlist to the
                // service and plays from that index.
                case MENU_GROUP_AUDIO_PLAY_ITEM_PLAY:
                case MENU_GROUP_AUDIO_PLAY_ITEM_RESUME: {
                    playTrack(trackIx);
                    String event = analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service plays this list and the row is the
                // current track, so a stale menu on another row does nothing.
                case MENU_GROUP_AUDIO_PLAY_ITEM_PAUSE: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        boolean isPlayable = playlist.isCurrentIndex(trackIx);
                        if (isPlayable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Tell audio service to pause
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case MENU_GROUP_AUDIO_PLAY_ITEM_STOP: {
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        boolean isPlayable = playlist.isCurrentIndex(trackIx);
                        if (isPlayable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Tell audio service to stop
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Restart seeks to 0 when the row is the current track and resets the row's saved
                // progress in the cache. For any other row only the saved progress is reset, and
                // only when the cache service is bound.
                case MENU_GROUP_AUDIO_PLAY_ITEM_RESTART: {
                    boolean invalidate = false;
                    if (audioService != null && playlist != null) {
                        // Same list and current row are both required before seeking; any other
                        // row takes the else branch.
                        boolean isPlayable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIx);
                        if (isPlayable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Rewind to zero
                            audioService.seekTo(0);

                            // playlist.getUrl(trackIx) keys the saved progress, so it is reset for
                            // that URL.
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUrl(trackIx), 0);
                            }
                            invalidate = true;
                        } else {
                            // Without the cache service nothing changes for a non-current row, and
                            // invalidate stays false.
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUrl(trackIx), 0);
                                invalidate = true;
                            }
                        }

                        // Only invalidate if we changed progress info
                        if (invalidate) {
                            android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Groups not handled here go to the base class.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the two managed dialogs. The track info view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its widgets; other ids go to super.
     */
    @Override
    protected android.app.Dialog onCreateDialog(int id) {
        android.app.Dialog dialog = null;
        LayoutInflater inflater = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                inflater = LayoutInflater.from(this);
                // The view is inflated with a null parent because the AlertDialog adds it with
                // setView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so onPrepareDialog skips
                            // filling and the state is not restored as showing.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }
            case DIALOG_WAITING_FOR_INFO: {
                // An indeterminate progress dialog stays up while track info loads.
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                String msg = getString(R.string.getting_track_info);
                pdialog.setMessage(msg);
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and forgets the item; with no task
                        // the dialog closes without removeDialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAITING_FOR_INFO);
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

    /**
     * Fills the track info dialog from the stored fields, or starts the fetch for the waiting
     * dialog. The framework calls this every time showDialog runs, so each call to show the
     * waiting dialog starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Skipped if the dialog is not meant to be showing or its view was never inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // The title section is always visible; an empty title shows track_has_no_title.
                TextView textView = null;

                String value = "";
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    value = trackInfoTitle;
                    if (value != null && value.length() > 0) {
                        textView.setText(value);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // Each of the artist, album, year, shoutcast and description sections repeats one
                // pattern: hide heading, divider and text when the value is empty, otherwise fill
                // the text and show all three.
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                value = trackInfoArtist;
                if (value == null || value.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(value);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                // The album, year and shoutcast sections below follow the same pattern as artist,
                // each reading its own trackInfo field.
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);

                value = trackInfoAlbum;
                if (value == null || value.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(value);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);

                value = trackInfoYear;
                if (value == null || value.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(value);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                value = trackInfoShoutcast;
                if (value == null || value.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(value);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);

                value = trackInfoDescription;
                if (value == null || value.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(value);
                        text.setVisibility(View.VISIBLE);

                        // The saved scroll is restored only when a description is showing, since
                        // that is the only part that scrolls far.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Wait for scroll view layout before scrolling to saved position
                            scrollView.post(new Runnable() {
                                // Posted so the scroll happens after the ScrollView has measured
                                // its new text; scrolling earlier would be clamped to the old
                                // height.
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }
            // Starts the detail fetch for pendingItem. Live streams fetch stream metadata only
            // when the URL is new (isNewHtml), and otherwise show empty metadata straight away.
            // Other items read asset details or stream details through listener objects built
            // here.
            case DIALOG_WAITING_FOR_INFO: {
                // pendingItem is copied so the fetch works on the same item even if the field
                // changes later.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Is this a live stream?
                    if (item.type.isLiveStream()) {
                        // showTrackInfo receives TrackMetadata.empty() itself, which it checks by
                        // reference.
                        if (isNewHtml(item.url)) {
                            pendingItem = item;

                            // The listener gets the activity and the item; MetadataFetchTask
                            // receives the URL as its only argument.
                            Audio621908Closure16 infoListener = new Audio621908Closure16(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(infoListener);
                            infoTask = fetchTask;
                            fetchTask.execute(new String[] { item.url });
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // For non-live items the fetch also stores pendingItem and infoTask so
                        // cancelling and onDestroy can stop it.
                        pendingItem = item;

                        Audio621908Closure17 infoListener = new Audio621908Closure17(this, item);

                        // Asset items are opened from the APK's assets; other URLs are read by
                        // StreamInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            infoTask = assetTask;

                            try {
                                // The playlist's folder prefixes the asset name, e.g. folder
                                // "tracks" and URL "a.mp3" open "tracks/a.mp3"; a null or empty
                                // folder leaves the name as is.
                                String assetName = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }

                                // Open the asset file
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                            } catch (IOException ioex) {
                                // If the asset cannot be opened, the fetch state is cleared and
                                // Audio621908Closure18 is posted with the item to run on the UI
                                // thread.
                                ioex.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Audio621908Closure18(this, item));
                                }
                            }
                        } else {
                            // Non-asset, non-live items pass their URL to StreamInfoTask.
                            StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item, Audio621908Closure19 is posted to run on the UI
                    // thread.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio621908Closure19(this));
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Inflates the options menu, pins the share action, and keeps the refresh item only when
     * needRefresh is set, starting its spinner if one was requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is kept as an always-shown action with the share icon, or removed when
        // sharing is off.
        if (shareActionEnabled) {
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

        // refreshItem is captured here so beginRefreshSpinner and endRefreshSpinner can act on it;
        // without needRefresh it stays null and the item is removed.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                beginRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the options menu. Repeat options need a playlist. Share builds text from the
     * service's track or the local selection. Refresh saves the scroll and re-expands, and stop
     * sends the service's stop action. Anything left unhandled goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            // The repeat options do nothing without a playlist, so handled stays false and super
            // sees the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // While the service has a track, the share text is its now-playing text, skipping the
            // placeholder, plus the track URL. Otherwise it is the local selection built by
            // buildNowPlayingText, or the screen title when that gives nothing.
            case R.id.share: {
                String nowPlaying = "";
                // The service's track is used even when it belongs to another playlist.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    // If we also want to add url of current track
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.url;
                    }
                } else if (playlist != null) {
                    // If not playing, use currently selected item
                    int selectedIndex = playlist.getCurrentIndex();
                    // A current index of -1 means no selection, leaving the text empty so the
                    // fallback applies.
                    if (selectedIndex != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // An empty text falls back to listening_to with the screen title.
                String msg = nowPlaying;
                if (msg.length() == 0) {
                    // Use activity name as fall-back
                    String activityName = ActivityIndex.getTitle(this, fallbackTitleRes);
                    msg = getString(R.string.listening_to, activityName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            // The shuffle options leave handled false, so super.onOptionsItemSelected also gets
            // these items after the mode changes.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // The scroll is saved first because refreshAdapter restores it when the expanded
            // playlist arrives.
            case R.id.refresh: {
                saveListPosition();

                expandPlaylist();

                String event = analyticsEventName();
                getActivityTitleForAnalytics();

                // Activity will be notified of refresh finish
                handled = true;
                break;
            }
            // Stop is sent to the service whichever list it is playing.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
            default: {
                break;
            }
        }

        // The base class handles anything this switch did not claim.
        if (handled == false) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode selectedMode = getShuffleMode();

                // Any mode other than SEQUENTIAL ticks "shuffle on".
                int menuItemId = (selectedMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode selectedMode = getRepeatMode();

                // OFF and any mode without its own case tick "repeat off".
                int menuItemId = R.id.repeat_mode_off;
                switch (selectedMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the pending sound only when the first permission in the answer was granted; an empty
     * result means the request was cancelled. Pending fields are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // pendingSoundType holds the track index stored before the request.
                    setSoundType(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case SET_NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundType(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case SET_ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundType(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared in every case, including unrelated request codes passed to super.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Saves the scroll position and clears the retaining flag each time the screen pauses.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Runs on each pause so the saved row survives the activity being stopped or killed.
        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Reloads the content ad into the same banner layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerLayout);
    }

    /**
     * When an expandable screen comes back from stopped, its playlist is refreshed according to
     * the manager's saved status: EXPANDED re-expands, SAVED reloads with a 24-hour max age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            // The status is read through the manager's static readStatus.
            PlaylistStatus status = Audio621908_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Marks that this instance is being kept across a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the refresh flags and the title so onCreate can rebuild
     * them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved only when a fetch is running; on restore it makes onCreate load
        // with a max age of 0.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the saved key is left out and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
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

        // Saved so a spinner requested before the menu existed still starts after recreation.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache sync,
     * unbinds both services, unregisters all four receivers and drops cached view references.
     * After this no broadcast reaches the screen until the next onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipping the save while one is already running avoids two writes to the same file.
        if (playlistExpandable) {
            if (!Audio621908_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // cancel(true) makes onPostExecute skip the redraw and ends the loop early.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets bindRequested as well, so the next onStart binds again; audioService
        // itself is kept until onDestroy.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver field is nulled after unregistering so onStart creates and registers it
        // again.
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

        resetTimeBlink();

        // The cached views are dropped so they are looked up again after the next start; the
        // spinner is ended and refreshSpinning cleared.
        trackTitleView = null;
        seekBar = null;
        endRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any running track info fetch and drops the pending item and the service reference
     * before the base class tears down.
     */
    @Override
    public void onDestroy() {
        // Clear any pending items
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        // Dropping the service reference keeps any late callback from reaching it through this
        // field.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Registered in onStart for the cache service's STATUS_CHANGE broadcast and unregistered in
     * onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    } // class AudioCacheServiceReceiver
}
