/*
 * Shows one audio playlist in a RecyclerView and drives the music controls (play, pause, previous,
 * next, seek bar, shuffle and repeat) through a bound playback service, while a bound cache
 * service tracks downloaded copies of the tracks. The playlist is either built at once from
 * resource arrays or loaded and expanded by a separate playlist manager service, whose results
 * come back as local broadcasts that swap the playlist in, sync it with the playback service and
 * redraw the list. onStart binds both services and registers four receivers, and onStop undoes all
 * of it, so service callbacks and broadcasts only reach the activity between those two calls.
 * Shuffle and repeat modes persist in shared preferences, scroll position in the activity's own
 * preferences, and the track info dialog state in the saved instance bundle. Context menu actions
 * for ringtones go through a two-step permission flow whose pending request is parked in fields
 * until the system answers.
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
 * Registers itself as the click listener for the player buttons and as the adapter's item-click
 * and context-menu listener, which is why refreshList passes this activity three times to the
 * PlaylistAdapter constructor.
 */
public class Audio621909 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean defaultEnabled = true;
  /**
   * Shared by every instance of this activity; only isParentReachable uses it.
   */
  private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

  /**
   * Background color of the music controls.
   */
  private int swatchColor;

  /**
   * Playlist used by activity.
   */
  private Playlist playlist;

  /**
   * Main view showing contents of playlist.
   */
  protected RecyclerView recyclerView;

  /**
   * Recycler view layout manager for playlist.
   */
  protected LinearLayoutManager layoutManager;

  /**
   * Type of player, set from preferences.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Each receiver below is created and registered in onStart only while the field is null, and
   * unregistered and set back to null in onStop, so a field that is not null means the receiver is
   * currently registered.
   */
  private PlaylistManagerReceiver playlistReceiver;

  private AudioServiceReceiver serviceReceiver;

  private AudioCacheServiceReceiver cacheReceiver;

  private SetRingtoneReceiver ringtoneReceiver;

  /**
   * Obtained in onCreate; onStart and onStop depend on it already being set, which the activity
   * lifecycle order guarantees.
   */
  private LocalBroadcastManager broadcastManager;

  /**
   * Toast reused for short status messages.
   */
  private Toast toast = null;

  /**
   * Records that a refresh spinner was asked for while the menu item did not yet exist;
   * onCreateOptionsMenu sees it and calls showRefreshProgress again. Also survives recreation
   * through the saved bundle.
   */
  private boolean refreshInProgress;

  /**
   * When true the refresh action stays in the options menu; it follows playlistExpandable, so
   * fixed playlists get no refresh item.
   */
  private boolean needRefresh;

  /**
   * Result of Playlist.isExpandable over the track type and file arrays; it decides whether
   * onCreate loads through the manager or builds directly, and whether onStop saves and onRestart
   * reloads.
   */
  private boolean playlistExpandable;

  /**
   * True only on a fresh launch that did not come from a notification; the first arrival of a
   * playlist with a bound service then starts track 0 if the service is idle, after which it is
   * cleared.
   */
  private boolean autoLoadPlaylist;

  /**
   * Menu item for refresh playlist.
   */
  private MenuItem refreshMenuItem;

  /**
   * Music service used to play audio.
   */
  private AudioService audioService;

  /**
   * The current activity is being retained.
   */
  private boolean retained;

  /**
   * Primary color used for the player controls.
   */
  private int primaryColor = -536870913;

  /**
   * Tint for the shuffle and repeat indicators when their mode is off; applyTheme recomputes it
   * from the toolbar theme and falls back to primaryColor.
   */
  private int secondaryColor = -536870913;

  /**
   * Set when the playback connection reports connected and cleared by onServiceDisconnected or
   * onStop.
   */
  private boolean serviceBound = false;

  /**
   * Set as soon as bindService is called so that onStart does not bind a second time while the
   * first connection is still pending; onStop clears it together with serviceBound.
   */
  private boolean serviceBinding = false;

  /**
   * The four flags below decide which context menu entries are offered and whether
   * onContextItemSelected acts on them; all start true here.
   */
  private boolean ringtoneAllowed = true;

  private boolean notificationAllowed = true;

  private boolean alarmAllowed = true;

  private boolean shareAllowed = true;

  private boolean shareOptionVisible = true;

  /**
   * Latest cache sync run; each new run replaces the reference, and onStop cancels whichever one
   * it holds.
   */
  private CacheSyncTask cacheTask;

  /**
   * Passed to ActivityIndex.getTitle to build the fallback share text when a track yields nothing
   * to share.
   */
  int sharePlaceholderId = -1;

  /**
   * Code of the sound kind waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm,
   * matching the context menu group ids; -1 means nothing is pending.
   */
  private int pendingRequestCode = -1;

  /**
   * Playlist index of the track waiting to be set as a sound; paired with pendingRequestCode and
   * reset to -1 with it on every cancel or completion path.
   */
  private int pendingPermissionId = -1;

  /**
   * View of the track info dialog, inflated in onCreateDialog(2), filled in onPrepareDialog(2) and
   * read for its scroll offset in onSaveInstanceState.
   */
  private View infoDialogView;

  /**
   * Vertical scroll offset of the info dialog text; reset to 0 when new info arrives and reapplied
   * with a posted scrollTo after the dialog is laid out.
   */
  int infoScrollY;

  /**
   * The view fields below are looked up lazily by the setters that use them; onStop sets seekBar
   * and titleView back to null so the next use looks them up again.
   */
  private SeekBar seekBar;

  private TextView currentTimeView;

  private TextView totalTimeView;

  private TextView titleView;

  /**
   * Last text handed to setTrackTitle, kept even when the view is missing; compared against the
   * no_track string to tell the placeholder from a real title, and saved across recreation.
   */
  private String statusText;

  /**
   * State the next blink tick applies: true shows the time, false hides it, and each tick flips
   * it.
   */
  private boolean timeVisible = false;

  /**
   * Created while the activity is constructed on the main thread, so runnables posted from
   * background task callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();

  /**
   * Toggles the visibility of the current time while a track is paused.
   */
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    // Each tick flips visibility. stopTimeBlink must restore VISIBLE because the timer may stop
    // while the text is hidden.
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (timeVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Play and pause occupy the same slot; updatePlayButtons keeps exactly one of them visible when
   * both exist.
   */
  private ImageButton playButton;

  private ImageButton pauseButton;

  private AudioCacheService cacheService;

  private boolean cacheBound;

  private PlaylistLoader cacheClient;

  /**
   * Cache connection callbacks; the binder carries a reference to the service instance, and
   * connecting is what first starts a cache sync run.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName,
                                         IBinder iBinder) {
      ServiceBinder binder = (ServiceBinder) iBinder;
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;
      // The file switch and merge are requested before the sync task starts, so the task reads
      // cache items after both have been applied.
      cacheService.switchFile("audio_cache.dat");
      cacheService.mergeFile("Audio621909_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the bound flag is cleared here; cacheService keeps its last reference.
      cacheBound = false;
      cacheClient = null;
    }
  };

  /**
   * Asks the playlist manager to rebuild the playlist from the resource arrays: an automatic
   * expander template is handed over through a static setter, and the intent carries the array
   * resource ids, the file name and a save-after-expanding flag. The answer arrives later as a
   * PLAYLIST_EXPANDED or ERROR broadcast, and both paths hide the spinner started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621909.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio621909_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio621909/playlist_37";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    // Shuffle and repeat come from the same preference-first lookup used everywhere else, so the
    // expanded list starts in the modes the user last chose.
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.playlistId = getClass().getName();
    // Set before startService so the manager already holds this template when it handles the
    // intent on the main thread afterwards.
    Audio621909_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio621909_track_files);
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio621909_track_titles);
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio621909_track_descriptions);
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio621909_track_types);
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
        "Audio621909_playlist.json");
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshProgress();
  }

  /**
   * Shows progress indicator on action bar refresh item.
   */
  private void showRefreshProgress() {
    // With a menu item present the spinner is shown now and the deferred flag cleared; without one
    // the flag is set so onCreateOptionsMenu can replay this call once the item exists.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshInProgress = false;
    } else {
      refreshInProgress = true;
    }
  }

  /**
   * Hides progress indicator on action bar refresh item.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    // Cleared even when no item exists, so a hidden spinner is never replayed later.
    refreshInProgress = false;
  }

  /**
   * Indicates that this activity is playing a track from its playlist.
   *
   * @return {@code true} if this activity is playing a track from its playlist.
   */
  private boolean isServicePlaylistCurrent() {
    // False whenever the service is not connected or the playlist is not loaded yet; seeking,
    // previous/next routing and every playback broadcast are gated on this check.
    return audioService != null && playlist != null
        && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Checks to see if permission should be requested before changing a setting.
   *
   * @return {@code true} if this activity can change settings.
   */
  private boolean canWriteSettings() {
    // From API 23 writing system settings needs the user's explicit grant; older releases grant it
    // with the install, so the method returns true there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  /**
   * Display a confirm dialog with "yes" and "no" buttons and message.
   *
   * @param message             Text message.
   * @param okListener          Called when a button is clicked.
   * @param dialogCanceListener Called when dialog is canceled.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener okListener,
                                 DialogInterface.OnCancelListener dialogCanceListener) {
    // Both buttons share one listener, which tells them apart by the button code it receives; back
    // or an outside touch goes to the cancel listener instead.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, okListener)
        .setNegativeButton(android.R.string.cancel, okListener)
        .setOnCancelListener(dialogCanceListener)
        .create()
        .show();
  }

  /**
   * Sets the total track time shown in the player.
   *
   * @param time Track time in format MM:SS.
   */
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Request permission to modify system settings.
   *
   * @param requestCode  Kind of sound that is going to be set.
   * @param itemPosition Index of the track in the playlist.
   */
  private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
    // First step of the sound flow on devices that cannot yet write settings: the request is
    // parked in the pending fields and a confirm dialog explains why. OK opens the system settings
    // screen for this package with request code 50, and onActivityResult resumes with
    // requestRingtonePermission; every other answer drops the pending request.
    pendingRequestCode = requestCode;
    pendingPermissionId = itemPosition;

    DialogInterface.OnClickListener buttonListener =
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int button) {
            switch (button) {
              case DialogInterface.BUTTON_NEGATIVE:
                pendingRequestCode = -1;
                pendingPermissionId = -1;
                break;

              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The package URI makes the settings screen open on this application's own entry
                // rather than on a list of all apps.
                intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                startActivityForResult(intent, 50);
                break;

              default:
                pendingRequestCode = -1;
                pendingPermissionId = -1;
                break;
            }
          }
        };

    DialogInterface.OnCancelListener cancelListener =
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            pendingRequestCode = -1;
            pendingPermissionId = -1;
          }
        };

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        buttonListener, cancelListener);
  }

  /**
   * Request permission to set ringtone.
   *
   * @param requestCode  Kind of sound that is going to be set.
   * @param itemPosition Index of the track in the playlist.
   */
  private void requestRingtonePermission(int requestCode, int itemPosition) {
    // Second step of the sound flow: needs the external storage write permission. Already granted,
    // the sound is set at once; otherwise the permission is requested, after a rationale dialog if
    // the system says one is due, and onRequestPermissionsResult finishes with the same request
    // code.
    pendingRequestCode = requestCode;
    pendingPermissionId = itemPosition;

    int permissionCheck = ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        DialogInterface.OnClickListener buttonListener =
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface,
                                        int button) {
                switch (button) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingPermissionId = -1;
                    break;

                  case DialogInterface.BUTTON_POSITIVE:
                    // Uses the pending field rather than the parameter, so the code that comes
                    // back to onRequestPermissionsResult is whatever is pending when OK is
                    // pressed.
                    ActivityCompat.requestPermissions(Audio621909.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;

                  default:
                    pendingRequestCode = -1;
                    pendingPermissionId = -1;
                    break;
                }
              }
            };

        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingPermissionId = -1;
              }
            };

        showConfirmDialog(getString(R.string.file_save_permission_request),
            buttonListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
      }

    } else {
      // Permission is granted
      switch (requestCode) {
        // The codes match the context menu group ids: 1 ringtone, 2 notification, 3 alarm; any
        // other code sets nothing but still clears the pending request below.
        case 1:
          setAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }

      pendingRequestCode = -1;
      pendingPermissionId = -1;
    }
  }

  /**
   * Sets a ringtone/alarm/notification to a track in a playlist.
   *
   * @param position Index of track in playlist.
   * @param type     RingtoneManager.TYPE_* of ringtone, notificaton or alarm.
   */
  private void setAsRingtone(int position, int type) {
    // Checks run in order and each failure shows its own toast: storage mounted, playlist loaded,
    // index valid, item present, not a live stream, and a phone for ringtones. On success the work
    // is handed to SetRingtoneService with the item, the playlist folder and the type.
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
          audioItem = playlist.getItem(position);
        }

        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
          } else {
            // Notification and alarm sounds are allowed on any device, but a ringtone needs
            // telephony.
            if ((!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", audioItem);
              intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER",
                  playlist.folder);
              intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Checks for phone capabilities.
   *
   * @return {@code true} if the device has telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only a manager reporting
    // PHONE_TYPE_NONE returns false.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks that external storage is available.
   *
   * @return {@code true} if external storage is mounted.
   */
  private static boolean isExternalStorageMounted() {
    // Only the exact MEDIA_MOUNTED state counts, so read-only media returns false.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Starts playing a track.
   *
   * @param trackIndex Index of track in playlist.
   */
  private void playTrack(int trackIndex) {
    // The local index is moved first so the row can be read back through the adapter; with no
    // adapter or no item at that index nothing starts. With a service the playlist is handed over
    // with autoplay off, then a play intent names the track; without a service only the local
    // index changes.
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (audioItem == null) {
      return;
    }

    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(),
          null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Dropped so the next setTrackTitle looks the title view up again instead of reusing a stale
      // reference.
      titleView = null;
      // The service reference can still be set while unbound, for example after onStop unbinds;
      // binding again here lets the connection callback refresh the controls, otherwise the seek
      // bar is refreshed right away.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  /**
   * Sets the current time to be displayed.
   *
   * @param time Formatted time.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Sets the track title shown in the player.
   *
   * @param text Text to be shown as the track title.
   */
  private void setTrackTitle(String text) {
    // The text is stored before the view lookup so it survives even when the view is not inflated
    // yet, and updateSeekBar and onSaveInstanceState can still read it.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Updates the repeat mode indiator based on mode.
   *
   * @param mode Current mode.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    // OFF shows the plain icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
    // ALL_TRACKS the plain icon in primaryColor; the tint set at the bottom wins over any tint set
    // inside the switch.
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color = secondaryColor;
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.resolveColor(this,
              R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          view.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          // Unknown modes leave with the plain icon in the off tint, skipping the tint at the end.
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Use when updating repeat mode on playlist.
   *
   * @param mode    Repeat mode.
   * @param message Message to be displayed to user.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // The mode goes to the service, the local playlist, the indicator and the preferences in that
    // order; commit writes synchronously, so the next getRepeatMode already sees it. A null or
    // empty message skips the toast, which is how the options menu callers stay silent.
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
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
   * Updates the shuffle mode indicator on the activity.
   *
   * @param mode Current shuffle mode.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    // SEQUENTIAL resets the plain icon in secondaryColor; SHUFFLE keeps whatever drawable is set
    // and only switches the tint to primaryColor.
    ImageView view = (ImageView) findViewById(R.id.indicator_shuffle);
    if (view != null) {
      int color = secondaryColor;
      switch (mode) {
        case SEQUENTIAL:
          view.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          view.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_shuffle_black_24dp));
          view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Updates both the shuffle and the repeat indicators.
   */
  private void updateModeIndicators() {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Loads the shuffle mode from preferences.
   *
   * @return Shuffle mode.
   */
  private Playlist.ShuffleMode loadShuffleMode() {
    // Missing key yields SEQUENTIAL; a stored string that is not a constant name makes valueOf
    // throw IllegalArgumentException. Returns null only when no preferences object comes back.
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      return Playlist.ShuffleMode.valueOf(preferences
          .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    return null;
  }

  /**
   * Loads the repeat mode from preferences.
   *
   * @return Repeat mode.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    // Same pattern as loadShuffleMode with OFF as the default when the key is missing.
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      return Playlist.RepeatMode.valueOf(preferences
          .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    return null;
  }

  /**
   * Precedence is preferences, then the local playlist, then the service, then SEQUENTIAL; the
   * later sources are reached only when loadShuffleMode returns null.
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
   * Same precedence as getShuffleMode, ending at OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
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

  /**
   * Get shared preferences used to save settings between executions
   * of this activity.
   *
   * @return SharedPreferences or {@code null} if no preferences were loaded.
   */
  private SharedPreferences getAudioPreferences() {
    // Named preferences file holding REPEAT_MODE and PLAYLIST_MODE; separate from the
    // activity-private file that getPreferences uses for the scroll position.
    return this.getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Scroll to saved list position.
   */
  private void restoreScrollPosition() {
    // Reads listIndex from the activity-private preferences, defaulting to 0, and scrolls there;
    // nothing happens before the layout manager exists.
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      final int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Save list position and current track number and state to shared prefs.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      // Uses the first fully visible row; NO_POSITION, as with an empty list or no row fully on
      // screen, is stored as 0.
      int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (currentIndex == RecyclerView.NO_POSITION) {
        currentIndex = 0;
      }

      SharedPreferences preferences = getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", currentIndex);

          // Player state and current track are stored alongside the scroll position only when a
          // playlist is loaded.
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
   * Loads track list into playlist view.
   */
  private void refreshList() {
    // Creates the adapter on first use and later only swaps its playlist, then restores scroll and
    // starts a cache sync if the cache service is connected. Auto-play never interrupts playback:
    // it runs only when the service is stopped, or paused on another playlist. Example:
    // autoPlayTrack 3 with the service stopped plays track 3; with the service playing anything it
    // just resets autoPlayTrack to -1.
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
          Audio621909.this,
          Audio621909.this,
          Audio621909.this,
          playlist,
          R.layout.audio_list_row_audio621909));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    // A playlist that arrives after the cache service connected is synced here.
    if (cacheService != null) {
      cacheTask = new CacheSyncTask();
      cacheTask.execute();
    }

    if (playlist != null && audioService != null) {
      // A track index from the launch intent wins over autoLoadPlaylist, and either way it is
      // tried only once.
      if (autoPlayTrack >= 0) {
        boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !playingThisList)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      } else if (autoLoadPlaylist) {
        boolean playingThisList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
            || (audioService.isPaused() && !playingThisList)) {
          playTrack(0);
        }
      } else {
        // Neither auto option is set, so there is nothing to clear below.
        return;
      }

      autoLoadPlaylist = false;
    }
  }

  /**
   * Loads the playlist from storage.
   *
   * @param ageMillisecs Maximum age of playlist cache.
   */
  private void loadPlaylist(long ageMillisecs) {
    // The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which expands from
    // resources instead. onCreate and onRestart pass 86400000 ms (24 hours); onCreate passes 0
    // while the info dialog is shown or a fetch was running.
    Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621909.PlaylistManager.action.LOAD",
        null, this, Audio621909_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
        "Audio621909_playlist.json");
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS",
        ageMillisecs);
    startService(intent);
  }

  /**
   * Sets the data shown for track info.
   *
   * @param item Track.
   * @param info Metadata.
   */
  private void applyTrackInfo(AudioItem item, TrackMetadata info) {
    String shoutcast;
    // Compared by reference with TrackMetadata.empty(), the value passed when metadata is not
    // fetched, so only fetched metadata builds the stats text.
    if (info != null && info != TrackMetadata.empty()) {
      String separator = System.getProperty("line.separator");
      // A non-empty song title goes under the track title after two line separators; an empty one
      // leaves just the track title.
      infoTitle = info.getSongTitle().length() > 0
          ? item.title + separator + separator + info.getSongTitle() : item.title;
      shoutcast = new StringBuilder()
          .append(getString(info.status != 0
              ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(separator)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
          .append(separator)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(info.peakListeners)))
          .append(separator)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(info.maxListeners)))
          .append(separator)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(info.bitrate)))
          .toString();
    } else {
      infoTitle = item.title;
      // An empty stats string makes onPrepareDialog(2) hide that whole section.
      shoutcast = "";
    }

    infoShoutcast = shoutcast;
    // Artist, album and year are always blanked here, so those sections stay hidden for info built
    // by this method.
    infoArtist = "";
    infoAlbum = "";
    infoYear = "";
    infoDescription = item.description;
  }

  /**
   * Shows the track info dialog once the metadata of a track is known.
   *
   * @param item     Track.
   * @param metadata Metadata.
   */
  private void onTrackInfoReady(final AudioItem item, final TrackMetadata metadata) {
    // May be called from a background callback, so only the task fields are cleared here and the
    // dialog work is posted to the UI thread. The flag must be set before showDialog(2) because
    // onPrepareDialog fills the view only while it is true; the progress dialog is removed so the
    // next request creates a fresh one.
    infoTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          applyTrackInfo(item, metadata);
          infoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.url);
        }
      });
    }
  }

  /**
   * Package-visible static entry that forwards to the private onTrackInfoReady, so code outside
   * this class can deliver fetched metadata.
   */
  static void showStreamMetadata(Audio621909 activity, AudioItem item, TrackMetadata metadata) {
    activity.onTrackInfoReady(item, metadata);
  }

  /**
   * Updates the shuffle mode indicator on player and saves to preferences.
   *
   * @param mode    Selected shuffle mode.
   * @param message Message to be displayed to user.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    // The local list is reshuffled when SHUFFLE is chosen; the service's list is reshuffled only
    // if its order differs from the local one. When both are the same object, as after
    // onServiceConnected adopts the service's list, this avoids shuffling it twice.
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist serviceList = audioService != null
        ? audioService.getPlaylist() : null;
    if (serviceList != null) {
      serviceList.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist == null
            || !serviceList.hasSameOrder(playlist)) {
          serviceList.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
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
   * Checks to see if data is different than previous time it had same status.
   *
   * @param data Data being evaluated.
   * @return {@code true} if the status is different.
   */
  private boolean isNewHtml(String data) {
    // Null is never new; any other URL is new unless it equals lastBadHtml. onPrepareDialog uses
    // this to decide whether a live stream's metadata is fetched or skipped.
    return data != null && !data.equals(lastBadHtml);
  }

  /**
   * Checks that a cached file exists on storage.
   *
   * @param fileName Name of the cached file.
   * @return {@code true} if the file exists.
   */
  private boolean isCachedFilePresent(String fileName) {
    // Needs the cache service to turn the file name into a path; a null or empty name is false
    // without touching storage. Runs on the sync task's background thread.
    return cacheService != null && fileName != null && fileName.length() > 0
        && new File(cacheService.getFilePath(fileName)).exists();
  }

  int infoTaskStatus;

  /**
   * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
   * destroyed, and cleared when its result arrives.
   */
  TrackInfoTask infoTask;

  /**
   * Track whose info is being fetched; saved as a parcelable, so a recreated activity knows a
   * fetch was under way and loads the playlist with a zero maximum age.
   */
  AudioItem pendingItem;

  /**
   * The info strings hold the content of dialog 2 and are saved and restored with the instance
   * state.
   */
  String infoTitle;

  String infoAlbum;

  String infoArtist;

  String infoYear;

  String infoShoutcast;

  String infoDescription;

  /**
   * Volatile because it is read during dialog preparation and may be written from another thread;
   * saved and restored across recreation.
   */
  volatile String lastBadHtml;

  /**
   * True while dialog 2 is meant to be visible; its OK button and its cancel clear it.
   */
  boolean showingTrackInfo;

  /**
   * Each entry carries the action in its group id and the track position in its item id;
   * onContextItemSelected reads both back. Group 6 is info, 1 ringtone, 2 notification, 3 alarm, 4
   * share, and these numbers must match the switch there.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist == null) {
      return;
    }

    if (!playlist.isValidIndex(position)) {
      return;
    }

    AudioItem selectedItem = playlist.getItem(position);

    if (selectedItem != null) {
      menu.setHeaderTitle(selectedItem.title);
      // The info entry needs an actual item; without one only a generic header is set, but the
      // sound and share entries are still offered.
      menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // Ringtone is offered only on devices with telephony, matching the check setAsRingtone makes
    // again later.
    if (ringtoneAllowed && hasTelephony()) {
      menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    }
    if (shareAllowed) {
      menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  @Override
  public final void onItemClick(int position) {
    // A negative position, such as RecyclerView.NO_POSITION, is ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  /**
   * Stops blinking the current time and leaves it visible.
   */
  private void stopTimeBlink() {
    // Stopping is skipped when the time view was never looked up; otherwise the view is forced
    // visible, since the last tick may have hidden it.
    if (timeBlinker != null) {
      if (currentTimeView != null) {
        timeBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Starts blinking the current time of a paused track.
   */
  private void startTimeBlink() {
    if (timeBlinker != null) {
      timeBlinker.start();
    }
  }

  /**
   * Resets the seek bar and the current time.
   */
  private void resetProgress() {
    // Used when playback stops: the bar returns to 0 and the time to 0:00, while the total time is
    // left alone.
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Updates seek bar position.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * On connect the controls are refreshed, then the two playlists are reconciled. An empty service
   * list gets this one; the same playlist makes this activity adopt the service's instance so both
   * share one object; a different non-empty list is left alone. The same auto-play rule as
   * refreshList follows, and the indicators are redrawn last.
   */
  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName componentName,
                                         IBinder iBinder) {
      ServiceBinder binder = (ServiceBinder) iBinder;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      updateSeekBar();

      if (audioService != null && isServicePlaylistCurrent()) {
        if (audioService.getState() == AudioService.PlayerState.Paused) {
          // A service that was already paused on this list resumes the blinking time display.
          startTimeBlink();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList == null || serviceList.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else {
          if (playlist.isSamePlaylist(serviceList)) {
            // From here on index moves made by the service are seen directly by the list and the
            // adapter.
            playlist = serviceList;

            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(serviceList);
            }
          }
        }

        // Example: service paused on another activity's list gives true, so autoLoadPlaylist
        // starts track 0 here; paused on this same list gives false and nothing restarts.
        boolean mayPlay = audioService.isStopped()
            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
        if (autoPlayTrack >= 0) {
          if (mayPlay) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoLoadPlaylist = false;
        } else if (autoLoadPlaylist) {
          if (mayPlay) {
            playTrack(0);
          }
          autoLoadPlaylist = false;
        }
      }

      updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
      // Only the bound flag changes; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Reacts only to user drags. The time label follows the drag whenever a service exists, but the
   * service is told to seek only while it plays this playlist.
   */
  private SeekBar.OnSeekBarChangeListener progressListener =
      new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int position,
                                            boolean fromUser) {
          if (fromUser) {
            if (audioService != null) {
              if (isServicePlaylistCurrent()) {
                audioService.seekTo(position);
              }

              setCurrentTime(TimeFormatter.format(position));
            }
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
        }
      };

  private int displayRotation = -1;

  /**
   * Track index from the AutoPlayTrack launch extra; -1 means none, and a recreated activity never
   * reads the extra again.
   */
  private int autoPlayTrack = -1;

  /**
   * Always looks the seek bar up again, since onStop drops the cached one. Playing this list:
   * enable, set the maximum to the duration, show position and total, restart the updater when
   * playing and attach the listener. Otherwise: disable, zero everything, show the no_track
   * placeholder and redraw the rows.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isServicePlaylistCurrent()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is replaced only when there is no view yet, no text or just the placeholder,
          // so a now-playing or error text from a broadcast is kept.
          if (titleView == null || statusText == null
              || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int progress = audioService.getPosition();
          // A position of -1 is shown as 0:00 with the bar at 0.
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(progressListener);

        updatePlayButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTimeBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * Shows either the play or the pause button depending on playback state.
   */
  private void updatePlayButtons(boolean isPlaying) {
    // Playback only counts when it is this activity's playlist, so a service playing another list
    // leaves the play button shown.
    boolean trackIsPlaying = isPlaying && isServicePlaylistCurrent();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (trackIsPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (trackIsPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * A primary of -1 means derive it from the toolbar theme; if that attribute resolves to 0,
   * primaryColor keeps its current value. The secondary tint comes from the same theme and the
   * primary, or equals the primary when no theme is found. Every control is then tinted: buttons
   * and times in primary, mode indicators in secondary.
   */
  private void applyTheme(int primary) {
    if (primary == -1) {
      int toolbarThemeId = ThemeUtils.resolveResourceId(this,
          R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(
            ThemeUtils.createThemedContext(this, toolbarThemeId));
      }
    } else {
      primaryColor = primary;
    }
    secondaryColor = primaryColor;

    int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(
          ThemeUtils.createThemedContext(this, toolbarThemeId), primaryColor);
    }

    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(primaryColor);
    }

    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(primaryColor);
    }

    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(primaryColor);
    }
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      final int id = view.getId();

      if (id == R.id.play) {
        if (audioService != null) {
          // The play button hands over this activity's playlist and starts at its current index,
          // or 0 when no playlist is loaded.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;

          Intent intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);

          intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
          startService(intent);

          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // While the service plays this list, previous is delegated to it; otherwise only the local
        // selection moves and the rows are redrawn, without starting playback.
        if (isServicePlaylistCurrent()) {
          Intent intent = new Intent(audioService.getPreviousAction(),
              null, this, audioService.getClass());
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
        // Same split as previous: service-driven when this list is playing, otherwise a manual
        // local advance.
        if (isServicePlaylistCurrent()) {
          Intent intent = new Intent(audioService.getNextAction(),
              null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_repeat) {
        // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
        // the new mode.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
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
          default:
            break;
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between the two modes; any mode other than SEQUENTIAL switches to SEQUENTIAL.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      }
    }
  }

  /**
   * Receives broadcasted messages from AudioCacheService.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives broadcasted messages from AudioService.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Drops every broadcast unless the service is playing this activity's playlist, so another
     * activity's playback never changes these controls.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isServicePlaylistCurrent()) {
        return;
      }

      if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
        AudioService.PlayerState state;

        String stateText = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
        intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
        // The sender must include a valid state name: a missing extra makes valueOf throw
        // NullPointerException and an unknown name IllegalArgumentException.
        state = AudioService.PlayerState.valueOf(stateText);

        switch (state) {
          // Preparing shows the pause button early and resets progress so the old track's time
          // does not linger during buffering.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayButtons(true);

            stopTimeBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Playing:
            // updateSeekBar resets the maximum for the new track and restarts the one-second
            // progress updater.
            updateSeekBar();

            updatePlayButtons(true);

            stopTimeBlink();
            break;

          case Paused:
            updatePlayButtons(false);

            startTimeBlink();
            break;

          // The title is blanked unless it is the no_track placeholder, matching how the
          // now-playing branch treats a stopped player.
          case Stopped:
            resetProgress();

            updatePlayButtons(false);

            stopTimeBlink();

            // Don't clear static text.
            if (statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          default:
            break;
        }

        // Every state change redraws the rows so each row reflects the new player state.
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
        String text = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");

        // Empty text falls back to the placeholder; a real text arriving while stopped is blanked
        // unless the current text is already the placeholder.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null) {
            if (audioService.getState() == AudioService.PlayerState.Stopped) {
              if (statusText != null
                  && !statusText.equals(getString(R.string.no_track))) {
                text = "";
              }
            }
          }
        }

        setTrackTitle(text);
      } else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
        // Errors reuse the title slot; a missing message leaves the title unchanged.
        String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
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

  /**
   * Replies from the playlist manager; the new playlist itself is fetched from the manager's
   * static current playlist, not from the intent.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev731714.app805204.Audio621909.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Computed against the old playlist before it is replaced; a service with no playlist also
        // counts, so it receives the new list.
        boolean playingThisList = false;
        if (audioService != null) {
          Playlist serviceList = audioService.getPlaylist();
          if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
            playingThisList = true;
          }
        }

        // Read before the assignment below, so if the preferences yield nothing the fallback takes
        // the previous playlist's modes rather than those of the loaded one.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedList = Audio621909_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Order matters: sync with the service before refreshList, because refreshList may
          // auto-play and should see the service's state; then save and hand the list to the
          // service if it was playing the old one.
          syncPlaylist(playlist);
          refreshList();
          updateModeIndicators();

          savePlaylist();

          if (playingThisList) {
            // Safe to dereference because playingThisList is only true when audioService was not
            // null.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updateSeekBar();

          if (audioService != null && isServicePlaylistCurrent()) {
            if (audioService.getState() == AudioService.PlayerState.Paused) {
              startTimeBlink();
            }
          }
        }
      } else if ("com.mivorio.dev731714.app805204.Audio621909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No stored playlist, so it is rebuilt from resources; that answer comes back as
        // PLAYLIST_EXPANDED.
        expandPlaylist();
      } else if ("com.mivorio.dev731714.app805204.Audio621909.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same handling as a loaded list, except that expansion was already asked to save, and the
        // spinner is hidden even when no list came back.
        boolean playingThisList = false;
        if (audioService != null) {
          Playlist serviceList = audioService.getPlaylist();
          if (serviceList == null || serviceList.isSamePlaylist(playlist)) {
            playingThisList = true;
          }
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedList = Audio621909_PlaylistManager.getCurrentPlaylist();
        if (expandedList != null) {
          playlist = expandedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylist(playlist);
          refreshList();
          updateModeIndicators();

          if (playingThisList) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        hideRefreshProgress();
      } else if ("com.mivorio.dev731714.app805204.Audio621909.PlaylistManager.broadcast.PLAYLIST_SAVED"
          .equals(action)) {
      } else if ("com.mivorio.dev731714.app805204.Audio621909.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        // Only a failed expansion needs a reaction, which is hiding the spinner; other error kinds
        // are ignored. A status name that is not a constant makes valueOf throw.
        String statusText = intent.getStringExtra(
            "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Saves the playlist to storage.
   */
  private void savePlaylist() {
    // The manager saves its static current playlist, so this activity's list is installed there
    // before the SAVE intent is started.
    Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621909.PlaylistManager.action.SAVE",
        null, this, Audio621909_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
        "Audio621909_playlist.json");
    Audio621909_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Brings the cache state of the playlist items in line with the files
   * on storage and the state of the player.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * Brings each cache entry in line with the disk and the player and returns whether anything
     * changed; onPostExecute then redraws the rows. The playlist and service are copied into
     * locals so a swap on the main thread mid-run cannot change which list is walked.
     */
    @Override
    protected final Boolean doInBackground(Void... params) {
      boolean itemChanged = false;
      Playlist playlist = Audio621909.this.playlist;
      AudioService audioService = Audio621909.this.audioService;

      if (playlist != null && cacheService != null) {
        // Read once per run; with caching disabled every cached item is treated as missing from
        // disk.
        boolean cacheEnabled = CacheSettings.isCacheEnabled();
        boolean cacheUsesDownloadManager = CacheSettings.isAutoDownloadEnabled();

        if (audioService != null) {
          boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

          // When the service plays another list, the empty item stands in for its current track;
          // the check at the stale-state step also tests playingThisPlaylist directly.
          AudioItem audioItem = playingThisPlaylist
              ? audioService.getCurrentItem() : AudioItem.empty();

          int count = playlist.size();
          for (int i = 0; i < count; i++) {
            // Checked per item so cancel(true) from onStop ends the loop between items instead of
            // after the whole list.
            if (isCancelled()) {
              break;
            }

            AudioItem item = playlist.getItem(i);
            if (item == null) {
              continue;
            }

            final String uri = item.url;
            final boolean currentItem = item.matches(audioItem);

            if (cacheService.containsItem(uri)) {
              CacheItem cacheItem = cacheService.getCacheItem(uri);

              if (cacheItem.cached) {
                // A flagged item whose file is gone, or any flagged item while caching is off,
                // loses its cached flag.
                boolean exists = cacheEnabled && isCachedFilePresent(cacheItem.fileName);

                if (!exists) {
                  cacheService.setItemFlag(uri, false);
                  itemChanged = true;
                }
              } else if (cacheItem.state
                  == CacheItem.CacheState.DOWNLOADED) {
                boolean exists = cacheEnabled && isCachedFilePresent(cacheItem.fileName);

                if (exists) {
                  cacheService.setItemFlag(uri, true);
                } else {
                  cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                }

                itemChanged = true;
              }

              // Taken from the cache item fetched at the top of this iteration.
              CacheItem.CacheState itemState = cacheItem.state;
              // Queued items are downloaded only when auto-download is on and the track is
              // downloadable and not a live stream.
              if (cacheUsesDownloadManager && itemState == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  cacheService.download(item.url);
                }
              } else if (itemState == CacheItem.CacheState.PLAYING
                  || itemState == CacheItem.CacheState.STREAMING) {
                // A row still marked playing or streaming is stopped unless it is the service's
                // current track on this list.
                if (!playingThisPlaylist || !currentItem) {
                  cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  itemChanged = true;
                }
              }
            }

            // The current track's state comes from the player even if the cache holds no entry for
            // it.
            if (playingThisPlaylist) {
              if (currentItem) {
                if (audioService.isPlaying()) {
                  CacheItem.CacheState state;
                  if (audioService.isStreaming()) {
                    state = CacheItem.CacheState.STREAMING;
                  } else {
                    state = CacheItem.CacheState.PLAYING;
                  }
                  cacheService.setItemState(uri, state);
                  itemChanged = true;
                } else if (audioService.isPaused()) {
                  cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                  itemChanged = true;
                }
              }
            }
          }
        } else {
          // Playlist only, no audio player is available.

          int count = playlist.size();
          // Without a player only the disk checks run; the continue statements skip rows that are
          // already consistent so they do not count as changed.
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              break;
            }

            AudioItem item = playlist.getItem(i);
            if (item == null) {
              continue;
            }

            final String uri = item.url;

            if (cacheService.containsItem(uri)) {
              CacheItem cacheItem = cacheService.getCacheItem(uri);

              if (cacheItem.cached) {
                boolean exists = cacheEnabled && isCachedFilePresent(cacheItem.fileName);

                if (!exists) {
                  cacheService.setItemFlag(uri, false);
                } else {
                  continue;
                }
              } else if (cacheItem.state
                  == CacheItem.CacheState.DOWNLOADED) {
                boolean exists = cacheEnabled && isCachedFilePresent(cacheItem.fileName);

                if (exists) {
                  cacheService.setItemFlag(uri, true);
                } else {
                  cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                }
              } else {
                continue;
              }

              itemChanged = true;
            }
          }
        }
      } else if (playlist != null) {
        AudioCacheService service = cacheService;
      }

      return itemChanged;
    }

    @Override
    protected final void onPostExecute(Boolean itemChanged) {
      if (isCancelled()) {
        return;
      }

      // Rows are redrawn only when a change was reported, and only if the list and its adapter
      // still exist.
      if (itemChanged) {
        if (recyclerView != null) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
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

  /**
   * The item id is the track position and the group id the action; an item id of -1 falls through
   * to the superclass. Actions that only build an intent leave it in intent, which is started once
   * after the switch.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    final int itemId = item.getItemId();
    if (itemId != -1) {
      boolean trackStarted = false;

      // Info is fetched through the progress dialog: pendingItem is set first because
      // onPrepareDialog(3) reads it to choose how to fetch.
      if (item.getGroupId() == 6) {
        if (playlist == null) {
          return true;
        }

        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem == null) {
          return true;
        }

        pendingItem = audioItem;
        showDialog(3);
        return true;
      }

      Intent intent = null;
      switch (item.getGroupId()) {
        // Share uses the long-pressed track's description, falling back to the placeholder title
        // when the description comes out empty.
        case 4:
          if (!shareAllowed) {
            break;
          }

          Intent sendIntent = null;
          {
            String shareText = "";

            if (playlist != null) {
              AudioItem selectedItem = playlist.getItem(itemId);

              if (selectedItem != null) {
                shareText = describeItem(selectedItem);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to,
                      ActivityIndex.getTitle(this, sharePlaceholderId));
                }

                sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }
          }

          if (sendIntent != null) {
            startActivity(sendIntent);
          }
          break;

        // The code passed on equals the group id, so the pending code later maps back to the same
        // sound kind; settings permission is asked first when missing.
        case 1:
          if (!ringtoneAllowed) {
            break;
          }

          if (canWriteSettings()) {
            requestRingtonePermission(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
          break;

        case 2:
          if (!notificationAllowed) {
            break;
          }

          if (canWriteSettings()) {
            requestRingtonePermission(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
          break;

        case 3:
          if (!alarmAllowed) {
            break;
          }

          if (canWriteSettings()) {
            requestRingtonePermission(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
          break;

        // Download, then play when done: a play PendingIntent carries the track index, playlist
        // id, manager prefix, title and a nested PendingIntent that reloads the playlist. Each
        // gets its own IdGenerator request code so the system does not fold them into one existing
        // PendingIntent.
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);

            if (audioItem != null
                && audioItem.isDownloadable()
                && !audioItem.type.isLiveStream()) {
              int code = IdGenerator.next();
              Playlist currentList = playlist;
              String title = audioItem.title;

              Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY",
                  null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", itemId);
              playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
              if (currentList != null) {
                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID",
                    currentList.id);
              }
              playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio621909_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
              }
              Intent loadIntent = Audio621909_PlaylistManager.createLoadIntent(this,
                  "Audio621909_playlist.json");
              playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

              PendingIntent pendingIntent = PendingIntent.getService(this, code, playIntent, 0);
              if (pendingIntent != null) {
                // A connected cache service takes the request directly; otherwise the same request
                // goes out as a DOWNLOAD intent started after the switch.
                if (cacheService != null) {
                  cacheService.downloadAudio(audioItem.url,
                      false, true, pendingIntent);
                } else {
                  intent = new Intent(
                      "com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                      null,
                      this.getApplicationContext(),
                      AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI",
                      audioItem.url);
                  intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT",
                      pendingIntent);
                }
                trackStarted = true;
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
          break;

        // Download only, with autoplay false; the same direct-or-intent split as above.
        case 12:
          if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null
                && audioItem.isDownloadable()
                && !audioItem.type.isLiveStream()) {
              if (cacheService != null) {
                cacheService.download(audioItem.url);
              } else {
                intent = new Intent(
                    "com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                    null,
                    this.getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI",
                    audioItem.url);
                intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
              }
            }
          }
          break;

        // Cancelling needs the connected cache service; without it the entry does nothing.
        case 13:
          if (this.playlist != null && cacheService != null) {
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.url);
            }
          }
          break;

        // Pause and stop act only on the row that is the current track of the service's playlist.
        case 16:
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
              if (playlist.isCurrentIndex(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
              }
            }
          }
          break;

        case 17:
          if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
              if (playlist.isCurrentIndex(itemId)) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
              }
            }
          }
          break;

        // The current track is restarted by seeking to 0 and resetting its saved progress; any
        // other track only has its saved progress reset, and only if the cache service is
        // connected.
        case 18:
          if (audioService != null && playlist != null) {
            boolean listChanged = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.isCurrentIndex(itemId)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setProgress2(playlist.getUrl(itemId), 0);
              }
              listChanged = true;
            } else if (cacheService != null) {
              cacheService.setProgress2(playlist.getUrl(itemId), 0);
              listChanged = true;
            }

            if (listChanged) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        // Deletes the cached copy directly or through a DELETE intent when the cache service is
        // not connected.
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCached(audioItem.url);
              } else {
                intent = new Intent(
                    "com.mivorio.dev731714.app805204.AudioCache.action.DELETE",
                    null,
                    this.getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI",
                    audioItem.url);
              }
            }
          }
          break;

        // Both groups simply play the track and count as a started track for the analytics calls
        // below.
        case 14:
        case 15:
          playTrack(itemId);
          trackStarted = true;
          break;

        default:
          return super.onContextItemSelected(item);
      }

      if (intent != null) {
        startService(intent);
      }

      if (trackStarted) {
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
      }

      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Share is pinned to the action bar or removed; refresh is kept only when needRefresh is set.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareOptionVisible) {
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

    // Refresh is only offered for expandable playlists.
    if (needRefresh) {
      // Kept so showRefreshProgress and hideRefreshProgress can expand and collapse its action
      // view; a spinner requested earlier is replayed now that the item exists.
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (refreshInProgress) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  private static String getAnalyticsEvent() {
    // Always yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Builds "Title (Artist, Album, Year) url" from whichever parts are non-empty and wraps it in
   * the listening_to string. Example: title T, album B, year Y, no artist gives "T (B, Y)"; year
   * only gives "T (Y)". Without a title the URL alone is used, and with neither the wrapped
   * message is empty.
   */
  private String describeItem(AudioItem item) {
    String message = "";

    if (item != null) {
      if (item.title != null && item.title.length() > 0) {
        StringBuilder sb;
        String title = item.title;
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        if (haveArtist || haveAlbum || haveYear) {
          String extraTitle = title + " (";
          if (haveArtist) {
            extraTitle = extraTitle + artist;

            if (haveAlbum) {
              extraTitle
                  = extraTitle + ", " + album;
            }

            if (haveYear) {
              sb = new StringBuilder();
              sb.append(extraTitle);
              sb.append(", ");
              extraTitle = sb.append(year).toString();
            }
          } else if (haveAlbum) {
            extraTitle = extraTitle + album;

            if (haveYear) {
              sb = new StringBuilder();
              sb.append(extraTitle);
              sb.append(", ");
              extraTitle = sb.append(year).toString();
            }
          } else {
            if (haveYear) {
              sb = new StringBuilder();
              extraTitle = sb.append(extraTitle).append(year).toString();
            }
          }

          extraTitle = extraTitle + ")";
          title = extraTitle;
        }

        if (item.hasUrl()) {
          if (title.length() > 0) {
            title += " ";
          }

          title += item.url;
        }

        message = title;
      } else if (item.url != null && item.url.length() > 0) {
        message = item.url;
      }
    }

    return getString(R.string.listening_to, message);
  }

  /**
   * Dialog 3 is the spinner shown while info is fetched and dialog 2 the info itself; both are
   * filled in onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 3:
        // Show dialog for extra information about station or program.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);

        progressDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
                // builds a fresh one and prepares it again.
                if (infoTask != null) {
                  infoTask.cancel(true);
                  infoTask = null;
                  pendingItem = null;
                  removeDialog(3);
                }
              }
            });
        break;
      case 2:
        final LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in a field because onPrepareDialog and onSaveInstanceState read the same inflated
        // view.
        infoDialogView = inflater.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.track_info_dialog_title);
        builder.setView(infoDialogView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        });

        dialog = builder.create();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Runs each time a dialog is shown. For dialog 3 the fetch is chosen from pendingItem: a live
   * stream with a new URL uses MetadataFetchTask and a repeat URL shows info at once with empty
   * metadata; an asset uses AssetInfoTask on an opened file descriptor; anything else uses
   * StreamInfoTask. Each started task is kept in infoTask so it can be cancelled.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 3:
        AudioItem audioItem = pendingItem;
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            if (isNewHtml(audioItem.url)) {
              pendingItem = audioItem;
              Audio621909Closure16 htmlCallback = new Audio621909Closure16(this, audioItem);
              MetadataFetchTask htmlTask = new MetadataFetchTask(htmlCallback);
              infoTask = htmlTask;
              htmlTask.execute(new String[]{audioItem.url});
              return;
            }

            onTrackInfoReady(audioItem, TrackMetadata.empty());
            return;
          }

          pendingItem = audioItem;
          Audio621909Closure17 callback = new Audio621909Closure17(this, audioItem);
          if (audioItem.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            infoTask = assetTask;
            try {
              String uri = audioItem.url;
              String folder = playlist != null ? playlist.folder : null;
              // Example: folder "music" and URL "a.mp3" give "music/a.mp3"; a null or empty folder
              // uses the URL as is.
              String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException ex) {
              ex.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio621909Closure18(this, audioItem));
              }
            }
            return;
          }

          StreamInfoTask streamTask = new StreamInfoTask(callback);
          infoTask = streamTask;
          streamTask.execute(new String[]{audioItem.url});
          return;
        }

        // Reached with no pending item, for example when the dialog is re-shown after the fetch
        // state was cleared.
        if (handler != null) {
          handler.post(new Audio621909Closure19(this));
        }
        break;
      case 2:
        // Fills the five sections; each heading, divider and text is hidden when its value is
        // empty. Nothing is filled unless showingTrackInfo is set.
        if (showingTrackInfo && infoDialogView != null) {
          TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
          if (titleText != null) {
            // An empty title falls back to the track_has_no_title string.
            titleText.setText(infoTitle != null && infoTitle.length() > 0
                ? infoTitle : getString(R.string.track_has_no_title));
          }

          View heading = infoDialogView.findViewById(R.id.artist_heading);
          View line = infoDialogView.findViewById(R.id.artist_line);
          TextView text = (TextView) infoDialogView.findViewById(R.id.artist_text);
          if (infoArtist != null && infoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(infoArtist);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = infoDialogView.findViewById(R.id.album_heading);
          line = infoDialogView.findViewById(R.id.album_line);
          text = (TextView) infoDialogView.findViewById(R.id.album_text);
          if (infoAlbum != null && infoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(infoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = infoDialogView.findViewById(R.id.year_heading);
          line = infoDialogView.findViewById(R.id.year_line);
          text = (TextView) infoDialogView.findViewById(R.id.year_text);
          if (infoYear != null && infoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(infoYear);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = infoDialogView.findViewById(R.id.shoutcast_heading);
          line = infoDialogView.findViewById(R.id.shoutcast_line);
          text = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
          if (infoShoutcast != null && infoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(infoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }

          heading = infoDialogView.findViewById(R.id.description_heading);
          line = infoDialogView.findViewById(R.id.description_line);
          text = (TextView) infoDialogView.findViewById(R.id.description_text);
          if (infoDescription != null && infoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(infoDescription);
              text.setVisibility(View.VISIBLE);

              final ScrollView scrollView
                  = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll happens after layout, when the text has its height; uses 0
                // for fresh info and the saved offset after recreation.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, infoScrollY);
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
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Repeat items act only with a playlist loaded. Shuffle items leave success false, so the
   * superclass also sees them; share, stop, refresh and go-to return true.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean success = false;
    int id = item.getItemId();

    if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        success = true;
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        success = true;
      }
    } else if (id == R.id.repeat_mode_off) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        success = true;
      }
    } else if (id == R.id.shuffle_mode_on) {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      success = false;
    } else if (id == R.id.shuffle_mode_off) {
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      success = false;
    } else if (id == R.id.share) {
      String shareText = "";

      // Share text prefers the service's now-playing text, except the placeholder, plus the
      // current item's URL; without a service track it describes the playlist's current item.
      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getNowPlayingText();
        if (title != null && title.length() > 0) {
          if (!title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
        }

        AudioItem audioItem = audioService.getCurrentItem();
        if (audioItem != null && audioItem.hasUrl()) {
          if (shareText.length() > 0) {
            shareText += " ";
          }

          shareText += audioItem.url;
        }
      } else {
        if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem selectedItem = playlist.getCurrentItem();
          shareText = describeItem(selectedItem);
        }
      }

      // Nothing usable found, so the share text falls back to the placeholder title.
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to,
            ActivityIndex.getTitle(this, sharePlaceholderId));
      }

      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(sendIntent);
      success = true;
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
      success = true;
    } else if (id == R.id.refresh) {
      // Scroll is saved before expanding so refreshList can return to the same row once the
      // expanded list arrives.
      saveScrollPosition();
      expandPlaylist();

      getAnalyticsEvent();
      getActivityTitleForAnalytics();

      success = true;
    } else if (id == R.id.goto_current_track) {
      // Always answers with the no-current-track toast.
      Toast.makeText(this, R.string.no_current_track,
          Toast.LENGTH_LONG).show();
      success = true;
    }

    return success || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs each time the menu opens, so the checked radio items follow modes changed through the
    // indicator buttons.
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu subMenu = shuffleModeItem.getSubMenu();
      if (subMenu != null) {
        int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu subMenu = repeatModeItem.getSubMenu();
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
        MenuItem item = subMenu.findItem(itemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 match requestRingtonePermission and use the parked position; only the first
   * result is checked because a single permission is requested. The pending request is cleared for
   * every code, including ones passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingPermissionId, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingRequestCode = -1;
    pendingPermissionId = -1;
  }

  /**
   * Callers assign the new list to this.playlist before calling, so both names refer to it here.
   * When the service list differs in content but is the same playlist, the service's current track
   * is located in the new list: by the service's own index if that still names its current item,
   * otherwise by item, then by URL. Example: service index -1 with a current item at URL U whose
   * title changed gives indexOfUrl(U), say 2, and the new list's index becomes 2.
   */
  private void syncPlaylist(Playlist playlist) {
    if (audioService == null || playlist == null) {
      return;
    }

    Playlist serviceList = audioService.getPlaylist();
    if (serviceList != null) {
      Playlist.prepare();

      // If the new playlist doesn't have the same tracks as the one the
      // service is running then at least update the state, and only change
      // the track if the list is the same service playlist.
      if (!serviceList.isEqualTo(this.playlist)) {
        if (!serviceList.isSamePlaylist(playlist)) {
          return;
        }

        int servicePosition = serviceList.getCurrentIndex();

        if (servicePosition == -1
            || !AudioItem.areSame(serviceList.getItem(servicePosition), audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            servicePosition = playlist.indexOf(currentItem);
            if (servicePosition == -1) {
              // Try to match on file instead of title.
              servicePosition = playlist.indexOfUrl(currentItem.url);
            }
          } else {
            servicePosition = -1;
          }
        }

        // An index that cannot be found leaves the new list's current index unchanged.
        if (playlist.isValidIndex(servicePosition)) {
          playlist.setCurrentIndex(servicePosition);
        }
      }

      // The new list takes over the player's state so rows show the right state right away.
      playlist.playerState = audioService.getState();
    }

    // Reached when the service list is null or the two lists match; an unrelated service list
    // returns earlier and keeps its own playlist.
    audioService.setPlaylist(playlist);
    audioService.startIndex = 0;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 is the settings screen opened by requestWriteSettingsPermission; if writing is now
    // allowed and a request is still parked, the flow continues with the storage permission step.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingPermissionId != -1) {
          requestRingtonePermission(pendingRequestCode, pendingPermissionId);
        }
      } else {
        pendingRequestCode = -1;
        pendingPermissionId = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being kept across a configuration change; onPause clears it.
    retained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * The keys written here must match those onCreate reads back. The dialog's scroll offset is
   * taken from the live view only while the info dialog is showing, so otherwise the last stored
   * offset is saved.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo) {
      if (infoDialogView != null) {
        View view = infoDialogView.findViewById(R.id.scrollview);
        if (view != null) {
          infoScrollY = view.getScrollY();
          outState.putInt("TrackInfoScrollY", infoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoYear);
    outState.putString("TrackInfoShoutcast", infoShoutcast);
    outState.putString("TrackInfoDescription", infoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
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
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // The superclass asks whether the parent screen can be reached for this helper key.
    return helper.isReachable(this, "material");
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio621909_activity_title);
  }

  /**
   * Maps the three RingtoneManager types to their display names and throws
   * IllegalArgumentException for any other value.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    String typeTitle;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        typeTitle = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        typeTitle = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        typeTitle = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return typeTitle;
  }

  /**
   * Show a message on top of the activity.
   *
   * @param message Text message to be shown.
   */
  private void showToast(String message) {
    // A single Toast is reused and its text replaced, so quick successive messages replace each
    // other instead of queuing; empty messages show nothing.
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
  public void onPause() {
    super.onPause();

    // Saved on every pause so a later refreshList or recreation scrolls back to the same row.
    saveScrollPosition();

    retained = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Inflates the controls, wires listeners and the list, restores dialog and title state, then
   * obtains the playlist. If the manager is idle an expandable list is loaded asynchronously and a
   * fixed list is built at once from resources; if it is busy the results arrive by broadcast once
   * onStart registers the receivers.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio621909_activity_title);

    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root's own id in place instead of giving it the stub's id.
      musicControlsStub.setInflatedId(View.NO_ID);
      View musicControlsView = musicControlsStub.inflate();
      if (musicControlsView == null) {
        musicControlsStub.setVisibility(View.GONE);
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

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Rows do not change the list's size, so RecyclerView can skip relayout of itself when items
    // change.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean trackInfoRunning = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        trackInfoRunning = true;
      }

      infoTitle = savedInstanceState.getString("TrackInfoTitle");
      infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      infoArtist = savedInstanceState.getString("TrackInfoArtist");
      infoYear = savedInstanceState.getString("TrackInfoYear");
      infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription = savedInstanceState.getString("TrackInfoDescription");
      infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean isFromNotification = false;
    Intent data = getIntent();
    if (data != null) {
      // A recreated activity ignores the launch extra so a rotation does not replay the auto-play.
      autoPlayTrack = savedInstanceState == null ? data.getIntExtra("AutoPlayTrack", -1) : -1;

      isFromNotification = data.getBooleanExtra("fromNotification", false);
    }

    // A notification launch skips auto-loading so reopening the app from playback does not start
    // track 0.
    autoLoadPlaylist = savedInstanceState == null && !isFromNotification;

    if (!Audio621909_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio621909_track_types,
          R.array.Audio621909_track_files);

      if (playlistExpandable) {
        needRefresh = true;

        long duration = 0L;
        // Example: a fresh start with no info dialog involved allows a stored list up to 86400000
        // ms old; with the dialog shown or a fetch pending the maximum age stays 0.
        if (!showingTrackInfo && !trackInfoRunning) {
          duration = 86400000L;
        }

        loadPlaylist(duration);
      } else {
        // A fixed list needs no manager: it is built synchronously from the same four resource
        // arrays and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio621909/playlist_37";
        Playlist.PlaylistExpander loaded = expander.fromResources(this,
            R.array.Audio621909_track_files,
            R.array.Audio621909_track_titles,
            R.array.Audio621909_track_descriptions,
            R.array.Audio621909_track_types);
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.playlistId = getClass().getName();
        playlist = loaded.build();

        refreshList();
      }
    } else {
      // The manager is already loading or expanding, so only the flags are set on a fresh start; a
      // recreation keeps the restored values.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio621909_track_types,
            R.array.Audio621909_track_files);

        needRefresh = playlistExpandable;
      }

      if (Audio621909_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)
        findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(
        Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 derives colors from the toolbar theme; onToolbarSwatchReady may apply a supplied color
    // later.
    applyTheme(-1);
  }

  @Override
  public void onDestroy() {
    // A fetch still running is cancelled so its result is not delivered to a destroyed activity;
    // unbinding already happened in onStop.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Binds the playback and cache services and registers all four receivers, each guarded so a
   * second onStart does not repeat it. updateSeekBar runs before the connection completes, so it
   * usually shows the placeholder until onServiceConnected refreshes it.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Guarded by both flags so a bind still pending from playTrack or an earlier onStart is not
    // started twice.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START",
          null, this, AudioService.class);

      intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection,
          Context.BIND_AUTO_CREATE);
    }
    // The cache connection is bound only when not already bound; connecting starts a sync run.
    if (!cacheBound) {
      bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START",
          null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    if (serviceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      serviceReceiver = new AudioServiceReceiver();
      if (serviceReceiver != null) {
        broadcastManager.registerReceiver(serviceReceiver, filter);
      }
    }

    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      broadcastManager.registerReceiver(cacheReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.mivorio.dev731714.app805204.Audio621909.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev731714.app805204.Audio621909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev731714.app805204.Audio621909.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev731714.app805204.Audio621909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev731714.app805204.Audio621909.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    updateSeekBar();
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the sync,
   * unbinds both services and unregisters every receiver. Cached views are dropped and the spinner
   * hidden, which also clears the deferred spinner flag.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable) {
      if (!Audio621909_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (serviceReceiver != null) {
      broadcastManager.unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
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

    stopTimeBlink();

    titleView = null;
    seekBar = null;

    hideRefreshProgress();
  }

  /**
   * Only expandable lists are refreshed: the manager's last status decides whether to expand again
   * or reload with a 24-hour maximum age; other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio621909_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        final long loadPlaylistMillisecs = 86400000L;
        loadPlaylist(loadPlaylistMillisecs);
      }
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * A swatch of -1 leaves the control background alone; the theme is applied with the supplied
   * primary color either way.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
    if (swatchColor != -1) {
      this.swatchColor = swatchColor;

      LinearLayout layout
          = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.swatchColor);
      }
    }

    applyTheme(primaryColor);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Reloads the content ad into the same layout that onCreate filled.
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
}
