/*
 * Shows an audio playlist in a RecyclerView, with play, pause, seek, next, previous, shuffle and
 * repeat controls that drive a bound AudioService, and per-track cache state kept by a bound
 * AudioCacheService. A list of plain tracks is built straight from array resources in onCreate; an
 * expandable list is loaded or expanded by the Audio621682_PlaylistManager service, and the result
 * comes back as a local broadcast handled by PlaylistManagerReceiver. onStart binds both services
 * and registers four receivers, and onStop saves, cancels the cache sync, unbinds and unregisters,
 * so the service fields are only live between those two calls. Most playback UI updates are gated
 * on isServicePlaylistCurrent, so a service playing some other list never changes this screen. The
 * context menu leads to track info dialogs, sharing, ringtone setting through a write-settings
 * then storage permission chain, and cache downloads.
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

public class Audio621682
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass that checks each playlist item's cache record against the file on disk and
     * against what the player is doing, then writes corrected flags and states back to the cache
     * service. It returns a Boolean that is true when any record changed, and onPostExecute
     * redraws the list only in that case. A new instance is created for every run, and its
     * activity field must be set before execute().
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute(); doInBackground dereferences it on its first
         * statement, so an unset field throws a NullPointerException on the worker thread.
         */
        Audio621682 activity;

        /**
         * Runs on the AsyncTask worker thread. The result is the boolean ret autoboxed to a
         * Boolean, which onPostExecute casts back.
         */
        @Override
        protected final Object doInBackground(Object... params) {
           // The playlist and player are read once into locals, so a reassignment of these
           // activity fields during the pass does not switch lists halfway through the loop.
           Playlist currentPlaylist = activity.playlist;
           AudioService audioService = activity.audioService;
           // Becomes true as soon as any record is modified, even if later items are left alone.
           boolean ret = false;
           // Without both a playlist and a connected cache service there is nothing to reconcile,
           // and the pass reports no change.
           if(currentPlaylist != null && activity.cacheService != null) {
              int i;
              // When caching is disabled, checkCacheState is false, so every "good" test below
              // fails and every cached item is demoted, whether or not its file still exists.
              boolean checkCacheState = CacheSettings.isCacheEnabled();
              // Controls only whether QUEUED items are started; it does not affect the disk
              // checks.
              boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
              // With a player bound, the pass also mirrors play state onto the item being played;
              // without one, the else branch only does the disk checks.
              if(audioService != null) {
                 // prepared means the service holds this same list. When it does not, playerItem
                 // is AudioItem.empty(), so no row is treated as the current one.
                 boolean prepared = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                 AudioItem playerItem = prepared ? audioService.getCurrentItem() : AudioItem.empty();
                 int count = currentPlaylist.size();
                 // The loop checks isCancelled on each item, so onStop can end a long pass early;
                 // changes already written stay written, and ret still reports them.
                 for(i = 0; i < count && ! isCancelled(); i ++) {
                    AudioItem item = currentPlaylist.getItem(i);
                    if(item != null) {
                       // Cache records are keyed by the item's URL, so two playlist rows with the
                       // same URL share one record.
                       String key = item.url;
                       boolean isCurrent = item.matches(playerItem);
                       if(activity.cacheService.containsItem(key)) {
                          CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                          // An item flagged as cached keeps the flag only while its file exists
                          // and caching is on; otherwise the flag is cleared and the list must be
                          // redrawn.
                          if(cacheItem.cached) {
                             boolean good = checkCacheState && activity.isCachedFile(cacheItem.fileName);
                             if(! good) {
                                activity.cacheService.setItemFlag(key, false);
                                ret = true;
                             }
                          }
                          else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                             boolean good = checkCacheState && activity.isCachedFile(cacheItem.fileName);
                             if(good) {
                                activity.cacheService.setItemFlag(key, true);
                             }
                             else {
                                activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                             }
                             ret = true;
                          }
                          CacheItem.CacheState cacheState = cacheItem.state;
                          // Example: auto-download is on and the record is QUEUED for a
                          // downloadable file that is not a live stream, so the download starts
                          // here. A live-stream item stays QUEUED.
                          if(downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                             if(item.isDownloadable() && ! item.type.isLiveStream()) {
                                activity.cacheService.download(item.url);
                             }
                          }
                          else if((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (! prepared || ! isCurrent)) {
                             // Not playing, so set to STOPPED
                             activity.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                             ret = true;
                          }
                       }
                       // For the row the player is on, the state is taken from the live player
                       // whether or not a cache record existed for it. Example: playing and
                       // streaming gives STREAMING, playing a local file gives PLAYING, paused
                       // gives PAUSED. A stopped player leaves the record unchanged.
                       if(prepared && isCurrent) {
                          if(audioService.isPlaying()) {
                             if(audioService.isStreaming()) {
                                activity.cacheService.setItemState(key, CacheItem.CacheState.STREAMING);
                             }
                             else {
                                activity.cacheService.setItemState(key, CacheItem.CacheState.PLAYING);
                             }
                             ret = true;
                          }
                          else if(audioService.isPaused()) {
                             activity.cacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                             ret = true;
                          }
                       }
                    }
                 }
              }
              else {
                 // Without a player only the disk checks run. Rows that are neither flagged nor
                 // DOWNLOADED are skipped by continue and do not set ret.
                 int count = currentPlaylist.size();
                 for(i = 0; i < count && ! isCancelled(); i ++) {
                    AudioItem item = currentPlaylist.getItem(i);
                    if(item != null) {
                       String key = item.url;
                       if(activity.cacheService.containsItem(key)) {
                          CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                          // A flagged item whose file is present is skipped. A flagged item with a
                          // missing file falls through to clear the flag and set ret.
                          if(cacheItem.cached) {
                             boolean good = checkCacheState && activity.isCachedFile(cacheItem.fileName);
                             if(good) {
                                continue;
                             }
                             activity.cacheService.setItemFlag(key, false);
                          }
                          else {
                             // Only DOWNLOADED records need reconciling here; every other state is
                             // skipped.
                             if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                             }
                             boolean good = checkCacheState && activity.isCachedFile(cacheItem.fileName);
                             if(good) {
                                activity.cacheService.setItemFlag(key, true);
                             }
                             else {
                                activity.cacheService.setItemState(key, CacheItem.CacheState.NONE);
                             }
                          }
                          // Reached only after one of the writes above, so ret is set only when
                          // something changed.
                          ret = true;
                       }
                    }
                 }
              }
            }
            else if(currentPlaylist != null) {
               // When the cache service is missing, the pass makes no change and returns false.
               AudioCacheService cacheService = activity.cacheService;
            }
            return ret;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object res) {
            // The cast holds because doInBackground always returns the autoboxed boolean ret,
            // never null.
            Boolean changed = (Boolean) res;
            // The list is redrawn only for a pass that changed something, and only while the
            // activity still holds its RecyclerView.
            if(! isCancelled() && changed && activity.recyclerView != null) {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
        }
    }

    /**
     * Receives the playback service's local broadcasts for state, position, now-playing text,
     * track change and errors. It is registered in onStart and unregistered in onStop, and it
     * ignores every broadcast while the service is playing a list other than this activity's.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
           String action = intent.getAction();
           // Without this guard, a service playing another list would overwrite this screen's
           // title, seek bar and buttons.
           if(! isServicePlaylistCurrent()) {
              return;
           }
           // The state extra must hold the exact name of a PlayerState constant; valueOf throws
           // for any other string.
           if("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
              String stateStr = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
              intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
              switch(AudioService.PlayerState.valueOf(stateStr)) {
                 // Preparing shows the new title and the pause button, ends any paused blink, and
                 // rewinds the time display to zero before playback starts.
                 case Preparing:
                    if(audioService != null) {
                       setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if(seekBar != null) {
                       seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                 // Stopped clears the title unless it already shows the no_track placeholder, so
                 // the placeholder is kept rather than being blanked.
                 case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    if(statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                       setTrackTitle("");
                    }
                    break;

                 // Playing reloads duration and position through refreshPlaybackUi, which also
                 // restarts the one-second progress poll.
                 case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                 // Paused is shown by blinking the current-time label until another state stops
                 // the blink.
                 case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;

                 default:
                    break;
              }
              // After any state change every row is redrawn, so each row's play-state icon follows
              // the service. recyclerView is used without a null check and is set in onCreate.
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if(adapter != null)
                 adapter.notifyDataSetChanged();
           }
           else if("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
              // The position uses the same scale as the seek bar's maximum, which
              // refreshPlaybackUi takes from getDuration, so the same number can be shown on the
              // bar and formatted as time.
              if(seekBar != null) {
                 int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                 seekBar.setProgress(position);
                 setCurrentTimeText(TimeFormatter.format(position));
              }
           }
           else if("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
              String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
              // Empty or missing text becomes the no_track placeholder. Non-empty text that
              // arrives while the service is stopped blanks the title instead, matching the
              // Stopped case, unless the title already shows the placeholder.
              if(nowPlaying == null || nowPlaying.length() == 0) {
                 nowPlaying = getString(R.string.no_track);
              }
              else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                 nowPlaying = "";
              }
              setTrackTitle(nowPlaying);
           }
           else if("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
           }
           else if("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
              // The error message replaces the track title; a broadcast without a message leaves
              // the title unchanged.
              String errorStr = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
              if(errorStr != null) {
                 setTrackTitle(errorStr);
              }
           }
        }
    }

    /**
     * Registered in onStart for the cache service's status broadcast and unregistered in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

       @Override
       public void onReceive(Context context, Intent intent) {
       }
    }

    /**
     * Registered for the two result broadcasts of SetRingtoneService, which setAsRingtone starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles results from Audio621682_PlaylistManager. LOADED and EXPANDED both take the
     * manager's static current playlist, reapply the saved repeat and shuffle modes, keep the
     * service's track position through syncPlaybackPlaylist, and redraw. NOT_LOADED falls back to
     * expanding from resources, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
              // matched is worked out before playlist is replaced, so it compares the service's
              // list with the old list. It is also true when the service has no list yet.
              boolean matched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
              // The modes are read before the assignment below. Preferences come first, so the
              // user's stored choice wins over whatever the loaded file carries.
              Playlist.RepeatMode repeatMode = getRepeatMode();
              Playlist.ShuffleMode shuffleMode = getShuffleMode();
              Playlist loadedPlaylist = Audio621682_PlaylistManager.getCurrentPlaylist();
              if(loadedPlaylist != null) {
                  playlist = loadedPlaylist;
                  // Overwrites the modes stored with the loaded list with the ones read from
                  // preferences just above.
                  playlist.repeatMode = repeatMode;
                  playlist.shuffleMode = shuffleMode;
                  // At this point playlist already refers to loadedPlaylist, which is what
                  // syncPlaybackPlaylist compares the service's list against.
                  syncPlaybackPlaylist(playlist);
                  refreshList();
                  updateIndicators();
                  // Writes the merged list, with the user's modes, back to the playlist file
                  // through the manager.
                  savePlaylist();
                  // The service receives the new list only if it was idle on no list or on the
                  // replaced one. A service playing some other list keeps that list.
                  if(matched) {
                     audioService.setPlaylist(playlist);
                     audioService.startIndex = 0;
                  }
                  refreshPlaybackUi();
                  // The paused blink is restarted after the rebuild, because the UI was just
                  // redrawn from scratch.
                  if(audioService != null && isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
                     startTimeBlink();
                  }
               }
            }
            else if("com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
               // When the manager could not load a saved list, the list is rebuilt from the array
               // resources instead; that result arrives later as PLAYLIST_EXPANDED.
               expandPlaylist();
            }
            else if("com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except for saving, which expandPlaylist already
                // asks the manager to do with SAVE_AFTER_EXPANDING, and except for refreshing the
                // playback UI.
                boolean matched = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio621682_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                   playlist = expandedPlaylist;
                   playlist.repeatMode = repeatMode;
                   playlist.shuffleMode = shuffleMode;
                   syncPlaybackPlaylist(playlist);
                   refreshList();
                   updateIndicators();
                   if(matched) {
                      audioService.setPlaylist(playlist);
                      audioService.startIndex = 0;
                   }
                }
               // Runs even when the manager has no playlist, so the spinner never keeps running
               // after an expansion ends.
               stopRefreshAnimation();
            }
            else if("com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                   // The status extra must be an exact PlaylistStatus name; valueOf throws for
                   // anything else.
                   PlaylistStatus statusValue = PlaylistStatus.valueOf(statusStr);
                   switch(statusValue) {
                      // Only a failed expansion needs handling here: the spinner started by
                      // expandPlaylist is stopped. Other statuses change nothing.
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

    private static boolean initialized = true;
    /**
     * Shared helper used by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    public static final String ACTION_PLAY = "com.mivorio.dev731714.app805204.audio.action.PLAY";
    public static final String ACTION_START = "com.mivorio.dev731714.app805204.audio.action.START";
    /**
     * Scroll position key, kept in the activity's own preferences from getPreferences, not in the
     * PREF_NAME file that holds the modes.
     */
    private static final String LISTVIEW_STATE_TRACK_INDEX = "listIndex";
    /**
     * Name of the saved playlist file, passed to the manager for load, expand and save.
     */
    private static final String PLAYLIST_FILENAME = "Audio621682_playlist.json";
    /**
     * Preferences file holding the repeat and shuffle choices that getRepeatMode and
     * getShuffleMode read first.
     */
    private static final String PREF_NAME = "com.mivorio.dev731714.app805204.AudioActivity";
    private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Stored shuffle choices live under this exact string. Changing it would make getShuffleMode
     * fall back to SEQUENTIAL for every user.
     */
    private static final String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Written with the current index by saveListPosition next to the scroll position.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Context menu group ids. onCreateItemContextMenu puts the action in the group id and the
     * track position in the item id, and onContextItemSelected decodes them the same way.
     */
    private static final int CONTEXT_ID_RINGTONE = 1;
    private static final int CONTEXT_ID_NOTIFICATION = 2;
    private static final int CONTEXT_ID_ALARM = 3;
    private static final int CONTEXT_ID_SHARE = 4;
    private static final int CONTEXT_ID_TRACK_INFO = 6;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * These must equal the matching CONTEXT_ID values, because onContextItemSelected passes the
     * context id straight through as the permission request code. Example: ringtone id 1 comes
     * back to onRequestPermissionsResult as code 1 and selects TYPE_RINGTONE.
     */
    private static final int PERM_REQUEST_CODE_WRITE_EXT_STORAGE_RINGTONE = 1;
    private static final int PERM_REQUEST_CODE_WRITE_EXT_STORAGE_NOTIFICATION = 2;
    private static final int PERM_REQUEST_CODE_WRITE_EXT_STORAGE_ALARM = 3;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_ACTION = "NeedRefreshAction";
    /**
     * Bundle key under which lastBadHtml survives recreation.
     */
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Managed dialog ids: 2 shows the filled-in track info, and 3 is the progress dialog whose
     * onPrepareDialog starts the fetch.
     */
    private static final int TRACK_INFO_DIALOG_DISPLAY = 2;
    private static final int TRACK_INFO_DIALOG_GET_TRACK_INFO = 3;
    /**
     * Optional launch extras read once in onCreate.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * Toolbar background colour passed to onToolbarSwatchReady and applied to the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists. It is compared
     * against the no_track string and saved across recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; null before the first connection
     * completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Guards the cache bind in onStart and the unbind in onStop.
     */
    private boolean cacheBound;
    /**
     * Set on connection; CacheSyncTask and the cache menu actions use it, and fall back to
     * starting the service by intent when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Most recent sync task, cancelled in onStop. Starting a new one replaces the reference
     * without cancelling the previous task.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description, captured in onSaveInstanceState and restored after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold what the info dialog shows. fillTrackInfo or the file info
     * callback fills them before showDialog, and they are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is up and is
     * saved as a Parcelable, so that after recreation onPrepareDialog starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask metadataTask;
    /**
     * Last live-stream URL whose metadata fetch failed with code -1 or -3; isNewHtml uses it to
     * skip a second attempt. It is volatile so that a write from the fetch callback is seen on the
     * UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resources describe a list the manager must load or expand; it decides saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It is consumed by
     * whichever of onServiceConnected and refreshList first sees both a playlist and a service.
     */
    private boolean autoPlayOnStart;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Means the refresh spinner should run, so onCreateOptionsMenu can start it once the menu item
     * exists; saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be on screen. It is cleared by the dialog's OK and
     * cancel handlers and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Activity's list. When the service holds the same playlist, onServiceConnected replaces this
     * with the service's object, so both share one current index.
     */
    private Playlist playlist;
    private PlaylistLoader pendingCache;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to ActivityIndex.getTitle for the share text used when no track text is available.
     */
    int themeIndex = -1;
    /**
     * Pending ringtone-style request carried across the permission dialogs; -1 means none. Every
     * path that ends a request resets both fields.
     */
    private int permissionRequestType = -1;
    private int permissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Defaults that stay in use until applyThemeColors resolves real colours.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBound is set by the connection callback. bindRequested stops onStart from binding a
     * second time while a bind is pending; onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches that gate both the context menu entries and their handlers.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Blink phase: each tick applies the current value and then flips it, so the label alternates
     * between visible and hidden.
     */
    private boolean timeVisible = false;
    /**
     * Created with the activity, so the work it posts runs on the UI thread even when posted from
     * fetch callbacks.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launch intent, or -1; cleared once the auto-play is consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the playback service binding. On connection it refreshes the controls, makes the
     * activity and service share one list object when they hold the same playlist or hands the
     * service this list when it has none, and then carries out any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
           // The binder exposes the service through serviceRef; the null checks below cover get()
           // returning null.
           audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
           serviceBound = true;
           // Run before the playlist handover, so the controls reflect whatever the service was
           // already doing.
           refreshPlaybackUi();
           if(audioService != null && isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
              startTimeBlink();
           }
           if(playlist != null && audioService != null) {
              Playlist servicePlaylist = audioService.getPlaylist();
              // A service list that is present but empty counts as no list, so this activity's
              // list is handed over.
              if(servicePlaylist != null && servicePlaylist.size() != 0) {
                 // Playlist already in background service - use it if it is the same one
                 if(playlist.isSamePlaylist(servicePlaylist)) {
                    // Sharing one object means that index changes the service makes appear in this
                    // list's rows without copying.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter != null) {
                       // The adapter is pointed at the shared object as well, or its rows would
                       // keep showing the old list.
                       adapter.setPlaylist(servicePlaylist);
                    }
                 }
              }
              else { // Not in background service yet
                 audioService.setPlaylist(playlist);
                 audioService.startIndex = 0;
                 audioService.setAutoPlay(false);
              }
              // Check which one to play
              boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
              // An explicit track from the intent takes precedence over playing from the start.
              // Both flags are cleared even when mayPlay is false, so auto-play is tried at most
              // once.
              if(autoPlayTrack >= 0) {
                 if(mayPlay)
                    playTrackAt(autoPlayTrack);
                 autoPlayTrack = -1;
                 autoPlayOnStart = false;
              }
              else if(autoPlayOnStart) {
                 if(mayPlay)
                    playTrackAt(0);
                 autoPlayOnStart = false;
              }
           }
           updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
           // Only the flag is cleared; audioService keeps its last reference until onDestroy.
           serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding. On connection it sets up the cache data files and starts
     * a sync pass so the rows show current cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
           cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
           cacheBound = true;
           // The data file is selected and this activity's own file is merged before the first
           // sync task reads any records.
           cacheService.switchFile("audio_cache.dat");
           cacheService.mergeFile("Audio621682_cache.dat");
           // Each connection starts its own pass; a list that arrives later gets another pass from
           // refreshList.
           cacheTask = new CacheSyncTask();
           cacheTask.activity = Audio621682.this;
           cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
           cacheBound = false;
           // A disconnect also drops pendingCache.
           pendingCache = null;
        }
    };

    /**
     * Blinks the current-time label while paused. startTimeBlink starts it, and stopTimeBlink ends
     * it and forces the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
           if(currentTimeView != null) {
              TextView textView = currentTimeView;
              int visibility = (timeVisible ? View.VISIBLE : View.INVISIBLE);
              textView.setVisibility(visibility);
              timeVisible = ! timeVisible;
           }
        }
    });

    /**
     * Polls the service once a second while it plays. It posts itself again only while isPlaying
     * is true, so pausing or stopping ends the chain after one more tick.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public final void run() {
           int position;
           if(audioService != null) {
              if(seekBar != null) {
                 position = audioService.getPosition();
                 // -1 is treated as an unknown position and shown as 0:00. SeekBar clamps the -1
                 // progress to its minimum.
                 if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                 }
                 else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                 }
                 if(audioService.isPlaying()) {
                    // Posted on the seek bar, so the next tick runs on the UI thread.
                    seekBar.postDelayed(progressRunnable, 1000L);
                 }
              }
           }
        }
    };

    /**
     * Builds share text of the form title, then artist, album and year in parentheses, then the
     * URL, all wrapped in the listening_to format. Example: title "Song", artist "A", year "1999",
     * no album, URL "U" gives "Song (A, 1999) U". Without a title only the URL is used, and with
     * neither the format receives an empty string.
     */
    private String buildTrackDescription(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                if(year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                // The parentheses are added only when at least one of artist, album or year is
                // present, and their parts are joined with ", " in that order.
                if(hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if(hasArtist) {
                        title += artist;
                        if(hasAlbum) {
                            title += ", " + album;
                        }
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasAlbum) {
                        title += album;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URL is appended after a single space; the title is never empty at this
                // point, so the space is always added.
                if(item.hasUrl()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                text = title;
            } else {
                String url = item.url;
                if(url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // Formats the assembled text into the listening_to string.
        return getString(R.string.listening_to, new Object[] {
            text
        });
    }

  /**
   * Records the pending request, then asks for storage write permission if needed: through a
   * rationale dialog when Android advises one, or directly otherwise. The request code is
   * audioPropType, so onRequestPermissionsResult knows which sound type to set. With permission
   * already granted, the sound is set at once and the pending fields are cleared.
   */
  private void requestStoragePermission(int audioPropType, int trackIndex) {
     permissionRequestType = audioPropType;
     permissionTrack = trackIndex;
     if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        // Don't show rationale if user checked Don't Ask Again
        if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
           showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch(which) {
                     // Any other button clears the pending request. showConfirmDialog only creates
                     // positive and negative buttons.
                     default:
                        permissionRequestType = -1;
                        permissionTrack = -1;
                        break;

                     // The pending fields are kept here so that the
                     // permission result can use them.
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio621682.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestType);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestType = -1;
                        permissionTrack = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {

               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Dismissing the dialog without a button also abandons the request.
                  permissionRequestType = -1;
                  permissionTrack = -1;
               }
            });
            return;
        }
        // No rationale is needed, so the system prompt is shown directly; the pending fields stay
        // set for the result callback.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, audioPropType);
        return;
     }
     // Permission is already granted, so the request code maps straight to a RingtoneManager type
     // and the sound is set.
     switch(audioPropType) {
        case PERM_REQUEST_CODE_WRITE_EXT_STORAGE_RINGTONE:
           setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
           break;

        case PERM_REQUEST_CODE_WRITE_EXT_STORAGE_NOTIFICATION:
           setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
           break;

        case PERM_REQUEST_CODE_WRITE_EXT_STORAGE_ALARM:
           setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
           break;

        default:
           break;
     }
     // Clearing here means a later onActivityResult cannot replay this request.
     permissionRequestType = -1;
     permissionTrack = -1;
  }

    /**
     * Asks the manager to load the saved list from PLAYLIST_FILENAME; PlaylistManagerReceiver
     * handles the reply. onCreate passes 86400000 ms, one day, or 0 while track info is shown or
     * pending, and onRestart passes one day.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.action.LOAD", null, this, Audio621682_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream. When real metadata is present, compared by
     * reference with TrackMetadata.empty(), the song title is added under the item title after a
     * blank line, and a status and listener summary is built. Example: item "Radio" and song
     * "Tune" give "Radio", a blank line, then "Tune". Artist, album and year are cleared so those
     * sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata info) {
        String shoutcastSummary;
        if(info != null && info != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // An empty song title leaves the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // status 0 reads as offline and any other value as online. Each following figure goes
            // on its own line.
            shoutcastSummary = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastSummary += lineSeparator + getString(R.string.metadata_current_listeners, new Object[] {
                 Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
            shoutcastSummary += lineSeparator + getString(R.string.metadata_peak_listeners, new Object[] {
                 Integer.valueOf(info.peakListeners)});
            shoutcastSummary += lineSeparator + getString(R.string.metadata_max_listeners, new Object[] {
                 Integer.valueOf(info.maxListeners)});
            shoutcastSummary += lineSeparator + getString(R.string.metadata_bitrate, new Object[] {
                 Integer.valueOf(info.bitrate)});
        }
        else {
            trackInfoTitle = item.title;
            shoutcastSummary = "";
        }
        trackInfoShoutcast = shoutcastSummary;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the playlist item, not from the stream metadata.
        trackInfoDescription = item.description;
    }

    /**
     * Ends a live-stream fetch: clears the fetch state at once, then on the UI thread closes the
     * progress dialog, fills the fields and shows the info dialog with its scroll reset to the
     * top.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
      metadataTask = null;
      pendingItem = null;
      if(handler != null) {
         handler.post(new Runnable() {

            @Override
            public final void run() {
               removeDialog(TRACK_INFO_DIALOG_GET_TRACK_INFO);
               fillTrackInfo(item, info);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(TRACK_INFO_DIALOG_DISPLAY);
               isNewHtml(item.url);
            }
         });
      }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent; every other mode restores
     * the shuffle icon with the normal tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageView;

        imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            switch(shuffleMode) {
              case SEQUENTIAL:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;

              case SHUFFLE:
               imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

              default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this list and to the service's list, updates the indicator, saves
     * the choice and shows the optional message. Switching to SHUFFLE reorders this list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Currently playing playlist - set its shuffle mode
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Background playlist - set its shuffle mode too
        Playlist backgroundPlaylist = audioService != null ? audioService.getPlaylist() : null;
        // The service's list gets the mode too, so the next track follows it even when it is
        // playing a different list.
        if(backgroundPlaylist != null) {
            backgroundPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                // The service's list is not shuffled again when hasSameOrder reports that it
                // already matches this list's order.
                if(playlist != null && backgroundPlaylist.hasSameOrder(playlist)) {
                    reshuffle = false;
                }
                if(reshuffle) {
                    backgroundPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Saved synchronously with commit. getShuffleMode reads preferences first, so this stored
        // value is what the menus and indicators show afterwards.
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                editor.putString(PLAYLIST_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // Show a message to the user
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF shows the repeat icon with the normal tint, ONE_TRACK the repeat-one icon with the
     * accent, and ALL_TRACKS the repeat icon with the accent.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            switch(repeatMode) {
              case OFF:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;

              case ONE_TRACK:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

              case ALL_TRACKS:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

              default:
               imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
            }
        }
    }

    /**
     * Sends the mode to the service and the list, updates the indicator, saves the choice and
     * shows the optional message. A null or empty message shows nothing, as used by the options
     * menu.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences sharedpreferences = getPrefs();
        if(sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        // Show a message to the user
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers dismissing without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * The pause button shows only while playing is true and the service holds this list; otherwise
     * the play button shows. Example: the service plays another list, so this screen still offers
     * play. Button views are looked up lazily and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playButtonsVisible = false;

        if(playing && isServicePlaylistCurrent())
            playButtonsVisible = true;
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            if(playButtonsVisible)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            if(playButtonsVisible)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False without a connected cache service or a non-empty name; otherwise checks the path the
     * service builds from the name.
     */
    private boolean isCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && (new File(cacheService.getFilePath(fileName))).exists();
    }

    /**
     * Null URLs are rejected; any other URL is new unless it equals the last failed one.
     */
    private boolean isNewHtml(String url) {
        return url != null && ! url.equals(lastBadHtml);
    }

    /**
     * Records the pending request and asks the user to open the system screen that lets this app
     * change system settings. onActivityResult continues with the storage permission only if that
     * grant was given.
     */
    private void requestWriteSettingsPermission(final int audioPropType, int trackIndex) {
      permissionRequestType = audioPropType;
      permissionTrack = trackIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(DialogInterface dialog, int which) {
             switch(which) {
                default:
                   permissionRequestType = -1;
                   permissionTrack = -1;
                   break;

                case DialogInterface.BUTTON_POSITIVE:
                   Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                   // The package URI opens the settings screen for this app only.
                   intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                   startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                   break;

                case DialogInterface.BUTTON_NEGATIVE:
                   permissionRequestType = -1;
                   permissionTrack = -1;
                   break;
             }
          }
        }, new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialog) {
             permissionRequestType = -1;
             permissionTrack = -1;
          }
        });
    }

    /**
     * Hands a freshly loaded list to the service while keeping the track the service is on. If the
     * service already holds a different playlist, it is left alone and the method returns.
     * Otherwise the current index is copied or found by item and then URL. Example: the service
     * has no valid index but its current item X sits at position 5 of the new list, so the new
     * list's index becomes 5.
     */
    private void syncPlaybackPlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
              Playlist.prepare();
              // At both call sites playlist already refers to newPlaylist, so this compares the
              // service's list with the incoming one; equal lists skip the index transfer.
              if(! servicePlaylist.isEqualTo(playlist)) {
                 if(! servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                 // Preserve the track that the service is currently on
                 int index = servicePlaylist.getCurrentIndex();
                 // The service list's own index is used only when it points at the item actually
                 // playing; otherwise the item is searched for in the new list.
                 if(index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null) {
                       index = newPlaylist.indexOf(currentItem);
                       // Falls back to a URL match when the item object itself is not found, for
                       // example after the list was rebuilt.
                       if(index == -1)
                          index = newPlaylist.indexOfUrl(currentItem.url);
                    }
                    else {
                       index = -1;
                    }
                 }
                 // An index of -1 or out of range leaves the new list's own index unchanged.
                 if(newPlaylist.isValidIndex(index))
                    newPlaylist.setCurrentIndex(index);
              }
              // The player state is copied so the new list's rows show the right play state.
              newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the previous one instead of queueing behind
     * it.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
           if(toast == null) {
              toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
           }
           if(toast != null) {
              toast.setText(message);
              toast.show();
           }
        }
    }

    /**
     * Resolves the accent and tint colours and applies them to the controls. An argument of -1
     * means the accent is taken from the toolbar theme's primary colour, and it keeps its old
     * value when the theme attribute is missing. The tint is the theme's secondary colour for that
     * accent, or the accent itself.
     */
    private void applyThemeColors(int themeElementColor) {
      if(themeElementColor == -1) {
         int themeElement = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(themeElement != 0) {
            themeElementColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeElement));
            accentColor = themeElementColor;
         }
      }
      else {
         accentColor = themeElementColor;
      }
      tintColor = accentColor;
      int themeElement = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(themeElement != 0) {
         tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeElement), accentColor);
      }

      ImageView imageView = (ImageView) findViewById(R.id.play);
      if(imageView != null) {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.pause);
      if(imageView != null) {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      TextView textView = (TextView) findViewById(R.id.track_title);
      if(textView != null) {
         textView.setTextColor(accentColor);
      }
      textView = (TextView) findViewById(R.id.time_current);
      if(textView != null) {
         textView.setTextColor(accentColor);
      }
      imageView = (ImageView) findViewById(R.id.prev);
      if(imageView != null) {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.next);
      if(imageView != null) {
         imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }
      // Both indicators get the plain tint here whatever the mode; updateIndicators recolours an
      // active mode with the accent.
      imageView = (ImageView) findViewById(R.id.indicator_shuffle);
      if(imageView != null) {
         imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      imageView = (ImageView) findViewById(R.id.indicator_repeat);
      if(imageView != null) {
         imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      }
      textView = (TextView) findViewById(R.id.time_total);
      if(textView != null) {
         textView.setTextColor(accentColor);
      }
    }

    /**
     * Checks that external storage is mounted, that the track exists, is not a live stream, and,
     * for a ringtone, that the device has phone hardware. It then starts SetRingtoneService with
     * the item, the playlist folder and the type. Each failed check ends with a long toast naming
     * the reason.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
      if(isExternalStorageMounted()) {
         AudioItem audioItem = null;
         if(playlist != null) {
            if(playlist.isValidIndex(trackIndex)) {
               audioItem = playlist.getItem(trackIndex);
            }
            if(audioItem != null) {
               if(audioItem.type.isLiveStream()) {
                  // getRingtoneTypeName throws for any type other than the three RingtoneManager
                  // types passed here.
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }
               else if(!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", audioItem);
               intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               startService(intent);
            } else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
         } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      } else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      }
   }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Sets the list's current index, hands the list to the service and starts its play action for
     * that index. If the service is not bound, it binds with the same intent and
     * onServiceConnected refreshes the UI. Nothing happens when the adapter has no item at that
     * index or no service reference exists.
     */
    private void playTrackAt(int trackIndex) {
      if(playlist != null)
         playlist.setCurrentIndex(trackIndex);
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // The item is checked through the adapter, so an index the adapter cannot resolve plays
      // nothing.
      AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
      if(audioItem != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoPlay(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
         startService(intent);
         // Dropping the cached title view makes the next setTrackTitle look the view up again.
         titleView = null;
         if(! serviceBound) {
            // Not bound yet, so propagate current track when bound
            bindRequested = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            return;
         }
         refreshPlaybackUi();
      }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null)
             currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

  /**
   * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
   * other value.
   */
  private String getRingtoneTypeName(int ringtoneType) {
     int nameResId;
     switch(ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
          nameResId = R.string.ringtone;
       break;

      case RingtoneManager.TYPE_NOTIFICATION:
          nameResId = R.string.notification_sound;
       break;

      case RingtoneManager.TYPE_ALARM:
          nameResId = R.string.alarm_sound;
       break;

      default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(nameResId);
  }

    /**
     * The text is recorded in statusText even when the view is missing, so it is still saved
     * across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Rebuilds the list from resources through the manager. A builder without fromResources,
     * carrying the same name and id as in onCreate and the current modes, is stored as the
     * manager's current list. The manager is then asked to expand the four resource arrays and
     * save the result, and the refresh spinner starts. The reply comes back as PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621682_PlaylistManager.class);

        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.name = "Audio621682/playlist_4";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.playlistId = getClass().getName();
        // The manager reads this static slot while expanding, so it must be set before
        // startService.
        Audio621682_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621682_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621682_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621682_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621682_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current list, restores
     * the saved scroll position, starts a cache sync if the cache is bound, and then consumes any
     * pending auto-play.
     */
    private void refreshList() {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621682));
        }
        else {
            PlaylistAdapter itemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(itemAdapter != null)
               itemAdapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // A playlist that arrives after the cache service connected is synced here.
        if (cacheService != null) {
           // Covers a list that arrives after the cache connection's own sync pass has already
           // run.
           cacheTask = new CacheSyncTask();
           cacheTask.activity = Audio621682.this;
           cacheTask.execute();
        }

        // Auto-play needs both a list and a service. Whichever of this method and
        // onServiceConnected first has both consumes the request.
        if(playlist != null && audioService != null) {
           if(autoPlayTrack >= 0) {
              boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
              // Auto-play starts only when the service is stopped, or when it is paused on a
              // different list. A paused service on this same list is left paused.
              if(audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
                 playTrackAt(autoPlayTrack);
              }
              // Cleared even when playback was not started, so a later refresh does not replay it.
              autoPlayTrack = -1;
           }
           else {
              // With no pending auto-play there is nothing more to do, and the method returns
              // before clearing autoPlayOnStart.
              if(! autoPlayOnStart)
                 return;
              boolean playlistSame = playlist.isSamePlaylist(audioService.getPlaylist());
              if(audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
                 playTrackAt(0);
              }
           }
           autoPlayOnStart = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Preferences win. loadRepeatMode falls back to OFF when nothing is stored, so the chain below
     * runs only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if(repeatMode == null) {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored choice, then this list, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if(shuffleMode == null) {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedpreferences = getPrefs();
        // valueOf needs an exact constant name; setRepeatMode only writes name() values.
        return sharedpreferences != null ? Playlist.RepeatMode.valueOf(sharedpreferences.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences sharedpreferences = getPrefs();
        return sharedpreferences != null ? Playlist.ShuffleMode.valueOf(sharedpreferences.getString(PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to the top when nothing
     * was saved.
     */
    private void restoreListPosition() {
      SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
      if(sharedPrefs != null) {
         int index = sharedPrefs.getInt(LISTVIEW_STATE_TRACK_INDEX, 0);
         if(layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
    }

    private void saveListPosition() {
      if(layoutManager != null) {
          // -1 means no row is fully visible, for example an empty list, and it is stored as 0.
          int index = layoutManager.findFirstCompletelyVisibleItemPosition();
          if(index == -1) {
              index = 0;
          }
          SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
          if(sharedPrefs != null) {
              SharedPreferences.Editor sharedPrefsEdit = sharedPrefs.edit();
              if(sharedPrefsEdit != null) {
                  sharedPrefsEdit.putInt(LISTVIEW_STATE_TRACK_INDEX, index);
                  if(playlist != null) {
                        // The player state and current index are written next to the scroll
                        // position in the same commit.
                        sharedPrefsEdit.putString(PLAYER_STATE, playlist.playerState.name());
                        sharedPrefsEdit.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                  }
                  sharedPrefsEdit.commit();
              }
          }
       }
    }

    /**
     * Looks the seek bar up if onStop dropped it, then rewinds the bar and the time label to zero.
     */
    private void resetProgress() {
        if(seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Central guard used throughout: true only when the service holds this same playlist.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From Android 6.0 on, changing system sounds needs the user's explicit grant; older versions
     * always allow it.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasPhoneHardware() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so only a reported PHONE_TYPE_NONE rules
        // ringtones out.
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startTimeBlink() {
        if(blinkTimer != null)
            blinkTimer.start();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it sets progressRunning
     * so onCreateOptionsMenu starts the spinner once the item has been created.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;

        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            // Start it once the menu item exists
            startWhenReady = true;
        }
        progressRunning = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if(refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);
        progressRunning = false;
    }

    /**
     * Rebuilds the playback controls from the service. While the service holds this list, the seek
     * bar is enabled with the track's duration and position, the title is filled if it shows
     * nothing useful, the one-second poll starts when playing, and a seek listener is installed.
     * Otherwise every control is reset to the no-track state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        // The bar is looked up afresh on every call, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
           if(audioService != null && isServicePlaylistCurrent()) {
              seekBar.setEnabled(true);
              if(audioService.hasTrack()) {
                 seekBar.setMax(audioService.getDuration());
                 // Only an empty or placeholder title is replaced, so an error message set by the
                 // receiver stays visible.
                 if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                 }
                 int position = audioService.getPosition();
                 String currentTime;
                 if(position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                 }
                 else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                 }
                 setCurrentTimeText(currentTime);
                 int duration = audioService.getDuration();
                 // An unknown duration of -1 is shown as 0:00.
                 setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                 if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                 }
              }
              else {
                 seekBar.setProgress(0);
              }

              // Seeking reaches the service only while it still holds this list; the time label
              // follows the drag either way.
              seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                 @Override
                 public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if(fromUser && audioService != null) {
                       if(isServicePlaylistCurrent()) {
                          audioService.seekTo(progress);
                       }
                       setCurrentTimeText(TimeFormatter.format(progress));
                    }
                 }

                 @Override
                 public final void onStartTrackingTouch(SeekBar bar) {
                 }

                 @Override
                 public final void onStopTrackingTouch(SeekBar bar) {
                 }
              });
              updatePlayPauseButtons(audioService.isPlaying());
              return;
           }
           seekBar.setEnabled(false);
           seekBar.setProgress(0);
           updatePlayPauseButtons(false);
           setCurrentTimeText("0:00");
           setTotalTimeText("0:00");
           setTrackTitle(getString(R.string.no_track));
           stopTimeBlink();
           RecyclerView.Adapter adapter = recyclerView.getAdapter();
           if(adapter != null)
              adapter.notifyDataSetChanged();
        }
    }

    /**
     * Stores the list in the manager's static slot and then starts the save. The manager reads
     * that slot, so this order is required.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.action.SAVE", null, this, Audio621682_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio621682_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Recolours both indicators from the stored modes, for example after applyThemeColors has
     * reset them to the plain tint.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void stopTimeBlink() {
        // The label is forced visible because the blink may have stopped in its hidden phase.
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if(position < 0)
            return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries for a valid row. Each entry's item id is the row position and its group id the
     * action, which onContextItemSelected decodes. Track info is offered only when the row has an
     * item, and the ringtone entry only on a device with phone hardware.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_ID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(ringtoneAllowed && hasPhoneHardware()) {
                menu.add(CONTEXT_ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed) {
                menu.add(CONTEXT_ID_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                menu.add(CONTEXT_ID_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(CONTEXT_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

  @Override
  protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio621682_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
      return false;
  }

  @Override
  protected boolean isParentReachable() {
      return helper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
     return true;
  }

    /**
     * Returning from the write-settings screen: if the grant was given and a request is pending,
     * the flow continues to the storage permission; otherwise the pending request is dropped.
     * Every code is also passed to super.
     */
    @Override
    public void onActivityResult(int requestType, int resultCode, Intent data) {
        switch(requestType) {
           default:
              break;

           case REQUEST_CODE_WRITE_SETTINGS:
              if(canWriteSettings()) {
                 if(permissionRequestType != -1 && permissionTrack != -1) {
                    requestStoragePermission(permissionRequestType, permissionTrack);
                 }
              }
              else {
                 permissionRequestType = -1;
                 permissionTrack = -1;
              }
              break;
        }

        super.onActivityResult(requestType, resultCode, data);
    }

  @Override
  public void onBackPressed() {
      super.onBackPressed();
  }

    /**
     * Handles the control buttons. Play hands the list to the service and starts it at the current
     * index, or 0 without a list. Next and previous go to the service only while it holds this
     * list; otherwise they only move this list's current row and redraw, without starting
     * playback. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if(view != null) {
            switch(view.getId()) {
            case R.id.play:
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.next:
                if(isServicePlaylistCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if(playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.prev:
                if(isServicePlaylistCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                // The toggle reads the stored mode, so it follows the preferences rather than the
                // list object.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    // Each press moves to the next mode in the cycle and shows a toast naming it.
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
                break;

            default:
                break;
            }
        }
    }

    /**
     * Decodes a context action: the item id is the track index and the group id the action, and an
     * item id of -1 goes to super. Ringtone-style actions first need the system-settings grant,
     * then storage permission. Info opens the progress dialog that starts the fetch. Share sends
     * text. Groups 11 to 19 download, cancel, play, pause, stop, rewind or delete the cached copy
     * of that track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
      int trackIndex = menuItem.getItemId();
      if(trackIndex == -1) {
         return super.onContextItemSelected(menuItem);
      }
      Intent intent;
      int trackType = menuItem.getGroupId();
      switch(trackType) {
       case CONTEXT_ID_RINGTONE:
         if(ringtoneAllowed) {
            // On Android 6.0 and later without the settings grant, that grant is asked for first;
            // the storage request follows from onActivityResult.
            if(canWriteSettings())
               requestStoragePermission(CONTEXT_ID_RINGTONE, trackIndex);
            else
               requestWriteSettingsPermission(CONTEXT_ID_RINGTONE, trackIndex);
         }
         break;

       case CONTEXT_ID_NOTIFICATION:
         if(notificationAllowed) {
            if(canWriteSettings())
               requestStoragePermission(CONTEXT_ID_NOTIFICATION, trackIndex);
            else
               requestWriteSettingsPermission(CONTEXT_ID_NOTIFICATION, trackIndex);
         }
         break;

       case CONTEXT_ID_ALARM:
         if(alarmAllowed) {
            if(canWriteSettings())
               requestStoragePermission(CONTEXT_ID_ALARM, trackIndex);
            else
               requestWriteSettingsPermission(CONTEXT_ID_ALARM, trackIndex);
         }
         break;

       case CONTEXT_ID_TRACK_INFO:
         if(playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null) {
               // pendingItem must be set before showDialog, because onPrepareDialog reads it to
               // start the fetch.
               pendingItem = audioItem;
               showDialog(TRACK_INFO_DIALOG_GET_TRACK_INFO);
            }
         }
         break;

       case CONTEXT_ID_SHARE:
         if(shareAllowed) {
            intent = null;
            if(playlist != null) {
               AudioItem audioItem = playlist.getItem(trackIndex);
               if(audioItem != null) {
                  String shareText = buildTrackDescription(audioItem);
                  // Fallback for an empty description: share the activity's title instead.
                  if(shareText.length() == 0)
                     shareText = getString(R.string.listening_to, new Object[] {
                        ActivityIndex.getTitle(this, themeIndex)
                     });
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(Intent.EXTRA_TEXT, shareText);
               }
               else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if(intent != null) {
               startActivity(intent);
            }
         }
         break;

       // Downloads the track and plays it once the download has finished. A PendingIntent for
       // AudioService carries the track index, playlist id, manager prefix, optional title and a
       // pending load intent for the saved list. It goes to the bound cache service or, when none
       // is bound, to a DOWNLOAD intent with autoplay on.
       case 11:
         if(playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
               // A fresh request code per download keeps each PendingIntent distinct. With flags
               // 0, getService would otherwise return an existing matching PendingIntent whose
               // extras are not updated.
               int requestCode = IdGenerator.next();
               Playlist currentPlaylist = playlist;
               String title = audioItem.title;
               // Played once the download has finished
               Intent playIntent = new Intent(ACTION_PLAY, null, this, AudioService.class);
               playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
               playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
               if(currentPlaylist != null) {
                  playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", currentPlaylist.id);
               }
               playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621682_PlaylistManager.getPrefix());
               if(title != null && ! title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
               }
               Intent loadIntent = Audio621682_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
               // The load intent gets its own fresh request code for the same reason.
               playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
               PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
               if(pendingPlay != null) {
                  if(cacheService != null) {
                     cacheService.downloadAudio(audioItem.url, false, true, pendingPlay);
                  }
                  else {
                     Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                     downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", pendingPlay);
                     startService(downloadIntent);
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

       // Download only. Without a bound cache service the service is started with a DOWNLOAD
       // intent and autoplay off.
       case 12:
         if(playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
               if(cacheService == null) {
                  // Start the service to do the download
                  intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                  intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                  startService(intent);
               }
               else {
                  cacheService.download(audioItem.url);
               }
            }
         }
         break;

       // Cancelling needs the bound cache service; otherwise nothing happens.
       case 13:
         if(playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null) {
               cacheService.cancelDownload(audioItem.url);
            }
         }
         break;

       // Both groups simply play the chosen track.
       case 14:
       case 15:
         playTrackAt(trackIndex);
         getEventName();
         getActivityTitleForAnalytics();
         break;

       // Pause and stop act only when the service holds this list and this row is its current
       // track, so a menu on another row cannot pause unrelated playback.
       case 16:
         if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
         }
         break;

       case 17:
         if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
         }
         break;

       // Rewind: for the playing track, the player seeks to 0 and the stored progress is reset.
       // For any other track only the stored progress is reset, which needs the cache service.
       // Rows are redrawn only when something was reset.
       case 18:
         if(audioService != null && playlist != null) {
            boolean refresh = false;
            if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
               audioService.startIndex = 0;
               audioService.setAutoPlay(false);
               audioService.seekTo(0);
               if(cacheService != null) {
                  cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
               }
               refresh = true;
            }
            else if(cacheService != null) {
               cacheService.setProgress2(playlist.getUrl(trackIndex), 0);
               refresh = true;
            }
            if(refresh) {
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         break;

       // Deletes the cached copy, through the bound service or by starting it with a DELETE
       // intent.
       case 19:
         if(playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if(audioItem != null) {
               if(cacheService == null) {
                  intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                  startService(intent);
               }
               else {
                  cacheService.deleteCached(audioItem.url);
               }
            }
         }
         break;

       default:
         return super.onContextItemSelected(menuItem);
      }
      return true;
   }

    /**
     * Sets up the screen, restores saved state and picks how the playlist arrives. When the
     * manager is idle, an expandable list is loaded through it and arrives later by broadcast,
     * while a plain list is built from the resources and shown at once. When the manager is
     * already loading, only the flags are set and the spinner is started if it is expanding.
     * Themes are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621682_activity_title);

        // The music controls are inflated from a stub view
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if(musicControls != null) {
          musicControls.setLayoutResource(R.layout.music_controls);
          // NO_ID lets the inflated layout keep its own root id, which onToolbarSwatchReady looks
          // up to colour the controls bar.
          musicControls.setInflatedId(View.NO_ID);
          if(musicControls.inflate() == null) {
              musicControls.setVisibility(View.GONE);
          }
        }

        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);

        // Assumed present in the layout; many methods use recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        boolean hasTrackInfo;
        if(savedInstanceState != null) {
            hasTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = hasTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // A saved pendingItem means a fetch was interrupted; hasTrackInfo then makes the
            // playlist load use a max age of 0.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if(pendingItem != null)
                hasTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if(statusText != null)
                setTrackTitle(statusText);
            progressRunning = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            hasTrackInfo = false;
        }
        boolean fromNotification;
        Intent intent = getIntent();
        if(intent != null) {
           // Read only on a fresh creation, so rotating the screen does not start the track again.
           autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
           fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        } else {
           fromNotification = false;
        }
        // Example: a fresh launch gives true, a launch from the notification gives false, and
        // recreation after rotation gives false.
        autoPlayOnStart = savedInstanceState == null && ! fromNotification;

        if(! Audio621682_PlaylistManager.isLoading(this)) {
           // Expandable playlists are loaded by the playlist manager service
           playlistExpandable = Playlist.isExpandable(this, R.array.Audio621682_track_types, R.array.Audio621682_track_files);
           if(playlistExpandable) {
              needRefreshAction = true;
              // Example: no info dialog showing or pending gives a one-day max age; otherwise 0.
              startPlaylistLoad(! showingTrackInfo && ! hasTrackInfo ? 86400000L : 0L);
           }
           else {
              Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
              // The name and id must match those used in expandPlaylist, so a list built either
              // way is recognised as the same playlist.
              playlistBuilder.name = "Audio621682/playlist_4";
              playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio621682_track_files, R.array.Audio621682_track_titles,
                 R.array.Audio621682_track_descriptions, R.array.Audio621682_track_types);
              playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
              playlistBuilder.shuffleMode = getShuffleMode();
              playlistBuilder.repeatMode = getRepeatMode();
              playlistBuilder.playlistId = getClass().getName();
              playlist = playlistBuilder.build();

              refreshList();
           }
        }
        else {
           if(savedInstanceState == null) {
              // Chained assignment: both flags get the same answer, but only on a fresh start;
              // after recreation the saved values are kept.
              needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio621682_track_types, R.array.Audio621682_track_files);
           }
           if(Audio621682_PlaylistManager.isExpanding(this)) {
              startRefreshAnimation();
           }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates a new trackInfoView each time it
     * is created, and its OK and cancel handlers clear showingTrackInfo so it is not shown again
     * after recreation. Cancelling the progress dialog cancels the fetch and removes the dialog,
     * so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
         case TRACK_INFO_DIALOG_DISPLAY:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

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

         case TRACK_INFO_DIALOG_GET_TRACK_INFO:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

               @Override
               public final void onCancel(DialogInterface dialog) {
                  if(metadataTask != null) {
                     metadataTask.cancel(true);
                     metadataTask = null;
                     pendingItem = null;
                     removeDialog(TRACK_INFO_DIALOG_GET_TRACK_INFO);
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

    /**
     * Inflates the options menu. Share is forced into the toolbar when shown, and the refresh item
     * is kept only for expandable lists; a spinner requested before the menu existed is started
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       MenuInflater mi = getMenuInflater();
       mi.inflate(R.menu.audio_list_options_menu, menu);

       if(shareMenuShown) {
          MenuItem shareItem = menu.findItem(R.id.share);
          if(shareItem != null) {
             shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
             if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
             }
          }
       }
       else {
          menu.removeItem(R.id.share);
       }

       // refreshItem is stored so that startRefreshAnimation and stopRefreshAnimation can reach
       // the action view.
       if(needRefreshAction) {
          refreshItem = menu.findItem(R.id.refresh);
          if(progressRunning)
             startRefreshAnimation();
       }
       else {
          refreshItem = null;
          menu.removeItem(R.id.refresh);
       }

       return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference before the activity is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if(metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Share text comes from the service's now-playing text plus its item
     * URL, else from this list's current item, else the activity title. The shuffle items leave
     * handled false, so super.onOptionsItemSelected also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String shareText;
        switch(item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved first, so restoreListPosition can return to it after
            // the expanded list arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
            shareText = "";
            if(audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is never shared as a title.
                if(title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, new Object[] {
                        title
                    });
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if(audioItem != null && audioItem.hasUrl()) {
                    if(shareText.length() > 0)
                        shareText += " ";
                    shareText += audioItem.url;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildTrackDescription(playlist.getCurrentItem());
            }
            if(shareText.length() == 0)
                shareText = getString(R.string.listening_to, new Object[] {
                    ActivityIndex.getTitle(this, themeIndex)
                });
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and current track whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * The info dialog fills each section and hides its heading, divider and text when empty. The
     * progress dialog starts the fetch for pendingItem: a live stream uses MetadataFetchTask
     * unless its URL failed before, an asset uses AssetInfoTask on the asset file, and anything
     * else uses StreamInfoTask on the URL. With no pending item the dialog is dismissed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
           default:
              break;

           case TRACK_INFO_DIALOG_DISPLAY:
              if(showingTrackInfo && trackInfoView != null) {
                 // Title
                 TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                 if(titleTextView != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                 }

                 // Artist
                 View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                 View artistLine = trackInfoView.findViewById(R.id.artist_line);
                 TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                 if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeader != null)
                       artistHeader.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                       artistLine.setVisibility(View.VISIBLE);
                    if(artistTextView != null) {
                       artistTextView.setText(trackInfoArtist);
                       artistTextView.setVisibility(View.VISIBLE);
                    }
                 }
                 else {
                    if(artistHeader != null)
                       artistHeader.setVisibility(View.GONE);
                    if(artistLine != null)
                       artistLine.setVisibility(View.GONE);
                    if(artistTextView != null)
                       artistTextView.setVisibility(View.GONE);
                 }

                 // Album
                 View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                 View albumLine = trackInfoView.findViewById(R.id.album_line);
                 TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                 if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeader != null)
                       albumHeader.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                       albumLine.setVisibility(View.VISIBLE);
                    if(albumTextView != null) {
                       albumTextView.setText(trackInfoAlbum);
                       albumTextView.setVisibility(View.VISIBLE);
                    }
                 }
                 else {
                    if(albumHeader != null)
                       albumHeader.setVisibility(View.GONE);
                    if(albumLine != null)
                       albumLine.setVisibility(View.GONE);
                    if(albumTextView != null)
                       albumTextView.setVisibility(View.GONE);
                 }

                 // Year
                 View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                 View yearLine = trackInfoView.findViewById(R.id.year_line);
                 TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                 if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeader != null)
                       yearHeader.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                       yearLine.setVisibility(View.VISIBLE);
                    if(yearTextView != null) {
                       yearTextView.setText(trackInfoYear);
                       yearTextView.setVisibility(View.VISIBLE);
                    }
                 }
                 else {
                    if(yearHeader != null)
                       yearHeader.setVisibility(View.GONE);
                    if(yearLine != null)
                       yearLine.setVisibility(View.GONE);
                    if(yearTextView != null)
                       yearTextView.setVisibility(View.GONE);
                 }

                 // Shoutcast
                 View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                 View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                 TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                 if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeader != null)
                       shoutcastHeader.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                       shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastTextView != null) {
                       shoutcastTextView.setText(trackInfoShoutcast);
                       shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                 }
                 else {
                    if(shoutcastHeader != null)
                       shoutcastHeader.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                       shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastTextView != null)
                       shoutcastTextView.setVisibility(View.GONE);
                 }

                 // Description
                 View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                 View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                 TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                 if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeader != null)
                       descriptionHeader.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                       descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionTextView != null) {
                       descriptionTextView.setText(trackInfoDescription);
                       descriptionTextView.setVisibility(View.VISIBLE);
                       // Restore the saved scroll position once the view has been laid out
                       final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                       if(scrollView != null) {
                          // Posted so the scroll runs after the restored text has been laid out;
                          // scrolling before layout would have no effect.
                          scrollView.post(new Runnable() {

                             @Override
                             public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                             }
                          });
                       }
                    }
                 }
                 else {
                    if(descriptionHeader != null)
                       descriptionHeader.setVisibility(View.GONE);
                    if(descriptionLine != null)
                       descriptionLine.setVisibility(View.GONE);
                    if(descriptionTextView != null)
                       descriptionTextView.setVisibility(View.GONE);
                 }
              }
              break;

           case TRACK_INFO_DIALOG_GET_TRACK_INFO:
              // Captured as a final local so the callbacks below still see the item after
              // pendingItem is cleared.
              final AudioItem pi = pendingItem;
              if(pi != null) {
                 if(pi.type.isLiveStream()) { // Live stream
                    // Each live-stream URL is fetched over the network until it fails with a
                    // recorded code; after that its info is shown from the item alone.
                    if(isNewHtml(pi.url)) {
                       pendingItem = pi;
                       MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.DownloadListener2() {

                          @Override
                          public void onMetadata(TrackMetadata info) {
                             showTrackInfo(pi, info);
                          }

                          @Override
                          public void onError(String url, int code) {
                             // Only error codes -1 and -3 record the URL; other errors leave it
                             // eligible for another attempt.
                             if(code == -3 || code == -1) {
                                lastBadHtml = url;
                             }
                          }
                       });
                       metadataTask = task;
                       task.execute(pi.url);
                       return;
                    }
                    // Already tried at least once
                    showTrackInfo(pi, TrackMetadata.empty());
                    return;
                 }
                 pendingItem = pi;
                 // Shared by the asset and stream fetches: it clears the fetch state, closes the
                 // progress dialog, fills the fields and shows the info dialog. A null result
                 // leaves artist, album and year blank, so those sections hide.
                 TrackInfoCallback fileListener = new TrackInfoCallback() {

                    @Override
                    public void onTrackInfo(TrackInfo info) {
                       metadataTask = null;
                       pendingItem = null;
                       removeDialog(TRACK_INFO_DIALOG_GET_TRACK_INFO);
                       if(info != null) {
                          trackInfoTitle = pi.title;
                          trackInfoArtist = info.artist;
                          trackInfoAlbum = info.album;
                          trackInfoYear = info.year;
                       }
                       else {
                          trackInfoTitle = pi.title;
                          trackInfoArtist = "";
                          trackInfoAlbum = "";
                          trackInfoYear = "";
                       }
                       trackInfoShoutcast = "";
                       trackInfoDescription = pi.description;
                       trackInfoScrollY = 0;
                       showingTrackInfo = true;
                       showDialog(TRACK_INFO_DIALOG_DISPLAY);
                    }
                 };
                 if(pi.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(fileListener);
                    metadataTask = task;
                    try {
                       String uri = pi.url;
                       String folder = playlist != null ? playlist.folder : null;
                       // Example: folder "audio" and URL "a.mp3" give "audio/a.mp3". A null or
                       // empty folder uses the URL as is.
                       String path = folder != null && ! "".equals(folder) ? folder + "/" + uri : uri;
                       // openFd throws an IOException for a missing asset or for one that cannot
                       // be opened as a file descriptor.
                       task.execute(getAssets().openFd(path));
                       return;
                    }
                    catch(IOException e) {
                       e.printStackTrace();
                       metadataTask = null;
                       pendingItem = null;
                       // On failure the progress dialog is closed and an error toast names the
                       // URL; both are posted to the UI thread.
                       if(handler != null) {
                          handler.post(new Runnable() {

                             @Override
                             public final void run() {
                                removeDialog(TRACK_INFO_DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Audio621682.this, getString(R.string.error_getting_track_info, pi.url), Toast.LENGTH_LONG).show();
                             }
                          });
                       }
                       return;
                    }
                 }
                 StreamInfoTask task = new StreamInfoTask(fileListener);
                 metadataTask = task;
                 task.execute(pi.url);
                 return;
              }
              // With no pending item, removal is posted rather than done at once, because this
              // runs while that same dialog is being prepared.
              if(handler != null) {
                 handler.post(new Runnable() {

                    @Override
                    public final void run() {
                       removeDialog(TRACK_INFO_DIALOG_GET_TRACK_INFO);
                    }
                 });
              }
              break;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; anything other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if(submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem checkItem = submenu.findItem(checkedId);
                if(checkItem != null)
                    checkItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkItem = submenu.findItem(checkedId);
                if(checkItem != null)
                    checkItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted result sets the sound for the track recorded in permissionTrack, with the request
     * code choosing the type. The pending request is cleared afterwards for every code, granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
       switch(requestCode) {
          case PERM_REQUEST_CODE_WRITE_EXT_STORAGE_RINGTONE:
             // If request is cancelled, the result arrays are empty.
             if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
             }
             break;

          case PERM_REQUEST_CODE_WRITE_EXT_STORAGE_NOTIFICATION:
             if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
             }
             break;

          case PERM_REQUEST_CODE_WRITE_EXT_STORAGE_ALARM:
             if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
             }
             break;

          default:
             super.onRequestPermissionsResult(requestCode, permissions, grantResults);
             break;
       }
       permissionRequestType = -1;
       permissionTrack = -1;
    }

    /**
     * Returning to an expandable list: if the manager's stored status is EXPANDED the list is
     * expanded again, and if it is SAVED the saved file is reloaded with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
           AdManager.refresh();
           PlaylistStatus combinedStatus = Audio621682_PlaylistManager.loadStatus(this);
           if(combinedStatus == PlaylistStatus.EXPANDED) {
              expandPlaylist();
              return;
           }
           if(combinedStatus == PlaylistStatus.SAVED) {
              startPlaylistLoad(86400000L);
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
        // Set boolean before destroy
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch in progress, the last failed live URL, the info dialog contents and flags,
     * spinner and menu flags, and the title text. The scroll offset is captured from the live
     * dialog only while it is showing; otherwise no offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, progressRunning);
        outState.putBoolean(KEY_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the playback service unless it is bound or a bind is pending,
     * binds the cache service, registers the four receivers that onStop removed, and redraws the
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && ! bindRequested) {
            bindRequested = true;
            // PLAYER_TYPE 0 matches what the play button sends.
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioReceiver == null) {
           IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
           filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
           filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
           filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
           filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
           // The category is added to each filter to match the category used when these broadcasts
           // are sent.
           filter.addCategory(Intent.CATEGORY_DEFAULT);
           audioReceiver = new AudioServiceReceiver();
           if(audioReceiver != null) {
              broadcastManager.registerReceiver(audioReceiver, filter);
           }
        }
        if(cacheReceiver == null) {
           IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
           filter.addCategory(Intent.CATEGORY_DEFAULT);
           cacheReceiver = new AudioCacheServiceReceiver();
           broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if(ringtoneReceiver == null) {
           IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
           filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
           filter.addCategory(Intent.CATEGORY_DEFAULT);
           ringtoneReceiver = new SetRingtoneReceiver();
           if(ringtoneReceiver != null) {
              broadcastManager.registerReceiver(ringtoneReceiver, filter);
           }
        }
        if(playlistReceiver == null) {
           IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.broadcast.PLAYLIST_LOADED");
           filter.addAction("com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
           filter.addAction("com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.broadcast.PLAYLIST_SAVED");
           filter.addAction("com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
           filter.addAction("com.mivorio.dev731714.app805204.Audio621682.PlaylistManager.broadcast.ERROR");
           filter.addCategory(Intent.CATEGORY_DEFAULT);
           playlistReceiver = new PlaylistManagerReceiver();
           if(playlistReceiver != null) {
              broadcastManager.registerReceiver(playlistReceiver, filter);
           }
        }

        // Shows the no-track state at once if the service is not yet bound; onServiceConnected
        // redraws again later.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the sync pass, unbinds both
     * services, unregisters every receiver, stops the blink and spinner, and drops cached views.
     * The bind flags are reset so that onStart binds again; audioService keeps its reference until
     * onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio621682_PlaylistManager.isBusy(this)) {
           savePlaylist();
        }

        if(cacheTask != null) {
           cacheTask.cancel(true);
           cacheTask = null;
        }

        if(serviceBound) {
           unbindService(playbackConnection);
           serviceBound = false;
           bindRequested = false;
        }
        if(cacheBound) {
           unbindService(cacheConnection);
           cacheBound = false;
        }
        if(audioReceiver != null) {
           broadcastManager.unregisterReceiver(audioReceiver);
           audioReceiver = null;
        }
        if(cacheReceiver != null) {
           broadcastManager.unregisterReceiver(cacheReceiver);
           cacheReceiver = null;
        }
        if(ringtoneReceiver != null) {
           broadcastManager.unregisterReceiver(ringtoneReceiver);
           ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
           broadcastManager.unregisterReceiver(playlistReceiver);
           playlistReceiver = null;
        }

        stopTimeBlink();

        // The cached views are dropped so they are looked up again on the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A background colour of -1 means no swatch colour, so the controls bar keeps its own. The
     * foreground colour is passed on, and -1 there makes applyThemeColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if(backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout that the base class's content view hook inflates.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
