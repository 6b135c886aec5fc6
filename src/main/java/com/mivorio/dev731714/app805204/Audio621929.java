/*
 * Runs a playlist screen with an inline player: it shows the tracks in a RecyclerView and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is built straight from resource arrays, or, when those arrays mark it expandable,
 * loaded or expanded by the Audio621929_PlaylistManager service, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. Player state, position and title changes come back the
 * same way through AudioServiceReceiver, and the UI only follows them while the service holds this
 * screen's playlist. onStart binds both services and registers every receiver; onStop undoes all
 * of it, so the service and receiver fields are valid only between the two. Shuffle and repeat
 * modes live in SharedPreferences and are pushed into both the local and the service playlist;
 * context-menu actions lead to sound setting behind two permission checks, sharing, downloads and
 * a track-info dialog.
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

public class Audio621929 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; only isParentReachable
     * reads it.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Context-menu group ids. onContextItemSelected switches on the group, while each item's own
     * id carries the playlist position it was added for, so one group serves every row.
     */
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_MENU_GROUP = 2;
    private static final int ALARM_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;

    /**
     * onCreateItemContextMenu in this class adds only groups 1, 2, 3, 4 and 6; these groups are
     * handled in onContextItemSelected whenever a menu item carries one of them. REPLAY and PLAY
     * share one branch.
     */
    private static final int PLAY_DOWNLOAD_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int REMOVE_DOWNLOAD_MENU_GROUP = 13;
    private static final int REPLAY_MENU_GROUP = 14;
    private static final int PLAY_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int REWIND_MENU_GROUP = 18;
    private static final int DELETE_CACHED_MENU_GROUP = 19;
    /**
     * Permission request codes. The same value is passed to requestPermissions and switched on in
     * onRequestPermissionsResult and setSoundAfterPermission, so the code alone tells which sound
     * kind to set. WRITE_SETTINGS uses 50 and comes back through onActivityResult instead.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Extra keys shared with AudioService intents and its broadcasts; a key changed here must
     * match the service side or the values read back will be defaults.
     */
    private static final String TRACK_INDEX_EXTRA = "com.mivorio.dev731714.app805204.extra.TRACK_INDEX";
    private static final String PLAYER_STATE_CHANGED_EXTRA = "com.mivorio.dev731714.app805204.extra.STATE";
    private static final String PLAYER_POSITION_EXTRA = "com.mivorio.dev731714.app805204.extra.SEEK_POSITION";
    private static final String PLAYER_TYPE_EXTRA = "com.mivorio.dev731714.app805204.extra.PLAYER_TYPE";
    private static final String NOW_PLAYING_TEXT_EXTRA = "com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT";
    private static final String ERROR_MESSAGE_EXTRA = "com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE";
    /**
     * SharedPreferences keys; the modes are stored as enum name() and read back with valueOf, so
     * renaming an enum constant breaks stored values.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    /**
     * Launch-intent extras, read only in onCreate.
     */
    private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";
    private static final String START_FROM_NOTIFICATION_EXTRA = "fromNotification";
    /**
     * Ids for the managed showDialog/onCreateDialog/onPrepareDialog dialogs.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;
    private int toolbarSwatchColor;
    /**
     * A pending sound request as (request code, playlist position); -1 in either means none. Both
     * are set before any prompt and reset to -1 on every outcome, so a stale pair cannot replay
     * later.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Mirrors whatever setTrackTitle last wrote, so the title survives recreation through the
     * "StatusText" bundle entry and can be compared against the no_track string.
     */
    private String statusText;
    private ServiceConnection serviceConnection;
    private ServiceConnection cacheConnection;
    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * arrives; onStart checks both so a bind still in flight is not repeated.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private MenuItem refreshMenuItem;
    private Toast defaultToast = null;
    /**
     * Replaced by applyTint during onCreate; baseColor tints the main controls and active
     * indicators, tintColor the idle shuffle and repeat indicators.
     */
    private int baseColor = -536870913;
    private int tintColor = -536870913;

    protected RecyclerView recyclerView;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected LinearLayoutManager mLayoutManager;
    private Playlist playlist;
    private PlaylistLoader cacheBinding;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * True when a spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
     * then starts it and it is saved across recreation.
     */
    private boolean refreshSpinning;
    private boolean needRefreshAction;
    private boolean autoPlayOnStart;
    private boolean playlistExpandable;
    /**
     * Per-screen switches for which sound and share entries the row context menu offers and which
     * selections are acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Next visibility BlinkRunner will apply; it flips on every tick.
     */
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int displayRotation = -1;

    /**
     * Track-info dialog state. These fields are written by showTrackInfo, read by onPrepareDialog
     * and round-tripped through the instance-state bundle.
     */
    boolean showingTrackInfo;
    AudioItem pendingContextItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Compared by isNewBadHtml to decide whether a live stream's metadata is fetched; saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;
    TrackInfoTask metadataTask;

    /**
     * Passed to ActivityIndex.getTitle for the share text when no track text is available.
     */
    int listeningToFallbackResId = -1;

    /**
     * Drives BlinkRunner while playback is paused; stopBlink stops it and leaves the time visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new BlinkRunner());
    /**
     * Track index asked for by the launch intent; -1 means none. It is consumed, and reset to -1,
     * by the first of onServiceConnected or refreshPlaylistAdapter that has both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager localBroadcastManager;

    // Toggles the current time view so a paused track blinks
    private class BlinkRunner implements Runnable {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    }

    /**
     * Static entry point that lets code holding only an activity reference open the track-info
     * dialog with fetched metadata.
     */
    static void showStreamMetadata(Audio621929 audio, AudioItem item, TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * SHUFFLE keeps the current drawable and recolors it with baseColor to show it is active;
     * SEQUENTIAL and any other value reset the drawable and use the dimmer tintColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist first, so its shuffled order exists before the
     * service playlist is compared with it.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        if (null != playlist) {
            playlist.shuffleMode = newMode;
            if (Playlist.ShuffleMode.SHUFFLE == newMode) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        // When hasSameOrder says the service list already matches the freshly shuffled local list,
        // it is left alone; otherwise it is shuffled on its own. Leaving SHUFFLE never restores
        // order here.
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = newMode;
            if (Playlist.ShuffleMode.SHUFFLE == newMode) {
                boolean sameTracks = null != playlist ? servicePlaylist.hasSameOrder(playlist) : false;
                if (!sameTracks) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(PLAYLIST_MODE_KEY, newMode.name());
                // commit() writes synchronously, so the new mode is on disk before the toast shows
                // and before getShuffleMode reads it back.
                editor.commit();
            }
        }
        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The drawable tells single-track from all-tracks repeat; ONE_TRACK and ALL_TRACKS both end
     * tinted with baseColor as active, OFF and anything else with tintColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(colorPrimary);
                    repeatIndicator.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode; the mode is also stored
     * so getRepeatMode returns it even with no playlist or service.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        if (null != audioService) {
            audioService.setRepeatMode(newMode);
        }
        if (null != playlist) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(REPEAT_MODE_KEY, newMode.name());
                editor.commit();
            }
        }
        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Exactly one of play and pause is visible. The playing flag is ignored unless the service is
     * playing this screen's playlist, so another screen's playback still shows play here. Buttons
     * are looked up lazily because onStop and playTrack clear cached views.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isServicePlaylistCurrent();
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only while the service is bound and its playlist is the same as ours. Most player UI updates
     * depend on this.
     */
    private boolean isServicePlaylistCurrent() {
        return null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names that count as parents of this screen come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
        return getString(R.string.Audio621929_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns false for a null status and for one equal to lastBadHtml; with lastBadHtml null, any
     * non-null status counts as new.
     */
    private boolean isNewBadHtml(String status) {
        return null != status && !status.equals(lastBadHtml);
    }

    /**
     * Both buttons share one listener that must branch on the which argument; back or touching
     * outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Records the pending request, then on OK opens the system write-settings screen for this
     * package with request code 50; onActivityResult resumes the flow. Cancel or back clears the
     * pending pair.
     */
    private void requestWriteSettingsPermission(final int itemType, final int itemIndex) {
        pendingPermissionRequest = itemType;
        pendingPermissionItem = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * Second step of setting a sound: needs WRITE_EXTERNAL_STORAGE. Already granted sets the sound
     * at once; otherwise the request code equals itemType so onRequestPermissionsResult can map
     * the answer back, after an optional rationale dialog.
     */
    private void setSoundAfterPermission(final int itemType, final int itemIndex) {
        pendingPermissionRequest = itemType;
        pendingPermissionItem = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show rationale
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending fields still hold itemType and itemIndex set above,
                                // so the code passed here equals itemType unless something reset
                                // them while the dialog was open.
                                ActivityCompat.requestPermissions(Audio621929.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        itemType);
            }
        } else {
            // Granted already: the system will not call onRequestPermissionsResult, so the sound
            // is set here and the pending pair cleared. An itemType other than the three codes
            // does nothing.
            switch (itemType) {
                case RINGTONE_PERMISSION_REQUEST:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_REQUEST:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_REQUEST:
                    setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // onRequestPermissionResult will only be called if permission not already set
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Before API 23 there is no per-app write-settings grant, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Only grantResults[0] is read because a single permission is requested. The position comes
     * from pendingPermissionItem, and the pair is cleared afterwards for every code, including
     * ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Back from the system settings screen: if the grant is now there and a request is still
     * pending, the flow restarts at the storage check; if not, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                    setSoundAfterPermission(pendingPermissionRequest, pendingPermissionItem);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return null == telephonyManager
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the storage state with MEDIA_MOUNTED exactly, so read-only or shared storage counts
     * as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: storage mounted, playlist present, valid position, not a live stream, and
     * telephony only for TYPE_RINGTONE. Each failed check shows its own toast. On success
     * SetRingtoneService does the work, given the item, the playlist folder and the sound type.
     */
    private void setItemAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (null != item) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || RingtoneManager.TYPE_RINGTONE != soundType) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Background pass that reconciles each playlist track's cache record with the files on disk,
     * the cache settings and the player's state. The activity is handed in through a field before
     * execute and its playlist and services are read from the background thread; the result says
     * whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio621929 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedData = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            if (null != playlist && null != activity.audioCacheService) {
                // Settings are read once per run, so a change during the loop applies from the
                // next run.
                boolean allowCache = CacheSettings.isCacheEnabled();
                boolean allowQueue = CacheSettings.isAutoDownloadEnabled();
                // With the audio service available the pass also writes play states; without it
                // only the cached flag and DOWNLOADED state are reconciled.
                if (null != audioService) {
                    boolean service = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is not on this playlist an empty item is used, so match is
                    // false for every row and any leftover PLAYING or STREAMING state gets reset
                    // to STOPPED.
                    AudioItem audio = service ? audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, length = playlist.size(); i < length; ++i) {
                        // Cancellation is checked before each track and breaks out; onPostExecute
                        // skips the redraw once cancelled.
                        if (!isCancelled()) {
                            AudioItem listItem = playlist.getItem(i);
                            if (null != listItem) {
                                String uri = listItem.url;
                                boolean match = listItem.matches(audio);
                                if (activity.audioCacheService.containsItem(uri)) {
                                    CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                    // A record flagged as cached loses the flag when caching is
                                    // off, the file name is empty or the file is gone from disk.
                                    if (item.cached) {
                                        if (!allowCache
                                                || null == activity.audioCacheService
                                                || null == item.fileName
                                                || item.fileName.length() == 0
                                                || !(new File(activity.audioCacheService.getFilePath(item.fileName)).exists())) {
                                            activity.audioCacheService.setItemFlag(uri, false);
                                            changedData = true;
                                        }
                                    } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (allowCache
                                                && null != activity.audioCacheService
                                                && null != item.fileName
                                                && item.fileName.length() > 0
                                                && (new File(activity.audioCacheService.getFilePath(item.fileName)).exists())) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        changedData = true;
                                    }
                                    CacheItem.CacheState state = item.state;
                                    // Queued tracks are handed to the downloader again only when
                                    // auto-download is on and the track is downloadable and not a
                                    // live stream.
                                    if (allowQueue && state == CacheItem.CacheState.QUEUED) {
                                        if (listItem.isDownloadable()) {
                                            if (!listItem.type.isLiveStream()) {
                                                activity.audioCacheService.download(listItem.url);
                                            }
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING)
                                    {
                                        // A PLAYING or STREAMING record that is not the service's
                                        // current track is stale and becomes STOPPED.
                                        if (!service || !match) {
                                            activity.audioCacheService.setItemState(uri,
                                                    CacheItem.CacheState.STOPPED);
                                            changedData = true;
                                        }
                                    }
                                }
                                // The service's current track gets its state from the player:
                                // playing and streaming gives STREAMING, playing otherwise
                                // PLAYING, paused PAUSED; in any other state newState stays NONE
                                // and nothing is written.
                                if (service && match) {
                                    CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            newState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            newState = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (audioService.isPaused()) {
                                        newState = CacheItem.CacheState.PAUSED;
                                    }
                                    if (CacheItem.CacheState.NONE != newState) {
                                        activity.audioCacheService.setItemState(uri, newState);
                                        changedData = true;
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    for (int i = 0, length = playlist.size(); i < length; ++i) {
                        if (!isCancelled()) {
                            AudioItem listItem = playlist.getItem(i);
                            if (null != listItem) {
                                String uri = listItem.url;
                                if (activity.audioCacheService.containsItem(uri)) {
                                    CacheItem item = activity.audioCacheService.getCacheItem(uri);
                                    if (item.cached) {
                                        if (!allowCache
                                                || null == activity.audioCacheService
                                                || null == item.fileName
                                                || item.fileName.length() == 0
                                                || !(new File(activity.audioCacheService.getFilePath(item.fileName)).exists()))
                                        {
                                            activity.audioCacheService.setItemFlag(uri, false);
                                        } else {
                                            // Cached, flag is already set; avoids notification
                                            continue;
                                        }
                                    } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (allowCache
                                                && null != activity.audioCacheService
                                                && null != item.fileName
                                                && item.fileName.length() > 0
                                                && (new File(activity.audioCacheService.getFilePath(item.fileName)).exists()))
                                        {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                    changedData = true;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed as a Boolean because the raw AsyncTask result type is Object; onPostExecute
            // casts it back.
            return changedData;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread, so this is the only step of the task that touches the adapter.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Holds only the latest sync task; onStop cancels that one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Both objects are needed; if the time view is missing the timer keeps running.
     */
    private void stopBlink() {
        if (null != blinkTimer && null != currentTimeView) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles player broadcasts; every action is ignored unless the service is playing this
     * screen's playlist, so playback from elsewhere never rewrites this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isServicePlaylistCurrent()) {
                if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra(PLAYER_STATE_CHANGED_EXTRA);
                    intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                    // valueOf throws if the state name is missing or not a PlayerState constant.
                    AudioService.PlayerState newState = AudioService.PlayerState.valueOf(stateName);
                    switch (newState) {
                        // Preparing already shows the pause button and resets the position so the
                        // controls react before playback starts.
                        case Preparing: {
                            if (null != audioService) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Stopped: {
                            if (null == seekBar) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (null != seekBar) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // Clears the title after a stop unless it already reads no_track.
                            if ((null != statusText && !statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // Paused is the only state that starts the blink; Preparing, Stopped and
                        // Playing all stop it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Playing: {
                            // refreshPlayerUi reloads duration and position and restarts the
                            // one-second progress updater.
                            refreshPlayerUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        }
                        default:
                            break;
                    }
                    // Redraws the list after each state change so row indicators follow the
                    // player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                    if (null != seekBar) {
                        // The position uses the same units as the seek bar maximum, which
                        // refreshPlayerUi sets from getDuration.
                        int position = intent.getIntExtra(PLAYER_POSITION_EXTRA, 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra(NOW_PLAYING_TEXT_EXTRA);
                    // An empty text shows no_track. A non-empty text is blanked while the service
                    // is stopped and the title shows something other than no_track.
                    if ((null == text || text.length() == 0)) {
                        text = getString(R.string.no_track);
                    } else {
                        if (null != audioService
                                && audioService.getState() == AudioService.PlayerState.Stopped
                                && null != statusText
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            text = "";
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra(ERROR_MESSAGE_EXTRA);
                    if (null != message) {
                        setTrackTitle(message);
                    }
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

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist list) {
        // Does nothing unless both the service and list are present. When the service already
        // holds a different copy of the same playlist, the service's current track is found in the
        // new list and made current, so a reload does not jump playback to another row.
        if (null != audioService && null != list) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                // Playlist.prepare() runs before the comparisons below.
                Playlist.prepare();
                // These checks compare against the playlist field, not the list argument;
                // PlaylistManagerReceiver passes that same field. A service playlist that is not
                // the same playlist makes the method return before setPlaylist, so the service
                // keeps it.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(list)) {
                        return;
                    }
                    int i = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only if it still points at the service's current
                    // item. Otherwise the item is searched by indexOf, then by URL. For example,
                    // the current item at index 3 in the old list and index 5 in the new one makes
                    // 5 current.
                    if (-1 == i || !AudioItem.areSame(servicePlaylist.getItem(i), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (null != serviceItem) {
                            i = list.indexOf(serviceItem);
                            if (-1 == i) {
                                i = list.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    if (list.isValidIndex(i)) {
                        list.setCurrentIndex(i);
                    }
                }
                // The new list inherits the player's state before it is handed to the service.
                list.playerState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives results from Audio621929_PlaylistManager. LOADED and EXPANDED both adopt the
     * manager's current playlist; NOT_LOADED asks for an expand; an ERROR_EXPANDING status stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.Audio621929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced below, so it compares the service
                // against the old list: true when the service has no playlist or holds the same
                // one.
                boolean playing = null != audioService
                        && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from preferences before the swap, so the user's shuffle and
                // repeat choices override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio621929_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the LOADED path saves the adopted list back to the playlist file.
                    savePlaylistFile();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (null != audioService && isServicePlaylistCurrent()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable on disk, so the list is rebuilt from the resource arrays.
                requestExpandPlaylist();
            } else if ("com.mivorio.dev731714.app805204.Audio621929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = null != audioService
                        && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio621929_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev731714.app805204.Audio621929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev731714.app805204.Audio621929.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (null != status) {
                    // valueOf throws if the status string is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Order matters: views and the list are set up first, then instance state is restored, then
     * the playlist is built or requested, and only then are the service connections created;
     * binding happens later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local copy that also becomes true when a track-info fetch was pending, so a screen
        // recreated mid-fetch asks for the playlist with a max age of 0 instead of 86400000.
        boolean showingTrackInfo = false;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio621929_activity_title);
        // Inflates the player controls into the stub; if inflation gives no view the stub is
        // hidden.
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != playerStub) {
            playerStub.setLayoutResource(R.layout.music_controls);
            playerStub.setInflatedId(View.NO_ID);
            View playerView = playerStub.inflate();
            if (null == playerView) {
                playerStub.setVisibility(View.GONE);
            }
        }
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes never resize the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingContextItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (null != pendingContextItem) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean startedFromNotification = false;
        if (null != intent) {
            // The autoplay extra is read only on a fresh start, so rotation does not replay the
            // launch track.
            if (null == savedInstanceState) {
                autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
            }
            startedFromNotification = intent.getBooleanExtra(START_FROM_NOTIFICATION_EXTRA, false);
        }
        // Autoplay from track 0 applies only to a fresh launch that did not come from the
        // notification.
        autoPlayOnStart = null == savedInstanceState && !startedFromNotification;
        // If the manager is not busy, an expandable playlist is requested from it with a max age
        // of 86400000 ms (24 hours); a non-expandable one is built here from the resource arrays.
        // If the manager is busy, its broadcast will deliver the list.
        if (!Audio621929_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio621929_track_types,
                    R.array.Audio621929_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestLoadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio621929/playlist_50";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio621929_track_files,
                        R.array.Audio621929_track_titles,
                        R.array.Audio621929_track_descriptions,
                        R.array.Audio621929_track_types
                );
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio621929_track_types,
                        R.array.Audio621929_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio621929_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // On connect: adopt the service's copy when it holds this same playlist, or hand it ours
        // when it has none or an empty one, then decide whether to autoplay. The service object
        // comes from the ServiceBinder's serviceRef.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                refreshPlayerUi();
                if (null != audioService && isServicePlaylistCurrent()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                if (null != playlist && null != audioService) {
                    Playlist newList = audioService.getPlaylist();
                    if (null != newList && newList.size() != 0) {
                        if (playlist.isSamePlaylist(newList)) {
                            playlist = newList;
                            audioService.startIndex = 0;
                            // Autoplay inside the service is turned off here; playback starts only
                            // through playTrack below.
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.setPlaylist(newList);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    boolean appPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Autoplay only when the player is stopped, or paused on another playlist; a
                    // pause on this playlist is kept, so returning to the screen does not restart
                    // it.
                    boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !appPlaylist);
                    // A launch track index wins over the start-from-first rule, and both flags are
                    // consumed either way.
                    if (autoPlayTrack >= 0) {
                        if (mayAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayOnStart = false;
                    } else if (autoPlayOnStart) {
                        if (mayAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayOnStart = false;
                    }
                }
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                serviceBound = false;
            }
        };

        // On connect the cache service switches to the shared cache file and merges this screen's
        // own file into it; the sync task is started only after both calls.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeFile("Audio621929_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio621929.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                cacheBound = false;
                cacheBinding = null;
            }
        };

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyTint take its colors from the toolbar theme until a palette swatch
        // arrives.
        applyTint(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track-info fetch and drops the pending item and service reference before
     * the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (null != metadataTask) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingContextItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is started once until onStop clears the flags; the PLAYER_TYPE extra is always 0
        // here.
        if (!serviceBound && !serviceBinding){
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // them and resets the fields, so onStart and onStop must stay paired.
        if (null == audioServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (null == audioCacheServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }
        if (null == ringtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (null == playlistManagerReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev731714.app805204.Audio621929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621929.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only expandable playlists are saved to the file, and not while the manager is already
        // saving.
        if (playlistExpandable && !Audio621929_PlaylistManager.isSaving(this)) {
            // Queue playlist save if not already in process
            savePlaylistFile();
        }
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is reset together with serviceBound, so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != audioCacheServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        stopBlink();
        // Cached views are dropped so later code looks them up again.
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share action is pinned to the toolbar with its icon; otherwise it
        // is removed from the inflated menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner asked for before this
        // point is started now that the item is known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the radio item that matches the stored modes each time the menu opens; any shuffle
     * mode other than SEQUENTIAL checks shuffle_mode_on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleMenuItem) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (null != shuffleMenu) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeMenuItem = shuffleMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (null != modeMenuItem) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatMenuItem) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (null != repeatMenu) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                }
                MenuItem modeMenuItem = repeatMenu.findItem(id);
                if (null != modeMenuItem) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A color of -1 leaves the player background as it is; the text color is always passed on, and
     * applyTint treats -1 as use-the-theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != layout) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyTint(textColor);
    }

    /**
     * Sets baseColor from the swatch text color, or from the toolbar theme's primary color when
     * given -1; with -1 and no toolbar theme baseColor keeps its old value. tintColor is the
     * theme's secondary color derived from baseColor, or baseColor itself.
     */
    private void applyTint(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                baseColor = textColor;
            }
        } else {
            baseColor = textColor;
        }
        tintColor = baseColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), baseColor);
        }
        // Player
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (null != playView) {
            playView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (null != pauseView) {
            pauseView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (null != titleView) {
            titleView.setTextColor(baseColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (null != currentTimeView) {
            currentTimeView.setTextColor(baseColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (null != prevView) {
            prevView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (null != nextView) {
            nextView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with the idle tint; updateShuffleIndicator and
        // updateRepeatIndicator switch an active one to baseColor.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffleView) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatView) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (null != totalTimeView) {
            totalTimeView.setTextColor(baseColor);
        }
    }

    /**
     * Looks the view up lazily and caches it; a missing view makes the call a no-op.
     */
    private void setCurrentTime(String timeText) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Returns "audio_event"; callers discard the value.
     */
    static private String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A named preferences file for the modes, separate from getPreferences, which holds the list
     * scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            // Defaults to SEQUENTIAL when nothing is stored; valueOf throws if a stored name is no
            // longer a constant.
            String storedMode = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            String storedMode = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(storedMode);
        }
        return mode;
    }

    /**
     * getSavedShuffleMode returns null only when no preferences object is available; only then are
     * the playlist, the service and finally SEQUENTIAL tried.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != audioService) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * As with shuffle, the fallbacks apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (null == mode) {
            if (null != playlist) {
                mode = playlist.repeatMode;
            } else if (null != audioService) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The manager reads the list from its static current-playlist slot, so that slot is set before
     * the service is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621929.PlaylistManager.action.SAVE",
                null,
                this,
                Audio621929_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
                "Audio621929_playlist.json");
        Audio621929_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge goes to the manager as a millisecond limit; onCreate and onRestart pass 86400000 and
     * a recreation during a track-info fetch passes 0.
     */
    private void requestLoadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621929.PlaylistManager.action.LOAD",
                null,
                this,
                Audio621929_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
                "Audio621929_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Puts an empty named playlist in the manager's slot and passes the resource array ids so the
     * manager fills it, saves it to the playlist file and broadcasts PLAYLIST_EXPANDED. The
     * spinner runs until that broadcast or an expand error.
     */
    private void requestExpandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621929.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio621929_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio621929/playlist_50";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio621929_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio621929_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio621929_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio621929_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio621929_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
                "Audio621929_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter once, with this activity as its item and context-menu listener, and
     * later only swaps its playlist. Restores the scroll position, reruns the cache sync when the
     * cache service is bound, and consumes pending autoplay if the audio service is already
     * connected.
     */
    private void refreshPlaylistAdapter() {
        if (null == recyclerView) {
            return;
        }
        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio621929
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // A playlist that arrives after the cache service connected is synced here.
        if (audioCacheService != null) {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio621929.this;
            cacheSyncTask.execute();
        }
        // Without a bound service, autoplay is left for onServiceConnected to consume.
        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                boolean appPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !appPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean appPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !appPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    @Override
    public void onClick(View view) {
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                if (null != audioService) {
                    // Play always hands this playlist to the service first, taking over playback
                    // from any other playlist, and starts at the playlist's current index.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra(TRACK_INDEX_EXTRA,
                            (null != playlist ? playlist.getCurrentIndex() : 0));
                    intent.putExtra(PLAYER_TYPE_EXTRA,
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Skipping goes to the service only while it plays this playlist; otherwise only
                // the local cursor moves and the list is redrawn, without starting playback.
                if (isServicePlaylistCurrent()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter){
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter){
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two states; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
                // back to OFF, each with a confirming toast.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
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
            }
        }
    }

    /**
     * Reuses one Toast, so rapid toggles replace its text instead of queuing several toasts.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == defaultToast) {
                defaultToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != defaultToast) {
                defaultToast.setText(message);
                defaultToast.show();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text survives until the view
     * exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (null == titleView) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(text);
        }
    }
    
    /**
     * Re-finds the seek bar on each call. With this playlist in the service, the bar is enabled
     * and filled from duration and position, polling starts if playing, and user drags seek;
     * otherwise everything resets to no_track and 0:00.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null != audioService && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Takes the service's text only when no title is shown yet or it reads
                    // no_track, so a status message set earlier is kept.
                    if (null == titleView
                            || null == statusText
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (-1 != position) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 in the total time.
                    setTotalTime((-1 != duration) ? TimeFormatter.format(duration) : "0:00");
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        // progressUpdater reposts itself every 1000 ms while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time label follows either way.
                        if (fromUser && null != audioService) {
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
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other type.
     */
    private String getSoundName(int type) {
        String soundName = "";
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return soundName;
    }

    /**
     * Builds the share text: title, then album, artist and year in parentheses, then the URL. For
     * example title Song, no album, artist Band, year 1999 and URL u give "Song (Band, 1999) u".
     * Without a title the URL alone is used; the result always goes through the listening_to
     * format.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (null != item) {
            String trackInfo = item.title;
            if (null != trackInfo && trackInfo.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbumOrArtistOrYear = false;
                boolean hasAlbum = (null != album && album.length() > 0);
                boolean hasArtist = (null != artist && artist.length() > 0);
                boolean hasYear = (null != year && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    hasAlbumOrArtistOrYear = true;
                }
                if (hasAlbumOrArtistOrYear) {
                    trackInfo += " (";
                    // Show in order album, then artist, then year
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackInfo += artist;
                            if (hasYear) {
                                trackInfo += ", " + year;
                            }
                        } else if (hasYear) {
                            trackInfo += year;
                        }
                    }
                    trackInfo += ")";
                }
                String trackType = "";
                if (item.hasUrl()){
                    if (trackInfo.length() > 0){
                        trackType += " ";
                    }
                    trackType += item.url;
                }
                text = trackInfo + trackType;
            } else if (null != item.url && item.url.length() > 0) {
                text = item.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 when none is stored.
     */
    private void restoreListPosition() {
        // Restore playlist position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int index = prefs.getInt("listIndex", 0);
            if (null != mLayoutManager) {
                mLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, together with the
     * playlist's player state name and current index.
     */
    private void saveListPosition() {
        // Save playlist position
        if (null != mLayoutManager) {
            int index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == index) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", index);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Expandable playlists only: if the manager last expanded, expand again; if it last saved,
     * reload with a 24-hour max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio621929_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestExpandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestLoadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (null != pendingContextItem) {
            state.putParcelable(GETTING_TRACK_INFO_KEY, pendingContextItem);
        }
        state.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        state.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read live from the open dialog, so rotation reopens it at the same
        // place.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Polls the service once a second for the position; it stops reposting itself when the player
     * is no longer playing. A position of -1 is passed to setProgress, which clamps it to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();
                    if (-1 != position) {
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
     * Shows the spinner by expanding the refresh item's action view; before the menu exists
     * refreshSpinning is set instead and onCreateOptionsMenu starts it.
     */
    private void startRefreshSpinner() {
        // "Activate" progress indicator in refresh menu item
        boolean showIndicator = false;
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showIndicator = false;
        } else {
            // May not be created yet; so start later
            showIndicator = true;
        }
        refreshSpinning = showIndicator;
    }

    private void stopRefreshSpinner() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current, then starts it through the service only if the adapter has an item
     * there and a service object exists. Clearing titleView forces a fresh lookup; if the
     * connection dropped, binding again with the play intent restores it.
     */
    private void playTrack(int position) {
        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }
        AudioItem trackItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            trackItem = (AudioItem) adapter.getItem(position);
        }
        if (null != trackItem) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra(TRACK_INDEX_EXTRA,
                        position);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Each entry's item id is the playlist position, so onContextItemSelected can find the track
     * again. The ringtone entry needs both the switch and telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemPosition) {
        if (null != playlist && playlist.isValidIndex(itemPosition)) {
            AudioItem item = playlist.getItem(itemPosition);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP, itemPosition, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                // Only offer ringtones on devices with telephony
                menu.add(RINGTONE_MENU_GROUP, itemPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_MENU_GROUP, itemPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_MENU_GROUP, itemPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_MENU_GROUP, itemPosition, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 carries no position and goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                // Only stores the item and shows the progress dialog; onPrepareDialog starts the
                // fetch.
                case TRACK_INFO_MENU_GROUP:
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (null != audioItem) {
                            pendingContextItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Sound entries first need the write-settings grant, then storage permission; each
                // step keeps the position in the pending fields.
                case RINGTONE_MENU_GROUP:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(RINGTONE_PERMISSION_REQUEST, id);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, id);
                        }
                    }
                    break;
                case NOTIFICATION_MENU_GROUP:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(NOTIFICATION_PERMISSION_REQUEST, id);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, id);
                        }
                    }
                    break;
                case ALARM_MENU_GROUP:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundAfterPermission(ALARM_PERMISSION_REQUEST, id);
                        } else {
                            requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, id);
                        }
                    }
                    break;
                case SHARE_MENU_GROUP:
                    if (shareEnabled) {
                        int errorStringResourceId = -1;
                        Intent shareIntent = null;
                        if (null != playlist) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (null != audioItem) {
                                String text = getNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            ActivityIndex.getTitle(this, listeningToFallbackResId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                errorStringResourceId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorStringResourceId = R.string.error_no_playlist;
                        }
                        if (null != shareIntent) {
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, errorStringResourceId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Builds a PendingIntent that will play the track through AudioService and carries
                // a second PendingIntent to reload the playlist file, then asks the cache to
                // download and fire it. Each PendingIntent gets a fresh IdGenerator code so they
                // do not match earlier ones.
                case PLAY_DOWNLOAD_MENU_GROUP:
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (null != audioItem
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream())
                        {
                            int requestCode = IdGenerator.next();
                            Playlist aPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent(
                                    "com.mivorio.dev731714.app805204.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            intent.putExtra(TRACK_INDEX_EXTRA, id);
                            intent.putExtra(PLAYER_TYPE_EXTRA, 0);
                            if (null != aPlaylist) {
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", aPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio621929_PlaylistManager.getActionPrefix());
                            if (null != title && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                            }
                            Intent loadPlaylistIntent = Audio621929_PlaylistManager.createLoadIntent(
                                    this,
                                    "Audio621929_playlist.json");
                            intent.putExtra(
                                    "com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0)
                            );
                            PendingIntent playIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    intent,
                                    0
                            );
                            if (null != playIntent) {
                                // A bound cache service is called directly; otherwise the download
                                // is requested through a DOWNLOAD intent that carries the play
                                // PendingIntent.
                                if (null != audioCacheService) {
                                    audioCacheService.downloadAudio(audioItem.url, false, true, playIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI",
                                            audioItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                case DOWNLOAD_MENU_GROUP:
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (null != audioItem
                            && audioItem.isDownloadable()
                            && !audioItem.type.isLiveStream())
                        {
                            // Same split as above: an intent when the cache service is not bound,
                            // a direct call when it is.
                            if (null == audioCacheService) {
                                Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.download(audioItem.url);
                            }
                        }
                    }
                    break;
                case REMOVE_DOWNLOAD_MENU_GROUP:
                    // Cancelling needs the bound cache service; otherwise the selection does
                    // nothing.
                    if (null != playlist && null != audioCacheService) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (null != audioItem) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case REPLAY_MENU_GROUP:
                case PLAY_MENU_GROUP:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_MENU_GROUP:
                    if (null != audioService && null != playlist) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing.
                        boolean currentAudio = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        if (currentAudio) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_MENU_GROUP:
                    if (null != audioService && null != playlist) {
                        boolean currentAudio = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        if (currentAudio) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case REWIND_MENU_GROUP:
                    if (null != audioService && null != playlist) {
                        boolean currentAudio = playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(id);
                        // The current track is sought to 0 in the player; in both branches the
                        // stored progress for its URL, when the cache service is bound, is reset
                        // to 0 and the list is redrawn.
                        if (currentAudio) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (null != audioCacheService) {
                                audioCacheService.setProgress2(playlist.getUrl(id), 0);
                            }
                            currentAudio = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.setProgress2(playlist.getUrl(id), 0);
                            currentAudio = true;
                        }
                        if (currentAudio) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DELETE_CACHED_MENU_GROUP:
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (null != audioItem) {
                            if (null == audioCacheService) {
                                Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCached(audioItem.url);
                            }
                        }
                    }
                    break;
                // Groups this switch does not know go to super.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.repeat_mode_off) {
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (null != playlist) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.refresh) {
            saveListPosition();
            requestExpandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.share) {
            String allText = "";
            if (null != audioService && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (null != title && title.length() > 0) {
                    boolean blank = title.equals(getString(R.string.no_track));
                    if (!blank) {
                        allText = getString(R.string.listening_to, title);
                    }
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (null != currentItem && currentItem.hasUrl()) {
                    if (allText.length() > 0) {
                        allText += " ";
                    }
                    allText += currentItem.url;
                }
            } else {
                if (null != playlist && playlist.getCurrentIndex() != -1) {
                    allText = getNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (allText.length() == 0) {
                allText = getString(R.string.listening_to,
                        ActivityIndex.getTitle(this, listeningToFallbackResId));
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, allText);
            handled = true;
            startActivity(shareIntent);
        } else if (id == R.id.stop) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog fills
     * them each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            }
            case GETTING_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch and removes the dialog so the next showDialog
                        // builds a fresh one.
                        if (null != metadataTask) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingContextItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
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

    /**
     * For TRACK_INFO, fills each section from the track-info fields and hides the heading, divider
     * and text of any empty one. For GETTING_TRACK_INFO, starts the metadata fetch for the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (!showingTrackInfo || null == trackInfoView) {
                    break;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != textView) {
                    String text = null != trackInfoTitle && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The same three-view pattern repeats for album, year, the Shoutcast field and
                // description; the artistText variable is reused for those sections.
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText){
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != artistText){
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText){
                        artistText.setText(trackInfoAlbum);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != artistText){
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText){
                        artistText.setText(trackInfoYear);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != artistText){
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText){
                        artistText.setText(trackInfoShoutcast);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != artistText){
                        artistText.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != heading) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (null != line) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (null != textView) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (null != scrollView) {
                            // Posted so the scroll applies after the dialog has laid out its text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != heading) {
                        heading.setVisibility(View.GONE);
                    }
                    if (null != line) {
                        line.setVisibility(View.GONE);
                    }
                    if (null != textView) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG: {
                final AudioItem pendingItem = pendingContextItem;
                // With no pending item, no fetch starts; an Audio621929Closure19 is posted
                // instead.
                if (null == pendingItem) {
                    if (null != handler) {
                        handler.post(new Audio621929Closure19(this));
                    }
                    break;
                }
                // A live stream's metadata is fetched only when its URL differs from lastBadHtml;
                // otherwise the dialog opens with empty metadata.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewBadHtml(pendingItem.url)) {
                        pendingContextItem = pendingItem;
                        Audio621929Closure16 liveCallback = new Audio621929Closure16(this, pendingItem);
                        MetadataFetchTask remoteTask = new MetadataFetchTask(liveCallback);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[]{pendingItem.url});
                    } else {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                    break;
                }
                pendingContextItem = pendingItem;
                Audio621929Closure17 callback = new Audio621929Closure17(this, pendingItem);
                if (pendingItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    metadataTask = assetTask;
                    try {
                        String filename = pendingItem.url;
                        String folder = null != playlist ? playlist.folder : null;
                        // Joins the playlist folder and file name; a null or empty folder leaves
                        // the name alone, so folder "audio" and "a.mp3" give "audio/a.mp3".
                        String path = null != folder && !"".equals(folder) ? folder + "/" + filename : filename;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingContextItem = null;
                        if (null != handler) {
                            handler.post(new Audio621929Closure18(this, pendingItem));
                        }
                    }
                } else {
                    StreamInfoTask uriTask = new StreamInfoTask(callback);
                    metadataTask = uriTask;
                    uriTask.execute(new String[]{pendingItem.url});
                }
                break;
            }
        }
    }

    /**
     * Clears the pending fetch at once, then posts the UI work so callers on any thread can call
     * it. Removing the progress dialog comes before showing the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingContextItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // Only real metadata builds the stream status block; TrackMetadata.empty() is
                    // compared by reference.
                    if (null != metadata && metadata != TrackMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                                : item.title;
                        String metaData = getString(
                                metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline
                        );
                        metaData += lineSeparator + getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners
                                )
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        trackInfoShoutcast = metaData;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the scroll offset restarts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.url);
                }
            });
        }
    }
}
