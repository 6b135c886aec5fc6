/*
 * Shows one screen's audio playlist in a list with play, pause, seek, previous, next, shuffle and
 * repeat controls. Playback runs through a bound AudioService and download state through a bound
 * AudioCacheService. The playlist comes either straight from resource arrays or, when expandable,
 * from a PlaylistManager service that loads, expands and saves a JSON file and reports back
 * through local broadcasts. onStart binds both services and registers the receivers, and onStop
 * saves, unbinds and unregisters them. Most UI updates first check that the service is holding
 * this screen's playlist, and long-pressing a row offers track info, sound settings and sharing.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the playlist adapter, so rows and buttons all route back into onClick,
 * onItemClick and onCreateItemContextMenu.
 */
public class Audio621943
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean defaultEnabled = true;
  /**
   * One helper instance is held statically and shared by every instance of this screen; it is only
   * used to decide whether the parent screen can be reached.
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
  /**
   * Background color from the toolbar swatch, applied to the music controls bar in
   * onToolbarSwatchReady.
   */
  private int toolbarColor;
  /**
   * Last text put on the track title, recorded even when the view is missing. It is saved and
   * restored across recreation, and several paths compare it with the no_track string to decide
   * whether the service's now-playing text may overwrite it.
   */
  private String statusText;
  /**
   * Set in onServiceConnected from the binder and cleared only in onDestroy; null until the first
   * connection, so every use checks it.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private boolean cacheBound;
  /**
   * Set when the cache service connects; the download, cancel and delete actions call it directly
   * when present and fall back to start intents when it is null.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Latest cache reconciliation task, cancelled in onStop so its loop stops between items.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Content view of the track info dialog, inflated each time dialog 2 is created and read later
   * by onPrepareDialog and onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info description, saved with the instance state and reapplied after
   * the dialog lays out; reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * Texts for the track info dialog, filled by fillTrackInfo and round-tripped through the saved
   * instance state so the dialog can be rebuilt after recreation; empty or null sections are
   * hidden.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched behind progress dialog 3. It is saved as a parcelable, so
   * after recreation onCreate treats info as still pending.
   */
  AudioItem pendingTrackItem;
  /**
   * Fetch task for pendingTrackItem, kept so cancelling the progress dialog or destroying the
   * activity can cancel it.
   */
  TrackInfoTask pendingTask;
  /**
   * URL that isNewBadHtml compares against; a live stream whose URL equals it skips the metadata
   * fetch and gets empty info. Declared volatile so a write made on another thread is seen by the
   * main thread.
   */
  volatile String lastBadHtml;
  /**
   * Whether the playlist resources call for expansion through the playlist manager; it decides
   * loading in onCreate, saving in onStop and reloading in onRestart.
   */
  private boolean playlistExpandable;
  /**
   * Set on a fresh launch that did not come from a notification. Whichever comes second of the
   * service connection and the playlist arriving in refreshAdapter consumes it, starting track 0
   * only if the service is idle.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item, null until the options menu is created or when the menu has no refresh
   * action.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a refresh-spinner request made before the menu existed; onCreateOptionsMenu replays
   * it, and it is saved as StartProgressWhenActionReady.
   */
  private boolean refreshSpinning;
  /**
   * Whether the refresh action is kept in the options menu; set true only for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be on screen; cleared by its OK button or by
   * cancelling it.
   */
  boolean showingTrackInfo;
  /**
   * The playlist shown in the list. After the service connects it may be replaced by the service's
   * own instance when both describe the same playlist, so the list and playback share current
   * index and state.
   */
  private Playlist playlist;
  private PlaylistLoader cacheServiceConnection;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Passed to ActivityIndex.getTitle to build fallback share text when no track text is available.
   */
  int streamId = -1;
  /**
   * Ringtone request in progress, -1 when none. The type is 1, 2 or 3 for ringtone, notification
   * and alarm and doubles as the permission request code; both fields are reset when the flow ends
   * or is declined.
   */
  private int pendingRingtoneType = -1;
  private int pendingRingtoneItem = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Single toast reused by showToast, so a new message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;
  /**
   * Icon tints for active and inactive states, replaced by applyToolbarColors once the toolbar
   * theme or swatch is known.
   */
  private int activeIconColor = -536870913;
  private int inactiveIconColor = -536870913;
  /**
   * serviceBound is true between onServiceConnected and unbinding; serviceBindPending covers the
   * gap after bindService is called, so onStart and playTrack do not bind twice.
   */
  private boolean serviceBound = false;
  private boolean serviceBindPending = false;
  /**
   * These flags gate both the context menu entries and the matching handlers in
   * onContextItemSelected.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  /**
   * Whether the share action is pinned to the action bar or removed from the options menu.
   */
  private boolean shareVisible = true;
  /**
   * Next visibility the blinker applies to the current-time text.
   */
  private boolean timeVisible = false;
  /**
   * A no-argument Handler posts to the looper of the thread that built the activity, the main
   * thread; showTrackInfoAsync uses it to reach the UI from task callbacks.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the AutoPlayTrack launch extra, -1 when none; read only on a fresh start,
   * cleared once used, and taking precedence over autoPlayPending.
   */
  private int autoPlayTrack = -1;
  
  /**
   * Runs when the audio service binding completes. It reconciles the activity's playlist with the
   * service's, then refreshes the controls and consumes any pending autoplay.
   */
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is a ServiceBinder from the same process, and the service object is read from
      // its serviceRef.
      Audio621943.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Audio621943.this.serviceBound = true;
      // audioService must be set before this call, since updateSeekBar chooses between the live
      // and idle layouts by checking it.
      Audio621943.this.updateSeekBar();
      isProgressLoggingEnabled();
      // A service already paused on this playlist, for example when returning to the screen, makes
      // the time text blink at once.
      if ((Audio621943.this.audioService != null) && (Audio621943.this.isServicePlaylistCurrent()) && (Audio621943.this.audioService.getState() == AudioService.PlayerState.Paused)) {
        Audio621943.this.startBlinking();
      }
      if ((Audio621943.this.playlist != null) && (Audio621943.this.audioService != null))
      {
        Playlist servicePlaylist = Audio621943.this.audioService.getPlaylist();
        // A service with a non-empty playlist keeps it. If it is the same playlist, the activity
        // adopts the service's instance so the list shows the index and state actually playing; if
        // it is a different one, nothing is pushed and that playback is left alone.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Audio621943.this.playlist.isSamePlaylist(servicePlaylist))
          {
            Audio621943.this.playlist = servicePlaylist;
            Audio621943.this.audioService.startIndex = 0;
            Audio621943.this.audioService.setAutoPlay(isAutoPlayEnabled());
            isAutoPlayEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter)Audio621943.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service has no playlist or an empty one, so it is handed this screen's.
          Audio621943.this.audioService.setPlaylist(Audio621943.this.playlist);
          Audio621943.this.audioService.startIndex = 0;
          Audio621943.this.audioService.setAutoPlay(isAutoPlayEnabled());
        }
        isAutoPlayEnabled();
        boolean samePlaylist = Audio621943.this.playlist.isSamePlaylist(Audio621943.this.audioService.getPlaylist());
        // Autoplay may start only when the service is stopped, or paused on some other playlist.
        // Example: the service is paused on this same playlist, so isStopped is false, the second
        // term is false, and reopening the screen does not restart the track.
        boolean mayAutoPlay = (Audio621943.this.audioService.isStopped()) || ((Audio621943.this.audioService.isPaused()) && (!samePlaylist));
        // An explicit track from the launch intent wins over the generic pending flag; both flags
        // are cleared either way, so autoplay fires at most once per launch.
        if (Audio621943.this.autoPlayTrack >= 0)
        {
          if (mayAutoPlay) {
            Audio621943.this.playTrack(Audio621943.this.autoPlayTrack);
          }
          Audio621943.this.autoPlayTrack = -1;
          Audio621943.this.autoPlayPending = false;
        }
        else if (Audio621943.this.autoPlayPending)
        {
          if (mayAutoPlay) {
            Audio621943.this.playTrack(0);
          }
          Audio621943.this.autoPlayPending = false;
        }
      }
      Audio621943.this.updateModeIcons();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService still points at the old service until onDestroy.
      Audio621943.this.serviceBound = false;
    }
  };
  /**
   * Runs when the cache service binds. It switches the cache to its record file, merges this
   * screen's own record file into it, then starts a CacheSyncTask to reconcile the playlist with
   * the cache.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Audio621943.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Audio621943.this.cacheBound = true;
      Audio621943.this.cacheService.switchFile("audio_cache.dat");
      Audio621943.this.cacheService.mergeFile("Audio621943_cache.dat");
      // The task reads the activity's playlist and services itself; if the playlist has not
      // arrived yet it returns without changes, and refreshAdapter starts another run later.
      Audio621943.this.cacheSyncTask = new CacheSyncTask();
      Audio621943.this.cacheSyncTask.activity = Audio621943.this;
      Audio621943.this.cacheSyncTask.execute();
      isAutoPlayEnabled();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio621943.this.cacheBound = false;
      Audio621943.this.cacheServiceConnection = null;
      isAutoPlayEnabled();
    }
  };
  /**
   * Toggles the current-time text between VISIBLE and INVISIBLE on each tick, which makes
   * a paused track blink.
   */
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio621943.this.currentTimeView != null)
      {
        int visibility;
        if (Audio621943.this.timeVisible) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.INVISIBLE;
        }
        Audio621943.this.currentTimeView.setVisibility(visibility);
        Audio621943.this.timeVisible = !Audio621943.this.timeVisible;
      }
    }
  });
  /**
   * Polls the service position once a second. It reposts itself only while the service is playing,
   * so pausing or stopping ends the loop until updateSeekBar starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Audio621943.this.audioService != null)
      {
        if (Audio621943.this.seekBar != null)
        {
          int position = Audio621943.this.audioService.getPosition();
          // A position of -1 means the service has none yet; the text then shows 0:00 instead of a
          // formatted value.
          if (position != -1)
          {
            Audio621943.this.seekBar.setProgress(position);
            Audio621943.this.setCurrentTimeText(formatTime(position));
          }
          else
          {
            Audio621943.this.seekBar.setProgress(position);
            Audio621943.this.setCurrentTimeText("0:00");
          }
          if (Audio621943.this.audioService.isPlaying()) {
            Audio621943.this.seekBar.postDelayed(Audio621943.this.progressUpdater, 1000L);
          }
          return;
        }
        isProgressLoggingEnabled();
      }
    }
  };
  
  /**
   * Builds share text for an item: the title with any artist, album and year in parentheses, then
   * the URL when the item has one, all wrapped in the listening_to string. Example: title "Song",
   * artist "A", no album, year "1999" and a URL give "Song (A, 1999)" followed by a space and the
   * URL. With no title the text is just the URL, or empty when that is missing too.
   */
  private String buildListeningText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if (hasArtist || hasAlbum || hasYear)
        {
          // Present parts are joined with ", " in artist, album, year order; with only a year the
          // result is "Song (1999)", and with album and year it is "Song (Album, 1999)".
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
      }
      else
      {
        String uri = item.url;
        if ((uri != null) && (uri.length() > 0)) {
          text = item.url;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Storage step of the ringtone flow. It records the request and, if storage write permission is
   * missing, either explains first or asks straight away, using the type as request code so
   * onRequestPermissionsResult can finish the job; with permission already held it sets the sound
   * now and clears the request.
   */
  private void ensureStoragePermission(int type, int itemIndex)
  {
    this.pendingRingtoneType = type;
    this.pendingRingtoneItem = itemIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // On the rationale path the request goes out only after the user confirms; declining or
      // cancelling clears the pending request so nothing is left waiting.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            // Any button other than the positive one drops the pending request.
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Audio621943.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio621943.this.pendingRingtoneType);
              return;
            default: 
              Audio621943.this.pendingRingtoneType = -1;
              Audio621943.this.pendingRingtoneItem = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio621943.this.pendingRingtoneType = -1;
            Audio621943.this.pendingRingtoneItem = -1;
          }
        });
        return;
      }
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    // Menu types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm constants;
    // any other value sets nothing.
    switch (type)
    {
    case 1: 
      setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;
    case 3: 
      setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
      break;
    default: 
      break;
    }
    this.pendingRingtoneType = -1;
    this.pendingRingtoneItem = -1;
  }
  
  /**
   * Asks the playlist manager service to load this screen's saved JSON playlist, passing a maximum
   * age in milliseconds; 86400000 is one day. The outcome arrives as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.action.LOAD", null, this, Audio621943_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621943_playlist.json");
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Fills the track info fields from an item and optional stream metadata. Only null or the shared
   * TrackMetadata.empty() instance, compared by reference, counts as no metadata. Artist, album
   * and year are always set empty here, so fetched info shows only title, stream statistics and
   * description.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata info)
  {
    String shoutcastText;
    if ((info != null) && (info != TrackMetadata.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");
      // With a song title the heading becomes the item title, an empty line, then the song title;
      // otherwise it is just the item title.
      this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
      // Five lines of stream statistics: online or offline, current and unique listeners, peak,
      // maximum and bitrate, each from a formatted string resource.
      shoutcastText = new StringBuilder()
        .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = "";
    this.trackInfoAlbum = "";
    this.trackInfoYear = "";
    this.trackInfoDescription = item.description;
  }
  
  /**
   * Replaces the progress dialog with the track info dialog. The pending fields are cleared first
   * so a state save in between no longer records a fetch in flight, and the UI work is posted
   * because callers may be task callbacks off the main thread.
   */
  private void showTrackInfoAsync(final AudioItem item, final TrackMetadata info)
  {
    this.pendingTask = null;
    this.pendingTrackItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog discards the progress dialog rather than hiding it, so a later
          // showDialog(3) builds a fresh one and onPrepareDialog runs again.
          Audio621943.this.removeDialog(3);
          Audio621943.this.fillTrackInfo(item, info);
          // New info always opens scrolled to the top; only a dialog rebuilt from saved state
          // keeps an old offset.
          Audio621943.this.trackInfoScrollY = 0;
          Audio621943.this.showingTrackInfo = true;
          Audio621943.this.showDialog(2);
          Audio621943.this.isNewBadHtml(item.url);
        }
      });
    }
  }
  
  /**
   * Static entry point that lets code holding an activity reference reach the private
   * showTrackInfoAsync.
   */
  static void showStreamMetadata(Audio621943 audio, AudioItem item, TrackMetadata info)
  {
    audio.showTrackInfoAsync(item, info);
  }
  
  /**
   * SEQUENTIAL resets the shuffle drawable and uses the inactive tint; SHUFFLE keeps the current
   * drawable and uses the active tint.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
      case SEQUENTIAL: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        color = this.inactiveIconColor;
        break;
      case SHUFFLE: 
        color = this.activeIconColor;
        break;
      default: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Applies a shuffle mode to the activity's playlist and the service's, updates the icon,
   * persists the mode name under PLAYLIST_MODE and optionally shows a toast. The activity's list
   * is reshuffled each time shuffle is switched on.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service copy is shuffled only when hasSameOrder reports it differs from the activity's
      // freshly shuffled list, or there is no activity list, so two lists that already match are
      // not shuffled into different orders.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    // commit writes synchronously, so getSavedShuffleMode sees the new value right away; the
    // stored name is read back with valueOf.
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * OFF and ALL_TRACKS share the plain repeat drawable and differ by tint; ONE_TRACK switches to
   * the repeat-one drawable.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (repeatMode)
      {
      case OFF: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        color = this.inactiveIconColor;
        break;
      case ONE_TRACK: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        color = this.activeIconColor;
        break;
      case ALL_TRACKS: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        color = this.activeIconColor;
        break;
      default: 
        view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        view.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
        return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }
  
  /**
   * Sets the repeat mode on the service and on the activity's playlist, updates the icon and
   * persists the mode name under REPEAT_MODE, which getSavedRepeatMode reads back.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * The same click listener serves OK and Cancel, so it must tell them apart by its which
   * argument; the back key or an outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Exactly one of play and pause is visible. Pause shows only when the service is playing and
   * holds this playlist, so playback of another screen's playlist leaves play visible here. The
   * buttons are looked up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean playing)
  {
    boolean showPause = (playing) && (isServicePlaylistCurrent());
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }
  
  // Build-time feature switches.
  private static boolean isSeekBarRefreshEnabled()
  {
    return true;
  }
  
  /**
   * True only when the cache service is bound and the named file exists at the path it reports.
   * Called from CacheSyncTask's worker thread.
   */
  private boolean cachedFileExists(String fileName)
  {
    return (this.cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.cacheService.getFilePath(fileName)).exists());
  }
  
  /**
   * True for a non-null URL other than the one recorded in lastBadHtml; a null URL gives false and
   * is treated like the recorded one.
   */
  private boolean isNewBadHtml(String url)
  {
    return (url != null) && (!url.equals(this.lastBadHtml));
  }
  
  /**
   * Formats a position or duration for the time labels through TimeFormatter.
   */
  private static String formatTime(int millis)
  {
    return TimeFormatter.format(millis);
  }
  
  /**
   * First step of the ringtone flow when write-settings access is missing. Confirming opens the
   * system screen for this package with request code 50, and onActivityResult resumes with
   * ensureStoragePermission; declining or cancelling clears the pending request.
   */
  private void ensureWriteSettingsPermission(int type, int itemIndex)
  {
    this.pendingRingtoneType = type;
    this.pendingRingtoneItem = itemIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
          Audio621943.this.startActivityForResult(intent, 50);
          return;
        default: 
          Audio621943.this.pendingRingtoneType = -1;
          Audio621943.this.pendingRingtoneItem = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio621943.this.pendingRingtoneType = -1;
        Audio621943.this.pendingRingtoneItem = -1;
      }
    });
  }
  
  /**
   * Hands a newly loaded or expanded playlist to the service while keeping the service's place in
   * it. If the service's playlist is different from both the current and the new one, the method
   * returns without pushing, so that playback is untouched.
   */
  private void syncWithServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service already has exactly the activity's current playlist, the index search
        // is skipped and only the player state is carried over.
        if (!servicePlaylist.isEqualTo(this.playlist))
        {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is trusted only when the item at it is the one actually playing;
          // otherwise the playing item is searched in the new list, first as an item and then by
          // URL. Example: a track at index 4 in the old list that sits at 6 in the new one gives
          // index 6.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUrl(currentItem.url);
              }
            }
            else
            {
              index = -1;
            }
          }
          // An index of -1 or one out of range leaves the new playlist's own current index alone.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the state lets the list mark the row as playing or paused without waiting for a
        // broadcast.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }
  
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  private static boolean isProgressLoggingEnabled()
  {
    return false;
  }
  
  /**
   * Tints the controls. A color of -1 means none was supplied and the toolbar theme's primary
   * color is used; if that theme attribute is absent too, the previous active color stays. The
   * inactive tint is derived from the active one through the theme's secondary color, or equals it
   * when there is no theme.
   */
  private void applyToolbarColors(int color)
  {
    if (color == -1)
    {
      int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeRes != 0)
      {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeRes));
        this.activeIconColor = color;
      }
    }
    else
    {
      this.activeIconColor = color;
    }
    this.inactiveIconColor = this.activeIconColor;
    int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeRes != 0) {
      this.inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeRes), this.activeIconColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.activeIconColor);
    }
    TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(this.activeIconColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(this.activeIconColor);
    }
  }
  
  /**
   * Validates and starts SetRingtoneService for a playlist item. Checks run in order: external
   * storage mounted, a playlist, a valid item, not a live stream, and a phone radio when the
   * target is the ringtone; each failure shows a long toast and stops.
   */
  private void setRingtoneFromItem(int itemIndex, int ringtoneType)
  {
    if (!isExternalStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (this.playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = null;
    if (this.playlist.isValidIndex(itemIndex)) {
      item = this.playlist.getItem(itemIndex);
    }
    if (item == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }
    // A device without telephony can still set notification and alarm sounds; only the ringtone is
    // refused.
    if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    // The playlist folder travels with the item so the service gets the item's location context.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
    startService(intent);
  }
  
  private void setTotalTimeText(String text)
  {
    if (this.totalTimeView == null) {
      this.totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }
  
  private static boolean isNowPlayingTextEnabled()
  {
    return true;
  }
  
  /**
   * Selects a track and asks the service to play it. The playlist's current index is updated
   * regardless, but nothing is sent unless the adapter has an item at that index and a service
   * reference exists.
   */
  private void playTrack(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    if (((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      // Autoplay is turned off because the explicit play intent below chooses the track.
      this.audioService.setAutoPlay(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes the next setTrackTitleText look it up again.
      this.trackTitleView = null;
      // When serviceBound is false, the same play intent is used to bind; onServiceConnected then
      // refreshes the seek bar, and serviceBindPending keeps onStart from binding a second time.
      if (!this.serviceBound)
      {
        this.serviceBindPending = true;
        bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateSeekBar();
    }
  }
  
  private void setCurrentTimeText(String text)
  {
    if (this.currentTimeView == null) {
      this.currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }
  
  private static boolean isAutoPlayEnabled()
  {
    return false;
  }
  
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Localized name of a RingtoneManager type for toasts; any type other than alarm, ringtone or
   * notification throws IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType)
  {
    switch (ringtoneType)
    {
    case RingtoneManager.TYPE_ALARM: 
      return getString(R.string.alarm_sound);
    case RingtoneManager.TYPE_RINGTONE: 
      return getString(R.string.ringtone);
    case RingtoneManager.TYPE_NOTIFICATION: 
      return getString(R.string.notification_sound);
    default: 
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
  }
  
  /**
   * statusText is updated even when the view is missing, so a later updateSeekBar or state save
   * still sees the latest text.
   */
  private void setTrackTitleText(String text)
  {
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }
  
  /**
   * Asks the playlist manager to build this screen's playlist from its resource arrays and save
   * the result. A playlist carrying the screen's name, the current shuffle and repeat modes and
   * the class name as id is handed over through setCurrentPlaylist before the intent starts, and
   * the refresh spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621943_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio621943/playlist_56";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = getClass().getName();
    Audio621943_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621943_track_files);
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621943_track_titles);
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621943_track_descriptions);
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621943_track_types);
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621943_playlist.json");
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }
  
  /**
   * Shows the current playlist in the list and then finishes work that needed it. The adapter is
   * created once and rebound afterwards, the saved scroll position is restored, and pending
   * autoplay is consumed if the service is already connected; otherwise onServiceConnected
   * consumes it later.
   */
  private void refreshAdapter()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio621943));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListScroll();
    // A playlist that arrives after the cache service connected is synced here.
    if (Audio621943.this.cacheService != null) {
      Audio621943.this.cacheSyncTask = new CacheSyncTask();
      Audio621943.this.cacheSyncTask.activity = Audio621943.this;
      Audio621943.this.cacheSyncTask.execute();
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      // Same rule as in onServiceConnected: play only when the service is stopped or paused on a
      // different playlist.
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        if (!this.autoPlayPending) {
          return;
        }
        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      // Reached after either autoplay branch, so once playlist and service are both present the
      // flag clears whether or not a track started.
      this.autoPlayPending = false;
    }
  }
  
  /**
   * Private preferences file holding the persisted shuffle and repeat modes.
   */
  private SharedPreferences getAudioPreferences()
  {
    return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
  }
  
  /**
   * The saved preference wins. Because getSavedRepeatMode supplies OFF when nothing is stored, the
   * playlist, service and OFF fallbacks are reached only when the preferences object itself is
   * null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null)
    {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null)
    {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      // valueOf throws if the stored string is not a RepeatMode name.
      return Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return null;
  }
  
  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      return Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return null;
  }
  
  /**
   * Scrolls the list to the row recorded by saveListState in this activity's own preferences, or
   * to row 0 when none was recorded.
   */
  private void restoreListScroll()
  {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }
  
  /**
   * Records the first completely visible row, using 0 when no row is fully visible, plus the
   * playlist's player state and current index. Called from onPause and before a refresh.
   */
  private void saveListState()
  {
    if (this.layoutManager != null)
    {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (this.playlist != null)
          {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Zeroes the bar and the current-time text after playback stops.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }
  
  /**
   * The gate used across the screen: a service reference exists and isSamePlaylist matches its
   * playlist to this screen's. When false, service state belongs to other content and the controls
   * stay idle.
   */
  private boolean isServicePlaylistCurrent()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
  }
  
  /**
   * From API 23 (M) the user must grant write-settings access; earlier versions grant it at
   * install time, so true.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }
  
  /**
   * A missing telephony manager is treated as having a phone; PHONE_TYPE_NONE, as on a Wi-Fi-only
   * tablet, gives false and hides or blocks the ringtone option.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  private void startBlinking()
  {
    if (this.timeBlinker != null) {
      this.timeBlinker.start();
    }
  }
  
  /**
   * "mounted" is the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isExternalStorageMounted()
  {
    return "mounted".equals(Environment.getExternalStorageState());
  }
  
  /**
   * If the refresh menu item exists its action view is expanded now; otherwise the request is
   * stored in refreshSpinning for onCreateOptionsMenu to replay.
   */
  private void startRefreshAnimation()
  {
    boolean spinning;
    if (this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      spinning = false;
    }
    else
    {
      spinning = true;
    }
    this.refreshSpinning = spinning;
  }
  
  /**
   * Collapses the refresh action view if present and drops any pending spin request.
   */
  private void stopRefreshAnimation()
  {
    if (this.refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.refreshSpinning = false;
  }
  
  /**
   * Brings the seek bar, times, title and play/pause buttons in line with the service. The bar is
   * looked up afresh on each call because onStop drops the cached reference.
   */
  private void updateSeekBar()
  {
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar != null)
    {
      // Only when the service holds this playlist is the bar enabled and wired; otherwise the code
      // at the end resets everything to the no-track state.
      if ((this.audioService != null) && (isServicePlaylistCurrent()))
      {
        this.seekBar.setEnabled(true);
        if (this.audioService.hasTrack())
        {
          this.seekBar.setMax(this.audioService.getDuration());
          // The service's text replaces the title only when the title view has not been looked up
          // yet, no title was set, or it still reads no_track, so an error or blank text set by a
          // broadcast is kept.
          if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
            setTrackTitleText(this.audioService.getNowPlayingText());
          }
          int position = this.audioService.getPosition();
          String positionText;
          if (position != -1)
          {
            this.seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            this.seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTimeText(positionText);
          int duration = this.audioService.getDuration();
          // A duration of -1 means it is unknown and shows as 0:00.
          setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          // Starts the once-a-second progress loop while playing.
          if (this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        }
        else
        {
          this.seekBar.setProgress(0);
        }
        // A new listener replaces the old one on each call, so only one seek handler is ever
        // attached.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            if ((fromUser) && (Audio621943.this.audioService != null))
            {
              // Dragging seeks only while the service still holds this playlist, but the time text
              // follows the finger either way.
              if (Audio621943.this.isServicePlaylistCurrent()) {
                Audio621943.this.audioService.seekTo(progress);
              }
              Audio621943.this.setCurrentTimeText(formatTime(progress));
            }
          }
          
          @Override
          public final void onStartTrackingTouch(SeekBar bar) {}
          
          @Override
          public final void onStopTrackingTouch(SeekBar bar) {}
        });
        updatePlayPauseButtons(this.audioService.isPlaying());
        return;
      }
      // Idle layout: disabled bar, play button, zero times, no_track title, no blinking, and a
      // list redraw so rows drop any playing mark.
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitleText(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Saves the current playlist to the JSON file through the playlist manager; the playlist is
   * handed over statically before the intent is sent so the service can find it.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.action.SAVE", null, this, Audio621943_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621943_playlist.json");
    Audio621943_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
  
  /**
   * Refreshes both mode icons from the effective modes; used after the service connects or a new
   * playlist arrives.
   */
  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }
  
  /**
   * Restores the text to visible so a blink stopped mid-cycle does not leave it hidden. Does
   * nothing if the view was never looked up.
   */
  private void stopBlinking()
  {
    if ((this.timeBlinker != null) && (this.currentTimeView != null))
    {
      this.timeBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
   */
  @Override
  public final void onItemClick(int index)
  {
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Builds a row's long-press menu. The group id encodes the action and the item id carries the
   * playlist index, which onContextItemSelected decodes: 6 is info, 1 ringtone, 2 notification, 3
   * alarm and 4 share, each added only when its flag allows it.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(index)))
    {
      AudioItem item = this.playlist.getItem(index);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        // Track info is offered only for a real item; a null item still gets the sound and share
        // entries under a generic header.
        menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneAllowed) && (hasPhoneService())) {
        menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio621943_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  /**
   * Class names from a string array resource, returned to the base activity.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return activityHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Result of the write-settings screen opened with request code 50. With the permission now
   * granted and a request still pending, the flow continues to the storage step; without it the
   * request is dropped. Every result also reaches the base class.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRingtoneType != -1) && (this.pendingRingtoneItem != -1)) {
          ensureStoragePermission(this.pendingRingtoneType, this.pendingRingtoneItem);
        }
      }
      else
      {
        this.pendingRingtoneType = -1;
        this.pendingRingtoneItem = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Handles the control bar. Play, pause and stop go to the service as start intents; previous and
   * next go to the service only when it holds this playlist and otherwise just move the
   * highlighted row; shuffle and repeat cycle their modes.
   */
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        // Play resumes at the playlist's current index, or 0 with no playlist; the service is
        // given the playlist first so the index refers to it.
        intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
      return;
    }
    if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      return;
    }
    if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      return;
    }
    if (id == R.id.prev)
    {
      if (isServicePlaylistCurrent())
      {
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        return;
      }
      // Without a matching service the current index moves locally and the list redraws, but
      // nothing plays.
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    if (id == R.id.next)
    {
      if (isServicePlaylistCurrent())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
    if (id == R.id.indicator_shuffle)
    {
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      return;
    }
    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
    if (id == R.id.indicator_repeat)
    {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        return;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        return;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        return;
      default: 
        return;
      }
    }
  }
  
  /**
   * Dispatches row context menu choices by group id, with the item id as the playlist index.
   * Handled groups return true; an item id of -1 or an unknown group goes to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Track info stores the item and shows progress dialog 3; its onPrepareDialog starts the
    // fetch.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null)
        {
          this.pendingTrackItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // Sound targets start at the storage check when write-settings access is already granted,
    // otherwise at the settings screen.
    case 1: 
      if (this.ringtoneAllowed) {
        if (canWriteSettings()) {
          ensureStoragePermission(1, itemId);
        } else {
          ensureWriteSettingsPermission(1, itemId);
        }
      }
      break;
    case 2: 
      if (this.notificationAllowed) {
        if (canWriteSettings()) {
          ensureStoragePermission(2, itemId);
        } else {
          ensureWriteSettingsPermission(2, itemId);
        }
      }
      break;
    case 3: 
      if (this.alarmAllowed) {
        if (canWriteSettings()) {
          ensureStoragePermission(3, itemId);
        } else {
          ensureWriteSettingsPermission(3, itemId);
        }
      }
      break;
    // Shares the item's listening text as plain text with ACTION_SEND; a missing playlist or item
    // shows a toast instead.
    case 4: 
      if (this.shareAllowed)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null)
          {
            String text = buildListeningText(item);
            String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityIndex.getTitle(this, this.streamId)) : text;
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    // Download with autoplay: the play intent is wrapped in a PendingIntent and handed over with
    // the download. PendingIntent identity rests on action, data, component and request code, not
    // extras, so each gets a fresh code from IdGenerator to keep it from matching an older one for
    // another track.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
        {
          int requestCode = IdGenerator.next();
          Playlist currentPlaylist = this.playlist;
          String title = item.title;
          Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621943_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
          }
          // A pending load intent for this screen's playlist file travels inside the play intent,
          // along with the playlist id and the manager's action prefix.
          Intent loadIntent = Audio621943_PlaylistManager.createLoadIntent(this, "Audio621943_playlist.json");
          playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (playPendingIntent != null)
          {
            // With the cache service bound the call goes straight to it; otherwise a DOWNLOAD
            // start intent carries the same URL, autoplay flag and pending play intent.
            if (this.cacheService != null)
            {
              this.cacheService.downloadAudio(item.url, false, true, playPendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
              downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Download only, without autoplay; live streams and non-downloadable items are skipped.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
        {
          if (this.cacheService == null)
          {
            Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
            downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
            startService(downloadIntent);
            break;
          }
          this.cacheService.download(item.url);
        }
      }
      break;
    // Cancel acts only while the cache service is bound.
    case 13: 
      if ((this.playlist != null) && (this.cacheService != null))
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null) {
          this.cacheService.cancelDownload(item.url);
        }
      }
      break;
    case 14: 
    case 15: 
      playTrack(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop act only when the chosen row is the current track of the playlist the service
    // holds.
    case 16: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setAutoPlay(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Restart from the beginning: the current track is sought to 0, and the stored progress for
    // the item's URL is reset when the cache service is bound. The list redraws only if something
    // changed.
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        if ((this.playlist.isSamePlaylist(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(itemId)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setAutoPlay(false);
          this.audioService.seekTo(0);
          if (this.cacheService != null) {
            this.cacheService.setProgress2(this.playlist.getUrl(itemId), 0);
          }
          changed = true;
        }
        else if (this.cacheService != null)
        {
          this.cacheService.setProgress2(this.playlist.getUrl(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Deletes the cached copy, directly through the bound service or through a DELETE start
    // intent.
    case 19: 
      if (this.playlist != null)
      {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null)
        {
          if (this.cacheService == null)
          {
            Intent deleteIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", item.url);
            startService(deleteIntent);
            break;
          }
          this.cacheService.deleteCached(item.url);
        }
      }
      break;
    default: 
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }
  
  /**
   * Builds the screen. After the base class sets the layout, the controls stub is inflated and
   * wired, the list set up, saved state restored, autoplay decided and the playlist loaded or
   * built; the services bind later in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio621943_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated layout's own id, which onToolbarSwatchReady looks up as
      // music_controls.
      stub.setInflatedId(View.NO_ID);
      // ViewStub.inflate returns the inflated view, which is then found as music_controls.
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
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
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    boolean trackInfoPending;
    if (savedInstanceState != null)
    {
      // Track info counts as pending if the dialog was showing or a fetch was in flight.
      trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = trackInfoPending;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
      if (this.pendingTrackItem != null) {
        trackInfoPending = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitleText(this.statusText);
      }
      // Spinner, refresh action and expandability come back from the saved state so the menu
      // matches the previous instance.
      this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      // The launch extra is read only on a fresh start, so a rotation does not replay the autoplay
      // track.
      if (savedInstanceState == null) {
        this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // Only a fresh launch that did not come from the notification autoplays.
    this.autoPlayPending = (savedInstanceState == null) && (!fromNotification);
    // If the manager is already loading, no new request is made; the playlist arrives through the
    // receiver registered in onStart.
    if (!Audio621943_PlaylistManager.isLoading(this))
    {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621943_track_types, R.array.Audio621943_track_files);
      if (this.playlistExpandable)
      {
        this.needRefreshAction = true;
        // Maximum age 0 is passed when track info is showing or pending, otherwise one day.
        loadPlaylist((!this.showingTrackInfo) && (!trackInfoPending) ? 86400000L : 0L);
      }
      else
      {
        // A playlist that does not need expanding is built directly from the resource arrays with
        // the persisted modes and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio621943/playlist_56";
        Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio621943_track_files, R.array.Audio621943_track_titles, R.array.Audio621943_track_descriptions, R.array.Audio621943_track_types);
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.playlistId = getClass().getName();
        this.playlist = loaded.build();
        refreshAdapter();
      }
    }
    else
    {
      // After recreation the expandable flag came from the saved state; only a fresh start must
      // compute it.
      if (savedInstanceState == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio621943_track_types, R.array.Audio621943_track_files);
      }
      if (Audio621943_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // Hardware volume keys control the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 makes applyToolbarColors take colors from the toolbar theme until a swatch arrives.
    applyToolbarColors(-1);
  }
  
  /**
   * Creates the managed dialogs: 2 is the track info dialog and 3 the indeterminate progress
   * dialog shown while info is fetched. Their contents are filled in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
    case 2: 
      // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its fields.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          Audio621943.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          Audio621943.this.showingTrackInfo = false;
        }
      }).create();
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          // Cancelling aborts the fetch and removes the dialog so the next request creates it
          // fresh.
          if (Audio621943.this.pendingTask != null)
          {
            Audio621943.this.pendingTask.cancel(true);
            Audio621943.this.pendingTask = null;
            Audio621943.this.pendingTrackItem = null;
            Audio621943.this.removeDialog(3);
          }
        }
      });
      return progressDialog;
    default: 
      return super.onCreateDialog(id);
    }
  }
  
  /**
   * Inflates the options menu. Share is pinned to the action bar or removed; refresh is kept only
   * when needRefreshAction is set, and a spin requested earlier starts once the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    if (this.shareVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (!this.needRefreshAction)
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
      return super.onCreateOptionsMenu(menuInflater, menu, true);
    }
    this.refreshMenuItem = menu.findItem(R.id.refresh);
    if (this.refreshSpinning) {
      startRefreshAnimation();
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  /**
   * Cancels any in-flight info fetch and clears the pending item and the service reference before
   * the base class tears down.
   */
  @Override
  public void onDestroy()
  {
    if (this.pendingTask != null)
    {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  /**
   * Options menu actions. Refresh saves the list position before asking for a new expansion,
   * repeat items need a playlist, and stop goes to the service. Unhandled items fall through to
   * the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      saveListState();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      String text = "";
      // Share text prefers the service's now-playing text, skipped when it is the no_track string,
      // followed by the current item's URL; with no track in the service it uses the playlist's
      // current item.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.hasUrl()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.url;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildListeningText(this.playlist.getCurrentItem());
      }
      // Empty text falls back to a listening_to message with the screen title looked up by
      // streamId.
      String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityIndex.getTitle(this, this.streamId)) : text;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(menuItem));
  }
  
  /**
   * The list position is saved on every pause so refreshAdapter can restore it later.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    saveListState();
    this.retainingInstance = false;
  }
  
  /**
   * Fills dialogs each time they are shown. For 2 the sections are shown or hidden by content; for
   * 3 the fetch for pendingTrackItem is started.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      // Each of the artist, album, year, stream and description sections shows its heading,
      // divider and text only when its string is non-empty.
      if ((this.showingTrackInfo) && (this.trackInfoView != null))
      {
        TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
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
        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if (textView != null)
          {
            textView.setText(this.trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new description text is laid out and the
            // saved offset can be reached.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio621943.this.trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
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
      }
      return;
    }
    // Live streams fetch stream metadata unless their URL is the one recorded in lastBadHtml;
    // other items are read from the app's assets or from their URL.
    if (id == 3)
    {
      AudioItem item = this.pendingTrackItem;
      if (item != null)
      {
        if (item.type.isLiveStream())
        {
          // A URL equal to lastBadHtml, or a null URL, shows the info dialog with empty metadata
          // at once.
          if (isNewBadHtml(item.url))
          {
            this.pendingTrackItem = item;
            Audio621943Closure16 streamCallback = new Audio621943Closure16(this, item);
            MetadataFetchTask metadataTask = new MetadataFetchTask(streamCallback);
            this.pendingTask = metadataTask;
            metadataTask.execute(new String[] { item.url });
            return;
          }
          showTrackInfoAsync(item, TrackMetadata.empty());
          return;
        }
        this.pendingTrackItem = item;
        Audio621943Closure17 fileCallback = new Audio621943Closure17(this, item);
        // Assets are opened under the playlist folder when it is set. Example: folder "audio" and
        // URL "a.mp3" open "audio/a.mp3"; a null or empty folder opens "a.mp3".
        if (item.isAsset())
        {
          AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
          this.pendingTask = assetTask;
          try
          {
            String uri = item.url;
            String folder = this.playlist != null ? this.playlist.folder : null;
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // When the asset cannot be opened, the pending state is cleared so no dead fetch is
            // saved or restored, and a callback is posted on the handler.
            e.printStackTrace();
            this.pendingTask = null;
            this.pendingTrackItem = null;
            if (this.handler != null) {
              this.handler.post(new Audio621943Closure18(this, item));
            }
            return;
          }
        }
        StreamInfoTask remoteTask = new StreamInfoTask(fileCallback);
        this.pendingTask = remoteTask;
        remoteTask.execute(new String[] { item.url });
        return;
      }
      // With no pending item, a callback is posted on the handler instead of starting a fetch.
      if (this.handler != null) {
        this.handler.post(new Audio621943Closure19(this));
      }
    }
  }
  
  /**
   * Checks the shuffle and repeat submenu entries matching the effective modes from getShuffleMode
   * and getRepeatMode before the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int checkedId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK: 
          checkedId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          checkedId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem checkedItem = subMenu.findItem(checkedId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Request codes 1, 2 and 3 are the sound types from ensureStoragePermission. An empty grant
   * array, as when the request is interrupted, counts as denial. The pending request is cleared
   * afterwards in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneFromItem(this.pendingRingtoneItem, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneFromItem(this.pendingRingtoneItem, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setRingtoneFromItem(this.pendingRingtoneItem, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRingtoneType = -1;
    this.pendingRingtoneItem = -1;
  }
  
  /**
   * Only expandable playlists are refreshed on return. A status of EXPANDED leads to a new
   * expansion and SAVED to a reload with a one-day maximum age; other statuses do nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (!this.playlistExpandable) {
      return;
    }
    AdManager.refresh();
    PlaylistStatus status = Audio621943_PlaylistManager.getStatus(this);
    if (status == PlaylistStatus.EXPANDED)
    {
      expandPlaylist();
      return;
    }
    if (status == PlaylistStatus.SAVED) {
      loadPlaylist(86400000L);
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves the fields onCreate restores under the same keys, so the keys on both sides must stay
   * identical. The description scroll offset is read from the live dialog only when it is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (this.pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if ((this.showingTrackInfo) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }
  
  /**
   * Binds the audio and cache services and registers the four local receivers. Each registration
   * is guarded by a null check and onStop unregisters and clears them, so a stop-start cycle
   * registers each receiver once.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    this.playerType = PodcastPreferences.getPlayerType(this);
    // serviceBindPending stops a second bind while the first is still connecting; onStop clears
    // both flags after unbinding.
    if ((!this.serviceBound) && (!this.serviceBindPending))
    {
      this.serviceBindPending = true;
      Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
      bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound) {
      bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.audioCacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
      filter.addCategory("android.intent.category.DEFAULT");
      this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      this.localBroadcastManager.registerReceiver(this.audioCacheServiceReceiver, filter);
    }
    if (this.ringtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.ringtoneReceiver = new SetRingtoneReceiver();
      if (this.ringtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // Shows the idle or live controls straight away; onServiceConnected refreshes them again once
    // the binding completes.
    updateSeekBar();
  }
  
  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
   * the sync task, unbinds both services, unregisters the receivers, stops blinking and the
   * spinner, and drops cached view references.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if ((this.playlistExpandable) && (!Audio621943_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.cacheSyncTask != null)
    {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    if (this.serviceBound)
    {
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceBindPending = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheConnection);
      this.cacheBound = false;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.audioCacheServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
      this.audioCacheServiceReceiver = null;
    }
    if (this.ringtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
      this.ringtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    stopBlinking();
    this.trackTitleView = null;
    this.seekBar = null;
    stopRefreshAnimation();
  }
  
  /**
   * A background color of -1 means none and leaves the controls bar as it is; the icon color goes
   * to applyToolbarColors, where -1 means use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int iconColor)
  {
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColors(iconColor);
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  /**
   * Supplies the layout for the base class to set.
   */
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    public SetRingtoneReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  /**
   * Applies playlist manager results. For LOADED and EXPANDED the delivered playlist replaces the
   * shown one, keeping the user's persisted repeat and shuffle modes instead of those stored with
   * it.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean loaded = "com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
      boolean pushToService = true;
      if (loaded)
      {
        // Decided before the playlist is replaced: the new list is pushed only when the service
        // exists and has no playlist or the same one this screen showed until now.
        if ((Audio621943.this.audioService == null) || ((Audio621943.this.audioService.getPlaylist() != null) && (!Audio621943.this.audioService.getPlaylist().isSamePlaylist(Audio621943.this.playlist)))) {
          pushToService = false;
        }
        Playlist.RepeatMode repeatMode = Audio621943.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio621943.this.getShuffleMode();
        Playlist loadedPlaylist = Audio621943_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio621943.this.playlist = loadedPlaylist;
          Audio621943.this.playlist.repeatMode = repeatMode;
          Audio621943.this.playlist.shuffleMode = shuffleMode;
          // syncWithServicePlaylist keeps the service's current track position when the service
          // already holds this playlist.
          Audio621943.this.syncWithServicePlaylist(Audio621943.this.playlist);
          Audio621943.this.refreshAdapter();
          Audio621943.this.updateModeIcons();
          // A loaded playlist is saved back right away; after expansion the manager was asked to
          // save it itself.
          Audio621943.this.savePlaylist();
          if (pushToService)
          {
            Audio621943.this.audioService.setPlaylist(Audio621943.this.playlist);
            Audio621943.this.audioService.startIndex = 0;
          }
          isSeekBarRefreshEnabled();
          Audio621943.this.updateSeekBar();
          isProgressLoggingEnabled();
          if ((Audio621943.this.audioService != null) && (Audio621943.this.isServicePlaylistCurrent()) && (Audio621943.this.audioService.getState() == AudioService.PlayerState.Paused)) {
            Audio621943.this.startBlinking();
          }
          isAutoPlayEnabled();
        }
        return;
      }
      // No saved playlist could be loaded, so it is built from resources instead.
      if ("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        Audio621943.this.expandPlaylist();
        return;
      }
      if ("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio621943.this.audioService == null) || ((Audio621943.this.audioService.getPlaylist() != null) && (!Audio621943.this.audioService.getPlaylist().isSamePlaylist(Audio621943.this.playlist)))) {
          pushToService = false;
        }
        Playlist.RepeatMode repeatMode = Audio621943.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio621943.this.getShuffleMode();
        Playlist expandedPlaylist = Audio621943_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio621943.this.playlist = expandedPlaylist;
          Audio621943.this.playlist.repeatMode = repeatMode;
          Audio621943.this.playlist.shuffleMode = shuffleMode;
          Audio621943.this.syncWithServicePlaylist(Audio621943.this.playlist);
          Audio621943.this.refreshAdapter();
          Audio621943.this.updateModeIcons();
          if (pushToService)
          {
            Audio621943.this.audioService.setPlaylist(Audio621943.this.playlist);
            Audio621943.this.audioService.startIndex = 0;
          }
          isAutoPlayEnabled();
        }
        // The spinner stops even when no playlist was delivered.
        Audio621943.this.stopRefreshAnimation();
        return;
      }
      // PLAYLIST_SAVED needs no action; for ERROR only an expansion failure stops the spinner.
      // valueOf throws on an unknown status name.
      if ((!"com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev731714.app805204.Audio621943.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusExtra = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
        if (statusExtra != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
          switch (status)
          {
          case ERROR_EXPANDING: 
            Audio621943.this.stopRefreshAnimation();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isAutoPlayEnabled();
    }
  }
  
  /**
   * Reacts to playback broadcasts from the audio service. Every broadcast is ignored while the
   * service holds another playlist, so this screen reflects only its own content.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio621943.this.isServicePlaylistCurrent()) {
        return;
      }
      if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
        intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or unknown. The service is expected to
        // always send a valid PlayerState name.
        switch (AudioService.PlayerState.valueOf(state))
        {
        // Preparing shows the pause button so playback can be stopped before audio starts, and
        // zeroes the position.
        case Preparing: 
          if (Audio621943.this.audioService != null) {
            Audio621943.this.setTrackTitleText(Audio621943.this.audioService.getNowPlayingText());
          }
          Audio621943.this.updatePlayPauseButtons(true);
          Audio621943.this.stopBlinking();
          if (Audio621943.this.seekBar != null) {
            Audio621943.this.seekBar.setProgress(0);
          }
          Audio621943.this.setCurrentTimeText("0:00");
          break;
        // Stopped resets the bar and clears the title unless it is unset or already shows
        // no_track.
        case Stopped: 
          Audio621943.this.resetSeekBar();
          Audio621943.this.updatePlayPauseButtons(false);
          Audio621943.this.stopBlinking();
          if ((Audio621943.this.statusText != null) && (!Audio621943.this.statusText.equals(Audio621943.this.getString(R.string.no_track)))) {
            Audio621943.this.setTrackTitleText("");
          }
          break;
        // Playing rebuilds the seek bar, which restarts the once-a-second progress loop.
        case Playing: 
          isSeekBarRefreshEnabled();
          Audio621943.this.updateSeekBar();
          Audio621943.this.updatePlayPauseButtons(true);
          Audio621943.this.stopBlinking();
          break;
        // Paused shows play and starts the blinking time.
        case Paused: 
          Audio621943.this.updatePlayPauseButtons(false);
          Audio621943.this.startBlinking();
          break;
        default: 
          break;
        }
        // Rows are redrawn after every state change so their playing or paused marks follow.
        RecyclerView.Adapter adapter = Audio621943.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio621943.this.seekBar != null)
        {
          // The seek position extra defaults to 0 when absent.
          int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
          Audio621943.this.seekBar.setProgress(position);
          Audio621943.this.setCurrentTimeText(formatTime(position));
          return;
        }
        isProgressLoggingEnabled();
        return;
      }
      if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        isNowPlayingTextEnabled();
        String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track. A non-empty text arriving while stopped, with a title
        // other than no_track on screen, becomes blank so a stale track name does not reappear.
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if ((Audio621943.this.audioService != null) && (Audio621943.this.audioService.getState() == AudioService.PlayerState.Stopped) && (Audio621943.this.statusText != null) && (!Audio621943.this.statusText.equals(Audio621943.this.getString(R.string.no_track)))) {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = Audio621943.this.getString(R.string.no_track);
        }
        Audio621943.this.setTrackTitleText(nowPlaying);
        return;
      }
      // Error messages replace the title; TRACK_CHANGED needs no action here.
      if ((!"com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio621943.this.setTrackTitleText(errorMessage);
        }
      }
    }
  }
  
  /**
   * Reconciles the cache service's record for each playlist item with the files on disk and, when
   * the audio service is bound, with its playback state. doInBackground runs on a worker thread
   * and returns whether any record changed; onPostExecute then redraws the list on the main
   * thread.
   */
  final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean>
  {
    /**
     * Set by the creator before execute; the task reads the activity's fields through it.
     */
    Audio621943 activity;
    
    @Override
    protected final Boolean doInBackground(Void... params)
    {
      // Playlist and service are read once at the start, so replacing either later does not affect
      // this run.
      Playlist currentPlaylist = this.activity.playlist;
      AudioService audioService = this.activity.audioService;
      boolean changed = false;
      if ((currentPlaylist != null) && (this.activity.cacheService != null))
      {
        // The cache and auto-download settings are read once per run.
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
        if (audioService != null)
        {
          boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
          // When the service holds another playlist, a placeholder item stands in for the playing
          // one.
          AudioItem playingItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = currentPlaylist.size();
          changed = false;
          // The loop checks isCancelled before each item, so cancelling in onStop stops it between
          // items.
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem trackItem = currentPlaylist.getItem(i);
            if (trackItem != null)
            {
              String uri = trackItem.url;
              boolean isPlayingItem = trackItem.matches(playingItem);
              if (this.activity.cacheService.containsItem(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                // A record marked cached whose file is gone, or with caching disabled, loses the
                // flag.
                if (cacheItem.cached)
                {
                  if (!((storageAvailable) && (this.activity.cachedFileExists(cacheItem.fileName))))
                  {
                    this.activity.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A record in DOWNLOADED state gets the cached flag when its file is present;
                  // otherwise it is reset to NONE.
                  if ((storageAvailable) && (this.activity.cachedFileExists(cacheItem.fileName))) {
                    this.activity.cacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // A queued item starts downloading when auto-download is on and it is downloadable
                // and not a live stream; any other item marked playing or streaming that is not
                // the service's current one becomes STOPPED.
                if ((downloadAllowed) && (status == CacheItem.CacheState.QUEUED))
                {
                  if ((trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                    this.activity.cacheService.download(trackItem.url);
                  }
                }
                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isPlayingItem)))
                {
                  this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The item the service is on gets STREAMING, PLAYING or PAUSED from the service;
              // when the service is neither playing nor paused its record is left unchanged.
              if ((samePlaylist) && (isPlayingItem))
              {
                CacheItem.CacheState newStatus;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming()) {
                    newStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!audioService.isPaused()) {
                    continue;
                  }
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                this.activity.cacheService.setItemState(uri, newStatus);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a bound audio service only the file checks run; playback states stay as they
          // are.
          int count = currentPlaylist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem trackItem = currentPlaylist.getItem(i);
            if (trackItem != null)
            {
              String uri = trackItem.url;
              if (this.activity.cacheService.containsItem(uri))
              {
                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                if (cacheItem.cached)
                {
                  if ((storageAvailable) && (this.activity.cachedFileExists(cacheItem.fileName))) {
                    continue;
                  }
                  this.activity.cacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((storageAvailable) && (this.activity.cachedFileExists(cacheItem.fileName))) {
                    this.activity.cacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (currentPlaylist != null)
      {
        AudioCacheService service = this.activity.cacheService;
      }
      return changed;
    }
    
    @Override
    protected final void onCancelled() {}
    
    /**
     * The list redraws only for an uncancelled run that changed something, and only while the list
     * exists.
     */
    @Override
    protected final void onPostExecute(Boolean result)
    {
      if ((!isCancelled()) && (result.booleanValue()) && (this.activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
