/*
 * Runs an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * drives the bound AudioService by sending start-service intents for play, pause, stop, previous
 * and next. onStart binds the audio and cache services and registers four local broadcast
 * receivers, and onStop saves an expandable playlist, unbinds both services and unregisters all
 * four receivers. A playlist either is built from resource arrays in onCreate or arrives later
 * through PlaylistManagerReceiver after a LOAD or EXPAND request, and each arrival passes through
 * syncServicePlaylist and refreshPlaylistAdapter. Shuffle and repeat modes persist in a named
 * preferences file, the list position in the activity's own preferences, and the track-info dialog
 * state in the instance bundle.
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

public class Audio621970
  extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  /**
   * Static flag not read by any method of this class.
   */
  private static boolean defaultVisible = true;
  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
   */
  private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
  /**
   * Swatch colour from onToolbarSwatchReady, used as the background of the music controls bar.
   */
  private int musicControlsColor;
  /**
   * Last text passed to setTrackTitle. It is saved under "StatusText", and several paths compare
   * it with the no_track string to decide whether the title needs refreshing or blanking.
   */
  private String m_zStatusText;
  /**
   * Set from the binder in onServiceConnected and cleared only in onDestroy, so it still refers to
   * the service object after onStop unbinds; most uses check it for null first.
   */
  private AudioService m_audioService;
  private AudioServiceReceiver m_audioServiceReceiver;
  private AudioCacheServiceReceiver m_audioCacheServiceReceiver;
  private boolean m_cacheBound;
  /**
   * Set when the cache service connects. CacheSyncTask and the download, cancel and delete menu
   * actions call it directly when it is non-null, and otherwise fall back to intents.
   */
  private AudioCacheService m_cacheService;
  private SetRingtoneReceiver m_setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager mbLocalBroadcastManager;
  /**
   * Latest background cache reconciliation; a new one is started on each cache connection and each
   * adapter refresh, and onStop cancels whichever is current.
   */
  private CacheSyncTask m_cacheSyncTask;
  /**
   * Content view of the track-info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
   * fills it and onSaveInstanceState reads its scroll offset.
   */
  private View m_trackInfoView;
  /**
   * Vertical scroll of the description area. It is saved in the bundle, reset to 0 whenever new
   * info is shown, and reapplied by a posted scroll in onPrepareDialog.
   */
  int m_nTrackInfoScrollY;
  /**
   * These six strings are filled by fillTrackInfo and displayed by onPrepareDialog; a null or
   * empty value hides that section's heading, rule line and text.
   */
  String m_zTrackInfoTitle;
  String m_zTrackInfoAlbum;
  String m_zTrackInfoArtist;
  String m_zTrackInfoYear;
  String m_zTrackInfoShoutcast;
  String m_zTrackInfoDescription;
  /**
   * Item whose info is being fetched while the progress dialog (id 3) is up. It is saved as the
   * parcelable "GettingTrackInfo", so after recreation onCreate treats the info dialog as pending
   * and the fetch starts again.
   */
  AudioItem mcPendingTrackItem;
  /**
   * Running info fetch. Cancelling the progress dialog and onDestroy both cancel it; showTrackInfo
   * clears it once a result is shown.
   */
  TrackInfoTask m_PendingTrackTask;
  /**
   * A live-stream URL equal to this value skips the metadata fetch and the dialog shows empty
   * metadata at once; it round-trips through the bundle under "LastBad7Html".
   */
  volatile String mzLastBadHtml;
  /**
   * True when the resource arrays describe a playlist that must be expanded by the PlaylistManager
   * service; it enables the load or expand in onRestart and the save in onStop.
   */
  private boolean playlistExpandable;
  /**
   * Set in onCreate for a fresh launch that did not come from a notification. Whichever of
   * onServiceConnected and refreshPlaylistAdapter first has both a playlist and a service consumes
   * it.
   */
  private boolean autoPlayPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action from the options menu, or null before the menu exists or when no refresh is
   * needed.
   */
  private MenuItem refreshItem;
  /**
   * Records a refresh animation that was requested before refreshItem existed; onCreateOptionsMenu
   * starts it once the item is found. Saved as "StartProgressWhenActionReady".
   */
  private boolean refreshAnimating;
  /**
   * Whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is expandable.
   */
  private boolean refreshNeeded;
  /**
   * True while the track-info dialog should show filled content. It is cleared by that dialog's OK
   * and cancel, and onSaveInstanceState reads the scroll only while it is set.
   */
  boolean m_bShowingTrackInfo;
  private Playlist playlist;
  private PlaylistLoader m_cacheSingleTask;
  /**
   * The view fields below are looked up lazily with findViewById. onStop nulls m_videoTitleView
   * and m_seekBar, so later code looks them up again.
   */
  private SeekBar m_seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView m_videoTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Passed to ActivityIndex.getTitle when a share has no track text of its own.
   */
  int appTitleIndex = -1;
  /**
   * Pending sound request (1 ringtone, 2 notification, 3 alarm) and the row it applies to, kept
   * across permission dialogs and the write-settings screen; -1 means nothing is pending.
   */
  private int m_nPendingRequestCode = -1;
  private int m_nPendingTrackIndex = -1;
  /**
   * Reloaded in onStart from PodcastPreferences.
   */
  private PlayerType playbackMode = PlayerType.STREAM;
  /**
   * A single Toast, created on first use and then given new text each time, so rapid messages
   * reuse one toast.
   */
  private Toast toast = null;
  /**
   * Initial colours are replaced once applyControlColors runs from onCreate.
   */
  private int controlColor = -536870913;
  private int indicatorColor = -536870913;
  /**
   * m_serviceBinding stops onStart from binding a second time while a bind is in flight; onStop
   * clears both flags after unbinding.
   */
  private boolean m_serviceBound = false;
  private boolean m_serviceBinding = false;
  /**
   * These flags gate both the context-menu entries and their handlers in onContextItemSelected.
   */
  private boolean m_ringtoneMenuEnabled = true;
  private boolean m_notificationMenuEnabled = true;
  private boolean m_alarmMenuEnabled = true;
  private boolean m_shareMenuEnabled = true;
  private boolean m_shareActionVisible = true;
  /**
   * Toggled on each blink tick; it decides whether the next tick shows or hides the elapsed time.
   */
  private boolean timeVisible = false;
  /**
   * Created with the activity, so it posts to the main thread; background task callbacks use it to
   * touch dialogs.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  /**
   * Track to start once, read from the "AutoPlayTrack" extra on a fresh launch only; -1 means no
   * explicit track.
   */
  private int m_nAutoPlayTrackIndex = -1;

  /**
   * On connect it adopts the service's playlist when that list is the same as ours, hands ours
   * over when the service has none, and then performs a pending auto-play at most once.
   */
  private ServiceConnection m_audioServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service comes from the binder's serviceRef; later steps test m_audioService for null
      // before using it.
      m_audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      m_serviceBound = true;
      updateSeekBar();
      isSeekBarLoggingEnabled();
      // Resumes the blinking elapsed time when reconnecting to a service that is paused on this
      // screen's playlist.
      if (m_audioService != null && isServicePlaylistCurrent() && m_audioService.getState() == AudioService.PlayerState.Paused)
      {
        startTimeBlink();
      }
      if (playlist != null && m_audioService != null)
      {
        Playlist servicePlaylist = m_audioService.getPlaylist();
        // Only a missing or empty service playlist is replaced by ours. A non-empty one that
        // isSamePlaylist matches becomes our instance too, so both sides share one object, and a
        // different non-empty one is left in the service.
        if (servicePlaylist != null && servicePlaylist.size() != 0)
        {
          if (playlist.isSamePlaylist(servicePlaylist))
          {
            playlist = servicePlaylist;
            m_audioService.startIndex = 0;
            m_audioService.setAutoPlay(isAutoPlayEnabled());
            isAutoPlayEnabled();
            // The adapter is pointed at the shared instance so that row state follows the
            // service's copy.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          m_audioService.setPlaylist(playlist);
          m_audioService.startIndex = 0;
          m_audioService.setAutoPlay(isAutoPlayEnabled());
        }
        isAutoPlayEnabled();
        // The && binds tighter than ||: auto-play is allowed when the service is stopped, or
        // paused on a different playlist. For example, paused on another list gives true, while
        // playing anything gives false.
        boolean canAutoPlay = m_audioService.isStopped()
            || m_audioService.isPaused() && !playlist.isSamePlaylist(m_audioService.getPlaylist());
        // An explicit track index wins over the plain pending flag. Both are cleared whether or
        // not playback started, so a later reconnect never replays the launch request.
        if (m_nAutoPlayTrackIndex >= 0)
        {
          if (canAutoPlay)
          {
            playTrack(m_nAutoPlayTrackIndex);
          }
          m_nAutoPlayTrackIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending)
        {
          if (canAutoPlay)
          {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
      // Indicators are refreshed here because getShuffleMode and getRepeatMode can fall back to
      // the service once it is present.
      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; m_audioService keeps its last reference.
      m_serviceBound = false;
    }
  };

  private ServiceConnection m_cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Connecting calls switchFile and then mergeFile on the service before any cache states are
      // read. The sync that follows finds nothing to do while playlist is still null;
      // refreshPlaylistAdapter starts another sync once a playlist arrives.
      m_cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      m_cacheBound = true;
      m_cacheService.switchFile("audio_cache.dat");
      m_cacheService.mergeFile("Audio621970_cache.dat");
      m_cacheSyncTask = new CacheSyncTask();
      m_cacheSyncTask.activity = Audio621970.this;
      m_cacheSyncTask.execute();
      isAutoPlayEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Losing the cache service also drops m_cacheSingleTask.
      m_cacheBound = false;
      m_cacheSingleTask = null;
      isAutoPlayEnabled();
    }
  };

  // Blinks the elapsed time while playback is paused.
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      // The view is looked up lazily elsewhere, so a tick before the lookup does nothing.
      // Visibility follows timeVisible, which is then flipped; stopTimeBlink forces VISIBLE at the
      // end.
      if (currentTimeView != null)
      {
        if (timeVisible)
        {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else
        {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Polls the service every second while it plays. It reposts itself only after isPlaying returns
   * true, so the chain ends on its own at the first tick after pause or stop.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (m_audioService != null)
      {
        if (m_seekBar != null)
        {
          int position = m_audioService.getPosition();
          // -1 means the service has no position; SeekBar clamps the -1 to 0, and the label shows
          // 0:00.
          if (position != -1)
          {
            m_seekBar.setProgress(position);
            setCurrentTime(formatTime(position));
          }
          else
          {
            m_seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (m_audioService.isPlaying())
          {
            m_seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        isSeekBarLoggingEnabled();
      }
    }
  };

  /**
   * The static helpers below take an activity and reach its private fields and methods. Each field
   * reset returns the same value it stores, so it can be used inside an expression.
   */
  static int clearAutoPlayTrack(Audio621970 audio)
  {
    audio.m_nAutoPlayTrackIndex = -1;
    return -1;
  }

  static boolean clearAutoPlayFlag(Audio621970 audio)
  {
    audio.autoPlayPending = false;
    return false;
  }

  static PlaylistLoader clearCacheListener(Audio621970 audio)
  {
    audio.m_cacheSingleTask = null;
    return null;
  }

  /**
   * Fills the track-info strings for a stream item without showing the dialog.
   */
  static void fillStreamTrackInfo(Audio621970 audio, AudioItem item, TrackMetadata info)
  {
    audio.fillTrackInfo(item, info);
  }

  /**
   * Returns isSeekBarUpdateEnabled(), which is constant true.
   */
  static boolean access$2800()
  {
    return isSeekBarUpdateEnabled();
  }

  /**
   * Reports whether the cache service's path for fileName exists on disk; false when there is no
   * cache service.
   */
  static boolean cachedFileExistsFor(Audio621970 audio, String fileName)
  {
    return audio.isCachedFilePresent(fileName);
  }

  static String formatPosition(int time)
  {
    return formatTime(time);
  }

  /**
   * Shows the fetched metadata through showTrackInfo, which posts the work to the main thread.
   */
  static void showStreamMetadata(Audio621970 audio, AudioItem item, TrackMetadata info)
  {
    audio.showTrackInfo(item, info);
  }

  /**
   * Hands a newly arrived playlist to the service through syncServicePlaylist.
   */
  static void handOverPlaylist(Audio621970 audio, Playlist newPlaylist)
  {
    audio.syncServicePlaylist(newPlaylist);
  }

  /**
   * Returns isSeekBarLoggingEnabled(), constant false.
   */
  static boolean access$3600()
  {
    return isSeekBarLoggingEnabled();
  }

  /**
   * Returns isNowPlayingUpdateEnabled(), constant true.
   */
  static boolean access$4000()
  {
    return isNowPlayingUpdateEnabled();
  }

  /**
   * Returns isAutoPlayEnabled(), constant false.
   */
  static boolean isServiceAutoPlayEnabled()
  {
    return isAutoPlayEnabled();
  }

  static int clearPendingRequestCode(Audio621970 audio)
  {
    audio.m_nPendingRequestCode = -1;
    return -1;
  }

  static int clearPendingTrackIndex(Audio621970 audio)
  {
    audio.m_nPendingTrackIndex = -1;
    return -1;
  }

  static int resetTrackInfoScroll(Audio621970 audio)
  {
    audio.m_nTrackInfoScrollY = 0;
    return 0;
  }

  /**
   * Clearing the pending item stops onSaveInstanceState from saving it, so a recreated activity
   * does not restart the fetch.
   */
  static AudioItem clearTrackInfoItem(Audio621970 audio)
  {
    audio.mcPendingTrackItem = null;
    return null;
  }

  static TrackInfoTask clearTrackInfoTask(Audio621970 audio)
  {
    audio.m_PendingTrackTask = null;
    return null;
  }

  /**
   * Zeroes the seek bar and shows 0:00.
   */
  static void resetSeekBarAndTime(Audio621970 audio)
  {
    audio.resetSeekBar();
  }

  /**
   * Starts the pause blink on the given activity.
   */
  static void startPauseBlink(Audio621970 audio)
  {
    audio.startTimeBlink();
  }

  static void refreshModeIndicators(Audio621970 audio)
  {
    audio.updateModeIndicators();
  }

  /**
   * The four switches below return fixed values. Call sites that test them, such as the service
   * connection and the broadcast handlers, take the same path every time.
   */
  private static boolean isSeekBarUpdateEnabled()
  {
    return true;
  }

  private static boolean isSeekBarLoggingEnabled()
  {
    return false;
  }

  private static boolean isNowPlayingUpdateEnabled()
  {
    return true;
  }

  private static boolean isAutoPlayEnabled()
  {
    return false;
  }

  /**
   * Delegates to TimeFormatter; updateSeekBar calls TimeFormatter directly for the same job.
   */
  private static String formatTime(int time)
  {
    return TimeFormatter.format(time);
  }

  /**
   * Builds the share line for one item: title, then an optional "(artist, album, year)" group with
   * empty parts skipped, then the URL after a space when hasUrl is true; the result is wrapped in
   * the listening_to string. For example, title T, artist A, no album, year Y and URL U give "T
   * (A, Y) U". An untitled item contributes only its URL, and a null item gives an empty argument.
   */
  private String formatNowPlaying(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Example of the chain when the artist is missing: album B and year Y give "T (B, Y)";
        // year alone gives "T (Y)".
        if (hasArtist || hasAlbum || hasYear)
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum)
            {
              details = details + ", " + album;
            }
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            details = details + album;
            if (hasYear)
            {
              details = details + ", " + year;
            }
          }
          else if (hasYear)
          {
            details = details + year;
          }
          title = details + ")";
        }
        text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
      }
      else
      {
        // Without a title, a non-empty URL alone becomes the text; otherwise the text stays empty.
        String uri = item.url;
        if (uri != null && uri.length() > 0)
        {
          text = item.url;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }

  /**
   * type is also the permission request code: 1 ringtone, 2 notification, 3 alarm. The pending
   * values are stored first because the dialog callbacks and onRequestPermissionsResult read them.
   * With the permission granted, the sound is set at once; otherwise a rationale dialog or a
   * direct system request follows.
   */
  private void checkStoragePermissionAndSet(int type, int index)
  {
    this.m_nPendingRequestCode = type;
    this.m_nPendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            // Any answer other than yes clears the pending request, so a later permission result
            // has no track to act on.
            switch (which)
            {
              case DialogInterface.BUTTON_POSITIVE:
                // The stored code equals type, so onRequestPermissionsResult's cases 1 to 3 match
                // the sound kind.
                ActivityCompat.requestPermissions(Audio621970.this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, m_nPendingRequestCode);
                return;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                m_nPendingRequestCode = -1;
                m_nPendingTrackIndex = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            m_nPendingRequestCode = -1;
            m_nPendingTrackIndex = -1;
          }
        });
        return;
      }
      // When no rationale is needed the system prompt appears directly; the pending fields stay
      // set for the result callback.
      ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      return;
    }
    // Request code 3 maps to RingtoneManager.TYPE_ALARM, so for alarms this code and the ringtone
    // type constant differ.
    switch (type)
    {
      case 1:
        setSound(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setSound(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setSound(index, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    // After a direct set nothing is pending any more.
    this.m_nPendingRequestCode = -1;
    this.m_nPendingTrackIndex = -1;
  }

  /**
   * Asks the PlaylistManager service to load the saved playlist file, passing maxAgeMillis through
   * as the maximum age. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast to PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.action.LOAD", null,
        this, Audio621970_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621970_playlist.json");
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * With real metadata the title gains the current song after a blank line: item "Radio" and song
   * "Tune" give "Radio", two line separators, then "Tune". The stream block then has five lines:
   * online or offline, current and unique listeners, peak, max and bitrate. Artist, album and year
   * are always set to empty, so onPrepareDialog hides those sections.
   */
  private void fillTrackInfo(AudioItem item, TrackMetadata info)
  {
    String shoutcastText;
    // TrackMetadata.empty() is compared by identity, so only that very object counts as no
    // metadata.
    if (info != null && info != TrackMetadata.empty())
    {
      String separator = System.getProperty("line.separator");
      this.m_zTrackInfoTitle = info.getSongTitle().length() > 0
          ? item.title + separator + separator + info.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(separator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
          .append(separator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
          .append(separator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
          .append(separator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
          .toString();
    }
    else
    {
      this.m_zTrackInfoTitle = item.title;
      shoutcastText = "";
    }
    this.m_zTrackInfoShoutcast = shoutcastText;
    this.m_zTrackInfoArtist = "";
    this.m_zTrackInfoAlbum = "";
    this.m_zTrackInfoYear = "";
    this.m_zTrackInfoDescription = item.description;
  }

  /**
   * Clears the pending task and item at once, so onSaveInstanceState no longer saves a fetch in
   * progress. The dialog work is posted to the handler and runs on the main thread even when the
   * caller is a task callback: the progress dialog is removed, the strings are filled, the scroll
   * is reset and the info dialog is shown.
   */
  private void showTrackInfo(final AudioItem item, final TrackMetadata info)
  {
    m_PendingTrackTask = null;
    mcPendingTrackItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          fillTrackInfo(item, info);
          m_nTrackInfoScrollY = 0;
          m_bShowingTrackInfo = true;
          showDialog(2);
          isNewShoutcastUrl(item.url);
        }
      });
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    // SEQUENTIAL sets the plain shuffle icon and the dim indicator colour; SHUFFLE keeps the
    // current drawable and uses the control colour.
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (mode)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = indicatorColor;
          break;
        case SHUFFLE:
          color = controlColor;
          break;
        // Any other mode gets the plain icon and the indicator colour, and the method returns
        // early.
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to our playlist and to the service's, persists it under "PLAYLIST_MODE", and
   * toasts only a non-empty message, so the options-menu paths that pass null stay silent.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (m_audioService != null)
    {
      servicePlaylist = m_audioService.getPlaylist();
    }
    else
    {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      // The service copy is reshuffled only when hasSameOrder reports an order different from
      // ours, or when we have no playlist.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
      {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes synchronously, so the new mode is stored before any later read of the
        // preferences.
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    // OFF shows the repeat icon in the indicator colour; ONE_TRACK shows the repeat-one icon in
    // the control colour; ALL_TRACKS shows the repeat icon in the control colour.
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      int color;
      switch (mode)
      {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = indicatorColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = controlColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          color = controlColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      // This last filter decides the tint in all three named cases.
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to the service and then to our playlist, repaints the indicator and persists
   * it under "REPEAT_MODE"; a null or empty message skips the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (m_audioService != null)
    {
      m_audioService.setRepeatMode(mode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0)
    {
      showToast(message);
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
      DialogInterface.OnCancelListener cancelListener)
  {
    // One listener serves both OK and Cancel, so it must branch on the button code; dismissing
    // with back or an outside touch goes to the cancel listener instead.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause shows only while playing this screen's own playlist; playback of another list leaves
    // Play visible.
    boolean showPause = playing && isServicePlaylistCurrent();
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      if (showPause)
      {
        // Exactly one of the two buttons takes the space.
        playButton.setVisibility(View.GONE);
      }
      else
      {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      if (showPause)
      {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  private boolean isCachedFilePresent(String fileName)
  {
    // Returns false without a cache service or with a null or empty name, and otherwise checks the
    // cache path on disk. CacheSyncTask calls it from its background thread.
    return m_cacheService != null && fileName != null && fileName.length() > 0
        && new File(m_cacheService.getFilePath(fileName)).exists();
  }

  private boolean isNewShoutcastUrl(String url)
  {
    // Any non-null URL counts as new while mzLastBadHtml is null; a null URL never does.
    return url != null && !url.equals(mzLastBadHtml);
  }

  /**
   * Stores the pending request before asking. OK opens the system write-settings screen for this
   * package with request code 50, and onActivityResult resumes from there; Cancel, any other
   * button and dismissal clear the pending pair.
   */
  private void requestWriteSettingsPermission(int type, int index)
  {
    this.m_nPendingRequestCode = type;
    this.m_nPendingTrackIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
            startActivityForResult(intent, 50);
            return;
          }
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            m_nPendingRequestCode = -1;
            m_nPendingTrackIndex = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        m_nPendingRequestCode = -1;
        m_nPendingTrackIndex = -1;
      }
    });
  }

  // Hands the loaded playlist to the service, keeping the track it is currently on.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Without a service or a new playlist nothing happens. A service with no playlist receives the
    // new one directly.
    if (m_audioService != null && newPlaylist != null)
    {
      Playlist current = m_audioService.getPlaylist();
      if (current != null)
      {
        Playlist.prepare();
        // When the service already holds our current playlist, no index search is needed and the
        // new list is handed over as is.
        if (!current.isEqualTo(playlist))
        {
          // A service playing a different playlist keeps it; the early return skips setPlaylist.
          if (!current.isSamePlaylist(newPlaylist))
          {
            return;
          }
          int index = current.getCurrentIndex();
          // The service list's current index is trusted only when its item still equals the
          // service's current item. Otherwise the item is searched in the new list, first as an
          // item and then by URL. For example, a track that moved from row 3 to row 5 is found at
          // 5.
          if (index == -1 || !AudioItem.areSame(current.getItem(index), m_audioService.getCurrentItem()))
          {
            AudioItem item = m_audioService.getCurrentItem();
            if (item != null)
            {
              index = newPlaylist.indexOf(item);
              if (index == -1)
              {
                index = newPlaylist.indexOfUrl(item.url);
              }
            }
            else
            {
              index = -1;
            }
          }
          // Index -1 or out of range leaves the new list's current index unchanged.
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes over the service's player state, so its rows render the right play or
        // pause state.
        newPlaylist.playerState = m_audioService.getState();
      }
      m_audioService.setPlaylist(newPlaylist);
      m_audioService.startIndex = 0;
    }
  }

  private void showToast(String message)
  {
    // A null or empty message shows nothing.
    if (message != null && message.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * color -1 means the control colour comes from the primary colour of the toolbar theme. If that
   * theme attribute is missing, controlColor keeps its previous value. The indicator colour is the
   * theme's secondary colour derived from controlColor, or controlColor itself without a theme.
   * onCreate passes -1; onToolbarSwatchReady passes the toolbar text colour.
   */
  private void applyControlColors(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
        controlColor = color;
      }
    }
    else
    {
      controlColor = color;
    }
    indicatorColor = controlColor;
    int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeId != 0)
    {
      indicatorColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, themeId), controlColor);
    }
    // Each control is tinted only if it exists in the inflated layout; play, pause, title, times,
    // prev and next use the control colour, while shuffle and repeat use the indicator colour.
    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null)
    {
      play.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null)
    {
      pause.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null)
    {
      trackTitle.setTextColor(controlColor);
    }
    TextView timeCurrent = (TextView) findViewById(R.id.time_current);
    if (timeCurrent != null)
    {
      timeCurrent.setTextColor(controlColor);
    }
    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null)
    {
      prev.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null)
    {
      next.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
    {
      shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null)
    {
      repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotal = (TextView) findViewById(R.id.time_total);
    if (timeTotal != null)
    {
      timeTotal.setTextColor(controlColor);
    }
  }

  /**
   * Type is the sound kind: 1 ringtone, 2 notification, 4 alarm. Each failed condition shows a
   * long toast and returns. Live streams are refused, and a ringtone is refused on a
   * device without telephony.
   */
  private void setSound(int index, int type)
  {
    // The checks run in order: external storage mounted, playlist present, index valid with an
    // item, not a live stream, and, for a ringtone only, telephony present.
    if (isExternalStorageMounted())
    {
      if (playlist != null)
      {
        AudioItem item;
        if (playlist.isValidIndex(index))
        {
          item = playlist.getItem(index);
        }
        else
        {
          item = null;
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // The work goes to SetRingtoneService with the item, the playlist folder and the type;
          // the result returns as a RINGTONE_SET or ERROR broadcast.
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }

  private void setTotalTime(String text)
  {
    if (this.totalTimeView == null)
    {
      this.totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null)
    {
      this.totalTimeView.setText(text);
    }
  }

  /**
   * The current index moves even when nothing can be played. Playback needs an adapter row at the
   * index and a service; our playlist is handed over with auto-play off, and the play action
   * carries TRACK_INDEX.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && m_audioService != null)
    {
      m_audioService.setPlaylist(playlist);
      m_audioService.startIndex = 0;
      m_audioService.setAutoPlay(false);
      Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
      intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);
      startService(intent);
      // Dropping the cached title view makes updateSeekBar refresh the title from the service.
      m_videoTitleView = null;
      // When unbound, the same play intent is used to bind, and onServiceConnected then runs
      // updateSeekBar; otherwise the seek bar is updated now.
      if (!m_serviceBound)
      {
        m_serviceBinding = true;
        bindService(intent, m_audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateSeekBar();
    }
  }

  private void setCurrentTime(String text)
  {
    if (this.currentTimeView == null)
    {
      this.currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null)
    {
      this.currentTimeView.setText(text);
    }
  }

  private static String getAnalyticsEventName()
  {
    // Evaluates to "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private String getSoundTypeName(int type)
  {
    int resId;
    // Accepts RingtoneManager types only; any other value throws IllegalArgumentException, so the
    // string lookup is never reached with an unknown type.
    if (type != RingtoneManager.TYPE_ALARM)
    {
      switch (type)
      {
        case RingtoneManager.TYPE_RINGTONE:
          resId = R.string.ringtone;
          break;
        case RingtoneManager.TYPE_NOTIFICATION:
          resId = R.string.notification_sound;
          break;
        default:
          throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    }
    else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  private void setTrackTitle(String text)
  {
    // The text is stored even when no title view exists, so the bundle and later comparisons still
    // see it.
    this.m_zStatusText = text;
    if (this.m_videoTitleView == null)
    {
      this.m_videoTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (this.m_videoTitleView != null)
    {
      this.m_videoTitleView.setText(text);
    }
  }

  /**
   * Registers a fresh playlist shell with the manager, carrying name, modes and id, then requests
   * EXPAND from the four resource arrays and a save afterwards. The refresh animation runs until
   * PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio621970_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.name = "Audio621970/playlist_67";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.playlistId = getClass().getName();
    Audio621970_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio621970_track_files);
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio621970_track_titles);
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio621970_track_descriptions);
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio621970_track_types);
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621970_playlist.json");
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  private void refreshPlaylistAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }
    // The adapter is created once, with this activity as both click and context-menu listener;
    // later calls only swap in the new playlist.
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621970));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    // Restores the first visible row stored by saveListState.
    restoreListPosition();
    // A playlist that arrives after the cache service connected is synced here.
    if (m_cacheService != null)
    {
      m_cacheSyncTask = new CacheSyncTask();
      m_cacheSyncTask.activity = Audio621970.this;
      m_cacheSyncTask.execute();
    }
    if (playlist != null && m_audioService != null)
    {
      // Same auto-play rule as onServiceConnected: stopped, or paused on another list. An explicit
      // index is tried first, and both flags are cleared even when playback was not allowed.
      if (m_nAutoPlayTrackIndex >= 0)
      {
        boolean isCurrent = playlist.isSamePlaylist(m_audioService.getPlaylist());
        if (m_audioService.isStopped() || m_audioService.isPaused() && !isCurrent)
        {
          playTrack(m_nAutoPlayTrackIndex);
        }
        m_nAutoPlayTrackIndex = -1;
      }
      else
      {
        // With no explicit index and nothing pending, the method ends without clearing anything.
        if (!autoPlayPending)
        {
          return;
        }
        boolean isCurrent = playlist.isSamePlaylist(m_audioService.getPlaylist());
        if (m_audioService.isStopped() || m_audioService.isPaused() && !isCurrent)
        {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  private SharedPreferences getAudioPreferences()
  {
    // Named preferences for the modes, separate from the getPreferences file that holds the list
    // position.
    return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
  }

  /**
   * The saved value wins whenever preferences exist, and it defaults to OFF; the playlist and
   * service fallbacks apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.repeatMode;
      }
      else if (m_audioService != null)
      {
        mode = m_audioService.getRepeatMode();
      }
      else
      {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * The same precedence as getRepeatMode, with SEQUENTIAL as the default.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode mode = getSavedShuffleMode();
    if (mode == null)
    {
      if (playlist != null)
      {
        mode = playlist.shuffleMode;
      }
      else if (m_audioService != null)
      {
        mode = m_audioService.getShuffleMode();
      }
      else
      {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private Playlist.RepeatMode getSavedRepeatMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    // Enum.valueOf throws IllegalArgumentException for a stored name that matches no constant.
    return preferences != null
        ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode getSavedShuffleMode()
  {
    SharedPreferences preferences = getAudioPreferences();
    return preferences != null
        ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null;
  }

  private void restoreListPosition()
  {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null)
    {
      // A missing key scrolls to row 0.
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
      {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }

  private void saveListState()
  {
    if (layoutManager != null)
    {
      // -1 means no row is completely visible, for example during a fling, and is stored as 0.
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1)
      {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null)
          {
            // The playlist's player state name and current index are stored alongside the list
            // position.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void resetSeekBar()
  {
    if (m_seekBar == null)
    {
      m_seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (m_seekBar != null)
    {
      m_seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Central gate: the seek bar, the pause button, prev and next forwarding and all service
   * broadcasts act only when the service's playlist isSamePlaylist as ours.
   */
  private boolean isServicePlaylistCurrent()
  {
    return m_audioService != null && playlist != null && playlist.isSamePlaylist(m_audioService.getPlaylist());
  }

  private boolean canWriteSettings()
  {
    // Before API 23 there is no runtime grant for system settings, so writing counts as allowed.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
    // A missing telephony service counts as having telephony. Only PHONE_TYPE_NONE is treated
    // as no phone.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void startTimeBlink()
  {
    if (timeBlinker != null)
    {
      timeBlinker.start();
    }
  }

  private static boolean isExternalStorageMounted()
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED; read-only or absent storage fails this
    // test.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Expands the refresh action view when the menu item exists. Otherwise it records the request in
   * refreshAnimating so that onCreateOptionsMenu can start the animation later.
   */
  private void startRefreshAnimation()
  {
    boolean pending;
    if (this.refreshItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.refreshAnimating = pending;
  }

  private void stopRefreshAnimation()
  {
    if (this.refreshItem != null)
    {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.refreshAnimating = false;
  }

  private void updateSeekBar()
  {
    // The seek bar is always looked up again, because onStop nulls the cached field.
    this.m_seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (this.m_seekBar != null)
    {
      // Enabled branch: the service plays our playlist. Max becomes the duration, the title is
      // refreshed when no title view is cached or the status is empty or no_track, the position
      // and total times are set, and the one-second updater is scheduled while playing.
      if (m_audioService != null && isServicePlaylistCurrent())
      {
        this.m_seekBar.setEnabled(true);
        if (m_audioService.hasTrack())
        {
          this.m_seekBar.setMax(m_audioService.getDuration());
          if (m_videoTitleView == null || m_zStatusText == null || m_zStatusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(m_audioService.getNowPlayingText());
          }
          int position = m_audioService.getPosition();
          String positionText;
          if (position != -1)
          {
            this.m_seekBar.setProgress(position);
            positionText = TimeFormatter.format(position);
          }
          else
          {
            this.m_seekBar.setProgress(0);
            positionText = "0:00";
          }
          setCurrentTime(positionText);
          int duration = m_audioService.getDuration();
          // A duration of -1 shows as 0:00.
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (m_audioService.isPlaying())
          {
            this.m_seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          this.m_seekBar.setProgress(0);
        }
        this.m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
          {
            // Only user drags act: the service seeks only while it plays our playlist, but the
            // label follows the drag in either case.
            if (fromUser && m_audioService != null)
            {
              if (isServicePlaylistCurrent())
              {
                m_audioService.seekTo(progress);
              }
              setCurrentTime(formatTime(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar)
          {
          }
        });
        updatePlayPauseButtons(m_audioService.isPlaying());
        return;
      }
      // Disabled branch: no service, or the service is on another playlist. The bar is zeroed,
      // no_track is shown, blinking stops and the rows are redrawn.
      this.m_seekBar.setEnabled(false);
      this.m_seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Registers our playlist as the manager's current one and asks it to save to the playlist file;
   * onStop and a PLAYLIST_LOADED broadcast both use it.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.action.SAVE", null,
        this, Audio621970_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621970_playlist.json");
    Audio621970_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void updateModeIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Does nothing until currentTimeView has been looked up; otherwise it stops the timer and leaves
   * the time shown.
   */
  private void stopTimeBlink()
  {
    if (timeBlinker != null && currentTimeView != null)
    {
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0)
    {
      return;
    }
    playTrack(position);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    // Each entry's item id is the row position and its group id names the action;
    // onContextItemSelected dispatches on both. The ringtone entry appears only when hasTelephony
    // is true.
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (m_ringtoneMenuEnabled && hasTelephony())
      {
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (m_notificationMenuEnabled)
      {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (m_alarmMenuEnabled)
      {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (m_shareMenuEnabled)
      {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio621970_activity_title);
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
    // Asks the shared helper with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Return from the write-settings screen opened by requestWriteSettingsPermission. With the
    // grant in place the storage step runs for the pending pair, but only when both values are
    // set; without it the pair is cleared. super is called in every case.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (m_nPendingRequestCode != -1 && m_nPendingTrackIndex != -1)
        {
          checkStoragePermissionAndSet(m_nPendingRequestCode, m_nPendingTrackIndex);
        }
      }
      else
      {
        m_nPendingRequestCode = -1;
        m_nPendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view)
  {
    if (view == null)
    {
      return;
    }
    int id = view.getId();
    // Play hands our playlist to the service and sends TRACK_INDEX, using the current index or 0
    // without a playlist, together with PLAYER_TYPE 0.
    if (id == R.id.play)
    {
      if (m_audioService != null)
      {
        m_audioService.setPlaylist(playlist);
        m_audioService.startIndex = 0;
        Intent intent = new Intent(m_audioService.getPlayAction(), null, this, m_audioService.getClass());
        intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
        startService(intent);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause)
    {
      if (m_audioService != null)
      {
        startService(new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass()));
      }
    }
    else if (id == R.id.stop)
    {
      if (m_audioService != null)
      {
        startService(new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass()));
      }
    }
    else if (id == R.id.prev)
    {
      // While the service plays our list, prev and next go to the service. Otherwise only the
      // local cursor moves and the rows are redrawn, and with no playlist a toast is shown.
      if (isServicePlaylistCurrent())
      {
        startService(new Intent(m_audioService.getPreviousAction(), null, this, m_audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.next)
    {
      if (isServicePlaylistCurrent())
      {
        startService(new Intent(m_audioService.getNextAction(), null, this, m_audioService.getClass()));
        return;
      }
      if (playlist != null)
      {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else if (id == R.id.indicator_shuffle)
    {
      // Shuffle toggles between the two modes and toasts the new state.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    }
    else if (id == R.id.indicator_repeat)
    {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode)
      {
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
  public boolean onContextItemSelected(MenuItem item)
  {
    int itemId = item.getItemId();
    // -1 is not a row position, so such items go to super.
    if (itemId == -1)
    {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // The info entry only records the item and shows the progress dialog; onPrepareDialog for id 3
    // starts the actual fetch.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          mcPendingTrackItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
      // Sound entries need two grants in turn: the system-settings write grant first, then
      // storage. Both paths record the pending pair.
      case 1:
        if (m_ringtoneMenuEnabled)
        {
          if (canWriteSettings())
          {
            checkStoragePermissionAndSet(1, itemId);
            break;
          }
          requestWriteSettingsPermission(1, itemId);
        }
        break;
      case 2:
        if (m_notificationMenuEnabled)
        {
          if (canWriteSettings())
          {
            checkStoragePermissionAndSet(2, itemId);
            break;
          }
          requestWriteSettingsPermission(2, itemId);
        }
        break;
      case 3:
        if (m_alarmMenuEnabled)
        {
          if (canWriteSettings())
          {
            checkStoragePermissionAndSet(3, itemId);
            break;
          }
          requestWriteSettingsPermission(3, itemId);
        }
        break;
      case 4:
        if (m_shareMenuEnabled)
        {
          Intent intent = null;
          if (this.playlist != null)
          {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null)
            {
              String text = formatNowPlaying(audioItem);
              // Falls back to a listening_to line built from the app title when the item text is
              // empty.
              String shareText = text.length() == 0
                  ? getString(R.string.listening_to, ActivityIndex.getTitle(this, appTitleIndex)) : text;
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", shareText);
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
          if (intent != null)
          {
            startActivity(intent);
          }
        }
        break;
      case 11:
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          // Download then play: live streams and items that are not downloadable are skipped.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // Each PendingIntent gets a new request code from IdGenerator, so the play and reload
            // intents are not matched with earlier ones that differ only in extras.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = this.playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this,
                AudioService.class);
            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null)
            {
              playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX",
                Audio621970_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty())
            {
              playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
            }
            // The play intent carries a PendingIntent that reloads the saved playlist, together
            // with the playlist id, the manager's action prefix and the title when non-empty.
            Intent loadIntent = Audio621970_PlaylistManager.createLoadIntent(this, "Audio621970_playlist.json");
            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (pendingPlay != null)
            {
              // A bound cache service receives the call directly; otherwise a DOWNLOAD intent with
              // the same URL and play PendingIntent starts the cache service.
              if (m_cacheService != null)
              {
                m_cacheService.downloadAudio(audioItem.url, false, true, pendingPlay);
              }
              else
              {
                Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", pendingPlay);
                startService(downloadIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
            else
            {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case 12:
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
          {
            // Download only, with autoplay false; the intent fallback applies when the cache
            // service is not bound.
            if (m_cacheService == null)
            {
              Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
              downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
              startService(downloadIntent);
              break;
            }
            m_cacheService.download(audioItem.url);
          }
        }
        break;
      case 13:
        // Cancelling a download needs the bound cache service; without it nothing happens.
        if (this.playlist != null && m_cacheService != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
          {
            m_cacheService.cancelDownload(audioItem.url);
          }
        }
        break;
      case 14:
      case 15:
        playTrack(itemId);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause and stop reach the service only when the chosen row is the current item of the
        // playlist the service is playing.
        if (m_audioService != null && this.playlist != null
            && this.playlist.isSamePlaylist(m_audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
        {
          m_audioService.startIndex = 0;
          m_audioService.setAutoPlay(false);
          startService(new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass()));
        }
        break;
      case 17:
        if (m_audioService != null && this.playlist != null
            && this.playlist.isSamePlaylist(m_audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
        {
          m_audioService.startIndex = 0;
          m_audioService.setAutoPlay(false);
          startService(new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass()));
        }
        break;
      case 18:
        if (m_audioService != null && this.playlist != null)
        {
          boolean changed = false;
          // Restart from the beginning: the current row is also seeked to 0 in the service, and
          // any row gets its stored cache progress reset when the cache service is bound. Rows are
          // redrawn only if something changed.
          if (this.playlist.isSamePlaylist(m_audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))
          {
            m_audioService.startIndex = 0;
            m_audioService.setAutoPlay(false);
            m_audioService.seekTo(0);
            if (m_cacheService != null)
            {
              m_cacheService.setProgress2(this.playlist.getUrl(itemId), 0);
            }
            changed = true;
          }
          else if (m_cacheService != null)
          {
            m_cacheService.setProgress2(this.playlist.getUrl(itemId), 0);
            changed = true;
          }
          if (changed)
          {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      case 19:
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
          {
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // unbound.
            if (m_cacheService == null)
            {
              Intent deleteIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
              startService(deleteIntent);
              break;
            }
            m_cacheService.deleteCached(audioItem.url);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    mbLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio621970_activity_title);
    // The music controls stub is inflated before any control lookup, because the buttons found
    // next live inside it.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // The inflated controls keep the ids from their own layout, which the findViewById calls
      // below rely on.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
      {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null)
    {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null)
    {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
    {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
    {
      repeatButton.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean trackInfoPending;
    // Restores the dialog and refresh state. A saved pending item counts as an info dialog in
    // progress even if the showing flag was false.
    if (bundle != null)
    {
      trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
      m_bShowingTrackInfo = trackInfoPending;
      mzLastBadHtml = bundle.getString("LastBad7Html");
      mcPendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      if (mcPendingTrackItem != null)
      {
        trackInfoPending = true;
      }
      m_zTrackInfoTitle = bundle.getString("TrackInfoTitle");
      m_zTrackInfoAlbum = bundle.getString("TrackInfoAlbum");
      m_zTrackInfoArtist = bundle.getString("TrackInfoArtist");
      m_zTrackInfoYear = bundle.getString("TrackInfoYear");
      m_zTrackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      m_zTrackInfoDescription = bundle.getString("TrackInfoDescription");
      m_nTrackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      m_zStatusText = bundle.getString("StatusText");
      if (m_zStatusText != null)
      {
        setTrackTitle(m_zStatusText);
      }
      refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      trackInfoPending = false;
    }
    Intent intent = getIntent();
    boolean fromNotification;
    if (intent != null)
    {
      // The auto-play index is read only on a fresh launch; a recreated activity already consumed
      // or dropped it.
      if (bundle == null)
      {
        m_nAutoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      }
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    else
    {
      fromNotification = false;
    }
    // A fresh launch from a notification, and every recreation, skip the play-first-track request.
    autoPlayPending = bundle == null && !fromNotification;
    // While the manager is busy, no second load is started; a PLAYLIST_LOADED or PLAYLIST_EXPANDED
    // broadcast delivers the playlist instead.
    if (!Audio621970_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio621970_track_types, R.array.Audio621970_track_files);
      if (playlistExpandable)
      {
        refreshNeeded = true;
        // The max age is 86400000 ms, that is 24 hours, normally, and 0 while a track-info dialog
        // is showing or pending.
        loadPlaylist(!m_bShowingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else
      {
        // A non-expandable playlist is built synchronously from the four resource arrays with the
        // saved modes and shown at once.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio621970/playlist_67";
        Playlist.PlaylistExpander tracks = builder.fromResources(this, R.array.Audio621970_track_files,
            R.array.Audio621970_track_titles, R.array.Audio621970_track_descriptions, R.array.Audio621970_track_types);
        tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
        tracks.shuffleMode = getShuffleMode();
        tracks.repeatMode = getRepeatMode();
        tracks.playlistId = getClass().getName();
        playlist = tracks.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      if (bundle == null)
      {
        // A fresh launch during a busy manager still decides whether the refresh action appears;
        // the animation starts only while the manager is expanding.
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio621970_track_types,
            R.array.Audio621970_track_files);
      }
      if (Audio621970_PlaylistManager.isExpanding(this))
      {
        startRefreshAnimation();
      }
    }
    // The volume keys change the media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
    if (display != null)
    {
      // Stores the current display rotation.
      displayRotation = display.getRotation();
    }
    // Initial tint from the toolbar theme; onToolbarSwatchReady may retint later.
    applyControlColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
      case 2:
        // The dialogs are managed through showDialog, so each is built once until removeDialog and
        // refilled by onPrepareDialog on every show. Both ways of closing the info dialog clear
        // m_bShowingTrackInfo.
        m_trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title).setView(m_trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which)
              {
                m_bShowingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialogInterface)
              {
                m_bShowingTrackInfo = false;
              }
            }).create();
        break;
      case 3:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog cancels the fetch and removes the dialog so that the next
        // request builds it anew; with no running task the dialog is only dismissed.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialogInterface)
          {
            if (m_PendingTrackTask != null)
            {
              m_PendingTrackTask.cancel(true);
              m_PendingTrackTask = null;
              mcPendingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share action is forced onto the toolbar with its share icon; when sharing as an action
    // is off, the item is removed.
    if (m_shareActionVisible)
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
    // The refresh item exists only when refreshNeeded is set, and an animation requested earlier
    // starts now that the item is available.
    if (refreshNeeded)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshAnimating)
      {
        startRefreshAnimation();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // The running fetch is cancelled and the pending item dropped before the activity goes.
    if (m_PendingTrackTask != null)
    {
      m_PendingTrackTask.cancel(true);
      m_PendingTrackTask = null;
    }
    mcPendingTrackItem = null;
    m_audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
      // Always reports no current track.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // Saving the list position first lets refreshPlaylistAdapter scroll back to it after the
        // expanded playlist arrives.
        saveListState();
        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // Repeat choices from the menu need a playlist and set the mode without a toast; without a
      // playlist the item falls through to super.
      case R.id.repeat_mode_all:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;
      case R.id.share:
      {
        String text = "";
        // Share text prefers the service: its now-playing text, unless it is no_track, then the
        // current item's URL after a space. Without a service track the current item of our
        // playlist is formatted instead.
        if (m_audioService != null && m_audioService.hasTrack())
        {
          String nowPlaying = m_audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
          {
            text = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem current = m_audioService.getCurrentItem();
          if (current != null && current.hasUrl())
          {
            if (text.length() > 0)
            {
              text = text + " ";
            }
            text = text + current.url;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          text = formatNowPlaying(playlist.getCurrentItem());
        }
        String shareText = text.length() == 0
            ? getString(R.string.listening_to, ActivityIndex.getTitle(this, appTitleIndex)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      // The shuffle choices report unhandled, so super.onOptionsItemSelected also runs for them.
      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      // Stop reports handled even when no service is attached.
      case R.id.stop:
        if (m_audioService != null)
        {
          startService(new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass()));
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
  public void onPause()
  {
    super.onPause();
    // Stores the list position on every pause, so onCreate and refreshPlaylistAdapter can restore
    // it.
    saveListState();
    configChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    // Id 2 refills the info dialog only while m_bShowingTrackInfo is set. The artist, album, year,
    // stream and description sections follow the same rule: show heading, line and text for a
    // non-empty value and hide all three otherwise.
    if (id == 2)
    {
      if (this.m_bShowingTrackInfo && m_trackInfoView != null)
      {
        TextView titleText = (TextView) m_trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
        {
          // A null or empty title shows the track_has_no_title string.
          titleText.setText(m_zTrackInfoTitle != null && m_zTrackInfoTitle.length() > 0
              ? m_zTrackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = m_trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = m_trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) m_trackInfoView.findViewById(R.id.artist_text);
        if (m_zTrackInfoArtist != null && m_zTrackInfoArtist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(m_zTrackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = m_trackInfoView.findViewById(R.id.album_heading);
        View albumLine = m_trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) m_trackInfoView.findViewById(R.id.album_text);
        if (m_zTrackInfoAlbum != null && m_zTrackInfoAlbum.length() > 0)
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(m_zTrackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = m_trackInfoView.findViewById(R.id.year_heading);
        View yearLine = m_trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) m_trackInfoView.findViewById(R.id.year_text);
        if (m_zTrackInfoYear != null && m_zTrackInfoYear.length() > 0)
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(m_zTrackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = m_trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = m_trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) m_trackInfoView.findViewById(R.id.shoutcast_text);
        if (m_zTrackInfoShoutcast != null && m_zTrackInfoShoutcast.length() > 0)
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(m_zTrackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = m_trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = m_trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView) m_trackInfoView.findViewById(R.id.description_text);
        if (m_zTrackInfoDescription != null && m_zTrackInfoDescription.length() > 0)
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null)
          {
            descriptionText.setText(m_zTrackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) m_trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll is posted so that it runs after the dialog lays out its new text; an
              // immediate scroll would be clamped against the old height.
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, m_nTrackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    }
    else if (id == 3)
    {
      // Id 3 starts the fetch for the pending item. A live stream with a new URL is fetched by
      // MetadataFetchTask, and one equal to mzLastBadHtml shows empty metadata at once. Assets are
      // read by AssetInfoTask and other items by StreamInfoTask.
      AudioItem pending = this.mcPendingTrackItem;
      if (pending != null)
      {
        if (pending.type.isLiveStream())
        {
          if (isNewShoutcastUrl(pending.url))
          {
            this.mcPendingTrackItem = pending;
            Audio621970Closure16 callback = new Audio621970Closure16(this, pending);
            MetadataFetchTask task = new MetadataFetchTask(callback);
            m_PendingTrackTask = task;
            task.execute(new String[] { pending.url });
            return;
          }
          showTrackInfo(pending, TrackMetadata.empty());
          return;
        }
        this.mcPendingTrackItem = pending;
        Audio621970Closure17 callback = new Audio621970Closure17(this, pending);
        if (pending.isAsset())
        {
          AssetInfoTask task = new AssetInfoTask(callback);
          m_PendingTrackTask = task;
          try
          {
            String uri = pending.url;
            String folder = playlist != null ? playlist.folder : null;
            // The asset path is prefixed with the playlist folder when it is non-empty: folder
            // "tracks" and URL "a.mp3" give "tracks/a.mp3"; a null or empty folder leaves "a.mp3".
            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            e.printStackTrace();
            m_PendingTrackTask = null;
            this.mcPendingTrackItem = null;
            if (handler != null)
            {
              handler.post(new Audio621970Closure18(this, pending));
            }
            return;
          }
        }
        StreamInfoTask task = new StreamInfoTask(callback);
        m_PendingTrackTask = task;
        task.execute(new String[] { pending.url });
        return;
      }
      // With no pending item, a callback is posted with the activity alone.
      if (handler != null)
      {
        handler.post(new Audio621970Closure19(this));
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Checks the submenu entry that matches the current shuffle mode.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null)
        {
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
        Playlist.RepeatMode mode = getRepeatMode();
        // OFF, and any mode not listed, check the off entry.
        int itemId = R.id.repeat_mode_off;
        switch (mode)
        {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null)
        {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Codes 1 to 3 are the sound kinds stored by checkStoragePermissionAndSet; a grant sets that
    // sound for the pending row.
    switch (requestCode)
    {
      case 1:
        // An empty result array comes from an interrupted request and
        // counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setSound(this.m_nPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setSound(this.m_nPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setSound(this.m_nPendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending pair is cleared after every result, including codes handed to super.
    m_nPendingRequestCode = -1;
    this.m_nPendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists react: an EXPANDED manager status triggers a new expansion, and
    // SAVED triggers a load with a 24-hour maximum age.
    if (playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio621970_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    // Marks that a configuration change is under way; onPause clears it again.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    // The pending item is saved only while a fetch is running, and onCreate restarts it from the
    // bundle.
    if (mcPendingTrackItem != null)
    {
      bundle.putParcelable("GettingTrackInfo", mcPendingTrackItem);
    }
    bundle.putString("LastBad7Html", mzLastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", m_bShowingTrackInfo);
    // The scroll is read from the live view only while the dialog shows; otherwise the previous
    // value is kept but not saved.
    if (m_bShowingTrackInfo && m_trackInfoView != null)
    {
      View scrollView = m_trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        m_nTrackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", m_nTrackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", m_zTrackInfoTitle);
    bundle.putString("TrackInfoAlbum", m_zTrackInfoAlbum);
    bundle.putString("TrackInfoArtist", m_zTrackInfoArtist);
    bundle.putString("TrackInfoYear", m_zTrackInfoYear);
    bundle.putString("TrackInfoShoutcast", m_zTrackInfoShoutcast);
    bundle.putString("TrackInfoDescription", m_zTrackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    bundle.putBoolean("NeedRefreshAction", refreshNeeded);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", m_zStatusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // The player type is reread on each start.
    playbackMode = PodcastPreferences.getPlayerType(this);
    // The audio service is bound with a START action and PLAYER_TYPE 0 unless a bind is already
    // done or under way.
    if (!m_serviceBound && !m_serviceBinding)
    {
      m_serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
      bindService(intent, m_audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!m_cacheBound)
    {
      bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), m_cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered only when its field is null. onStop unregisters and
    // nulls it, so each start and stop pair registers it exactly once.
    if (m_audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      m_audioServiceReceiver = new AudioServiceReceiver();
      if (m_audioServiceReceiver != null)
      {
        mbLocalBroadcastManager.registerReceiver(m_audioServiceReceiver, filter);
      }
    }
    if (m_audioCacheServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
      filter.addCategory("android.intent.category.DEFAULT");
      m_audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      mbLocalBroadcastManager.registerReceiver(m_audioCacheServiceReceiver, filter);
    }
    if (m_setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      m_setRingtoneReceiver = new SetRingtoneReceiver();
      if (m_setRingtoneReceiver != null)
      {
        mbLocalBroadcastManager.registerReceiver(m_setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null)
      {
        mbLocalBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Until the service connects, this shows the disabled seek bar and no_track.
    updateSeekBar();
  }

  @Override
  public void onStop()
  {
    super.onStop();
    // An expandable playlist is saved unless the manager is already saving or expanding.
    if (playlistExpandable && !Audio621970_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    // The background sync is cancelled before the cache service it reads is unbound.
    if (m_cacheSyncTask != null)
    {
      m_cacheSyncTask.cancel(true);
      m_cacheSyncTask = null;
    }
    if (m_serviceBound)
    {
      unbindService(m_audioServiceConnection);
      m_serviceBound = false;
      m_serviceBinding = false;
    }
    if (m_cacheBound)
    {
      unbindService(m_cacheServiceConnection);
      m_cacheBound = false;
    }
    if (m_audioServiceReceiver != null)
    {
      mbLocalBroadcastManager.unregisterReceiver(m_audioServiceReceiver);
      m_audioServiceReceiver = null;
    }
    if (m_audioCacheServiceReceiver != null)
    {
      mbLocalBroadcastManager.unregisterReceiver(m_audioCacheServiceReceiver);
      m_audioCacheServiceReceiver = null;
    }
    if (m_setRingtoneReceiver != null)
    {
      mbLocalBroadcastManager.unregisterReceiver(m_setRingtoneReceiver);
      m_setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null)
    {
      mbLocalBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    stopTimeBlink();
    // Dropping the cached views makes the next start look them up again.
    m_videoTitleView = null;
    m_seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor)
  {
    // A swatch of -1 keeps the current background of the controls bar; the text colour is always
    // passed on, and -1 makes applyControlColors fall back to the theme.
    if (swatchColor != -1)
    {
      musicControlsColor = swatchColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null)
      {
        layout.setBackgroundColor(musicControlsColor);
      }
    }
    applyControlColors(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // For LOADED and EXPANDED the service is left alone when it has none, or when it holds a
      // non-null playlist that differs from ours; this is checked against the old playlist before
      // it is replaced.
      boolean loaded = "com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action);
      boolean updateService = true;
      if (loaded)
      {
        if (m_audioService == null
            || m_audioService.getPlaylist() != null && !m_audioService.getPlaylist().isSamePlaylist(playlist))
        {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The manager's current playlist is adopted with the saved modes, synced to the service,
        // shown, and saved again before the seek bar is refreshed.
        Playlist loadedPlaylist = Audio621970_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIndicators();
          savePlaylist();
          if (updateService)
          {
            m_audioService.setPlaylist(playlist);
            m_audioService.startIndex = 0;
          }
          isSeekBarUpdateEnabled();
          updateSeekBar();
          isSeekBarLoggingEnabled();
          // Resumes the pause blink when the service is paused on the adopted playlist.
          if (m_audioService != null && isServicePlaylistCurrent()
              && m_audioService.getState() == AudioService.PlayerState.Paused)
          {
            startTimeBlink();
          }
          isAutoPlayEnabled();
        }
        return;
      }
      // When no saved playlist could be loaded, it is rebuilt by expansion from the resource
      // arrays.
      if ("com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
        return;
      }
      // Same adoption as LOADED but without a save, since the expand request already asked for
      // one; the refresh animation stops here.
      if ("com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if (m_audioService == null
            || m_audioService.getPlaylist() != null && !m_audioService.getPlaylist().isSamePlaylist(playlist))
        {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = Audio621970_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistAdapter();
          updateModeIndicators();
          if (updateService)
          {
            m_audioService.setPlaylist(playlist);
            m_audioService.startIndex = 0;
          }
          isAutoPlayEnabled();
        }
        stopRefreshAnimation();
        return;
      }
      // SAVED needs no action. An ERROR whose STATUS extra names ERROR_EXPANDING stops the refresh
      // animation, and other statuses are ignored.
      if (!"com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev731714.app805204.Audio621970.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String status = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
        if (status != null)
        {
          // The STATUS extra must name a PlaylistStatus constant, because valueOf throws on any
          // other string.
          switch (PlaylistStatus.valueOf(status))
          {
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

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isAutoPlayEnabled();
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts about another screen's playlist are ignored altogether.
      if (!isServicePlaylistCurrent())
      {
        return;
      }
      if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
        intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
        // The STATE extra must be present and name a PlayerState, because valueOf throws for null
        // or an unknown name.
        switch (AudioService.PlayerState.valueOf(state))
        {
          // Preparing already shows Pause and a zeroed position before playback begins.
          case Preparing:
            if (m_audioService != null)
            {
              setTrackTitle(m_audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (m_seekBar != null)
            {
              m_seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopTimeBlink();
            // A stop blanks the title unless it already reads no_track.
            if (m_zStatusText != null && !m_zStatusText.equals(Audio621970.this.getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;
          case Playing:
            isSeekBarUpdateEnabled();
            updateSeekBar();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
          // Paused shows Play and blinks the elapsed time.
          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();
            break;
          default:
            break;
        }
        // After any state change, all rows are redrawn so their play indicators match.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action))
      {
        // The position comes from the SEEK_POSITION extra, 0 when missing; with no seek bar cached
        // it is dropped.
        if (m_seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
          m_seekBar.setProgress(position);
          setCurrentTime(formatTime(position));
          return;
        }
        isSeekBarLoggingEnabled();
        return;
      }
      if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        isNowPlayingUpdateEnabled();
        String text = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
        // Empty or missing text becomes no_track. Text arriving while the service is stopped, and
        // the title is not already no_track, becomes blank, so a stopped player does not show an
        // old track.
        if (text != null && text.length() != 0)
        {
          if (m_audioService != null && m_audioService.getState() == AudioService.PlayerState.Stopped
              && m_zStatusText != null && !m_zStatusText.equals(Audio621970.this.getString(R.string.no_track)))
          {
            text = "";
          }
        }
        else
        {
          text = Audio621970.this.getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }
      // TRACK_CHANGED needs no action; an ERROR message, when present, replaces the title.
      if (!"com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action))
      {
        String message = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
        if (message != null)
        {
          setTrackTitle(message);
        }
      }
    }
  }

  // Brings the cache state of every playlist item in line with the files on disk and the player.
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by the creator before execute; doInBackground reads the activity's playlist and services
     * from the worker thread.
     */
    Audio621970 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      AudioService audioService = activity.m_audioService;
      boolean changed = false;
      if (currentPlaylist != null && activity.m_cacheService != null)
      {
        // The two cache settings are read once per run.
        boolean storageAvailable = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
        if (audioService != null)
        {
          boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
          // Outside the service's playlist the current item is AudioItem.empty(), and
          // isCurrentItem is never used in that case.
          AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int count = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem audioItem = currentPlaylist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.url;
              boolean isCurrentItem = audioItem.matches(currentItem);
              if (activity.m_cacheService.containsItem(uri))
              {
                CacheItem cacheItem = activity.m_cacheService.getCacheItem(uri);
                // A cached item whose file is gone, or whose storage is off, loses its cached
                // flag. A DOWNLOADED item becomes cached when its file exists, and falls back to
                // NONE when it does not.
                if (cacheItem.cached)
                {
                  if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)))
                  {
                    activity.m_cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                  {
                    activity.m_cacheService.setItemFlag(uri, true);
                  }
                  else
                  {
                    activity.m_cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, a QUEUED downloadable non-stream item is started.
                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                  {
                    activity.m_cacheService.download(audioItem.url);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !isCurrentItem))
                {
                  activity.m_cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item takes the service state: STREAMING or PLAYING while playing,
              // PAUSED while paused. A stopped service leaves the item unchanged.
              if (isCurrentPlaylist && isCurrentItem)
              {
                CacheItem.CacheState newState;
                if (audioService.isPlaying())
                {
                  if (audioService.isStreaming())
                  {
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!audioService.isPaused())
                  {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.m_cacheService.setItemState(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a service only the file checks run: a stale cached flag is cleared, and
          // DOWNLOADED becomes cached or NONE.
          int count = currentPlaylist.size();
          changed = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem audioItem = currentPlaylist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.url;
              if (activity.m_cacheService.containsItem(uri))
              {
                CacheItem cacheItem = activity.m_cacheService.getCacheItem(uri);
                if (cacheItem.cached)
                {
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                  {
                    continue;
                  }
                  activity.m_cacheService.setItemFlag(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))
                  {
                    activity.m_cacheService.setItemFlag(uri, true);
                  }
                  else
                  {
                    activity.m_cacheService.setItemState(uri, CacheItem.CacheState.NONE);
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
        AudioCacheService service = activity.m_cacheService;
      }
      // Boolean result tells onPostExecute whether any state changed; without a playlist or cache
      // service it stays false.
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;
      // Rows are redrawn on the main thread only for an uncancelled run that changed something.
      if (!isCancelled() && changed && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
