/*
 * Runs one audio playlist screen. It builds or loads the playlist, shows it in a RecyclerView, and
 * sends play, pause, seek, skip, shuffle and repeat requests to a bound AudioService, then mirrors
 * that service's state back into the seek bar, time labels, title and buttons. Playlist data comes
 * either straight from resource arrays or later from Audio621910_PlaylistManager through local
 * broadcasts; each new playlist replaces the playlist field, is handed to the service and triggers
 * a cache sync. onStart binds two services and registers four local receivers, and onStop releases
 * them, so code that reads audioService or cacheService checks for null first. Shuffle and repeat
 * modes persist in a private SharedPreferences file and take precedence over the playlist's own
 * values. Track info is gathered by background tasks that end in showTrackInfo, which fills the
 * fields that onPrepareDialog displays and onSaveInstanceState preserves.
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
 * One instance serves as the click listener for the transport and mode buttons and as the
 * adapter's item-click and context-menu listener; refreshPlaylistView passes this same object for
 * all three roles when it creates the PlaylistAdapter.
 */
public class Audio621910 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 in this class; it is read only when share text would otherwise be empty, as the
     * argument to ActivityIndex.getTitle for the fallback message.
     */
    int stationId = -1;
    /**
     * Registered in onStart and unregistered in onStop; it is null between those calls, and
     * onStart uses that null check to avoid registering twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart runs, so every register and unregister call below can
     * use it without a null check.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The playlist this screen shows. It can be a different object from
     * audioService.getPlaylist(); isServicePlaylistCurrent decides whether the two describe the
     * same list, and most UI updates depend on that answer. It is replaced wholesale by onCreate
     * and PlaylistManagerReceiver, and swapped for the service's own instance in
     * onServiceConnected when they match.
     */
    private Playlist playlist;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. True for
     * expandable playlists, and carried across recreation through the saved instance state.
     */
    private boolean needRefreshAction;
    /**
     * Set only on a fresh launch that did not come from a notification. It is consumed once, in
     * onServiceConnected or in refreshPlaylistView, whichever first sees both a playlist and a
     * bound service, and it starts track 0 if the service is idle.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when absent. When set it wins
     * over autoPlayPending, and both are cleared together after one attempt.
     */
    private int autoPlayTrack = -1;
    private PlaylistLoader pendingCacheTask;

    /**
     * Assigned in onCreate without a null check; several methods call recyclerView.getAdapter()
     * directly, so they rely on onCreate having run and the layout containing R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat choices. The list
     * scroll position lives elsewhere, in the activity's default preferences returned by
     * getPreferences.
     */
    private static final String PREFS = "com.mivorio.dev731714.app805204.AudioActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Holds the Playlist.ShuffleMode constant name, written by setShuffleMode and read by
     * loadShuffleMode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Values 1 to 3 play three roles: the sound type passed to setAsSound, the permission request
     * code sent to ActivityCompat.requestPermissions, and the case labels that
     * onRequestPermissionsResult maps back to RingtoneManager types.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen launched by
     * requestWriteSettingsPermission; onActivityResult matches it to resume the parked sound
     * request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Resolution order: the value saved in PREFS, then the local playlist's mode, then the
     * service's mode, then OFF. loadRepeatMode already turns a missing key into OFF, so the later
     * fallbacks are reached only when getPrefs returns null; on a first run with nothing saved the
     * result is OFF, not the playlist's mode.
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
     * Pushes the mode to the service and to the local playlist, repaints the repeat button, then
     * persists the constant name with commit, which writes synchronously. A null or empty message
     * skips the toast, which is how the options-menu paths stay silent while the repeat button
     * announces each change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Save mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same resolution order as getRepeatMode, with SEQUENTIAL as the last default. Because
     * loadShuffleMode substitutes SEQUENTIAL for a missing key, a first run reports SEQUENTIAL
     * even if the playlist or service holds SHUFFLE.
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

    /**
     * Every call opens the same private file named by PREFS, so the shuffle and repeat getters and
     * setters all read and write one store.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Reads listIndex from the activity-scoped preferences, defaulting to 0, and scrolls there.
     * refreshPlaylistView calls it right after the adapter is set or updated, so the rows exist to
     * scroll to.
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
     * Stores the first fully visible row so restoreListPosition can return to it.
     * findFirstCompletelyVisibleItemPosition yields NO_POSITION when no row is wholly on screen,
     * for instance with an empty list, and that is saved as 0. Player state and current index are
     * stored beside it only when a playlist exists, and nothing is written if the layout manager
     * is missing.
     */
    private void saveListPosition() {
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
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
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a local playlist exists, and isSamePlaylist says they
     * are the same list. The receivers, the seek bar and the play/pause buttons all use it to
     * ignore service activity that belongs to another playlist.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Remembers the sound type and track before asking, because the user leaves for the system
     * settings screen and the answer comes back later through onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS. Any outcome other than OK, a dismissal included, resets both
     * pending values to -1 so a later result cannot act on a stale choice.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingType = type;
        pendingTrackIndex = index;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package: URI tells the write-settings screen which app the user
                            // is granting access to.
                            intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        default:
                            pendingType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Settings.System.canWrite exists from API 23; below that there is no runtime check, so the
     * method reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Reports false only when the telephony manager exists and says PHONE_TYPE_NONE, as on a
     * device with no cellular radio; a missing manager counts as having a phone. The result hides
     * the ringtone context item and blocks setting a ringtone in setAsRingtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares against MEDIA_MOUNTED, so a read-only, shared or removed card all count as not
     * mounted, and setAsRingtone stops with a toast.
     */
    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * One Toast is created lazily and reused, so quickly toggling shuffle or repeat replaces the
     * visible text instead of queuing several toasts. Null or empty messages are ignored.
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
     * Created on first use by showToast and kept for the life of the activity.
     */
    private Toast toast = null;

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other value
     * reset the shuffle drawable and tint it secondaryColor, so the active state stands out
     * against the colors chosen in applyThemeColors.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both start at the same literal so the indicators have a tint before applyThemeColors runs in
     * onCreate; onToolbarSwatchReady replaces them later.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last swatch base color applied to the music controls background; set only when
     * onToolbarSwatchReady receives a value other than -1.
     */
    private int toolbarColor;

    /**
     * A swatchColor of -1 means no swatch: the primary color is then read from the toolbar theme
     * attribute, and if that attribute does not resolve, primaryColor keeps its previous value.
     * secondaryColor starts equal to primaryColor and is derived from it through the theme when
     * possible. Transport buttons, title and both time labels take primaryColor; the shuffle and
     * repeat buttons take secondaryColor until their update methods tint an active mode with
     * primaryColor.
     */
    private void applyThemeColors(int swatchColor) {
        int defaultColorId;

        if (swatchColor == -1) {
            defaultColorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (defaultColorId != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, defaultColorId));
                primaryColor = swatchColor;
            }
        } else {
            primaryColor = swatchColor;
        }
        // Gives secondaryColor a value even when the theme lookup below returns 0.
        secondaryColor = primaryColor;
        defaultColorId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (defaultColorId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, defaultColorId), primaryColor);
        }

        ImageView btn = (ImageView)this.findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)this.findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView)this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        btn = (ImageView)this.findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)this.findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timeText = (TextView)this.findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop clears the cached reference.
     * When the service is unbound or playing another playlist, the controls go to a disabled,
     * zeroed state with the no-track title. Otherwise the bar's maximum is the duration, a
     * position or duration of -1 shows 0:00, and a playing service starts the one-second
     * progressUpdater loop.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlaylistCurrent()) {
                // Manual track, or service not bound yet
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            int seekPos;
            int seekMax;
            int totalSecs;
            if (audioService.hasTrack()) {
                seekMax = audioService.getDuration();
                seekBar.setMax(seekMax);
                // The title is replaced only when it looks unset: the cached view was cleared, as
                // playTrack and onStop do, or no text was ever set, or it still shows the no-track
                // string. A title set by a broadcast, such as an error message, otherwise stays.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                totalSecs = audioService.getDuration();
                if (totalSecs != -1) {
                    setTotalTimeText(TimeFormatter.format(totalSecs));
                } else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only user drags act: the service seeks only when it holds this playlist, while the
            // current-time label follows the thumb either way. Programmatic setProgress calls from
            // the updater arrive with fromUser false and are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServicePlaylistCurrent()) {
                            audioService.seekTo(progress);
                        }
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
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Runs each time the playback service binds. It refreshes the controls, starts the pause blink
     * if needed, reconciles the local playlist with the service's, then consumes any pending
     * auto-play and repaints the mode indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is reached through the binder's serviceRef; the cast assumes
            // AudioService hands back a ServiceBinder.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService != null && isServicePlaylistCurrent()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Auto-play only when the service is idle, or paused on a different playlist;
                // computed before the service playlist may be replaced below.
                boolean playingCurrent = playlist.isSamePlaylist(servicePlaylist);
                // For example, a service paused on another playlist gives true and playback
                // switches here; paused on this same playlist gives false, so reopening the screen
                // does not restart a paused session.
                boolean play = audioService.isStopped() || (audioService.isPaused() && !playingCurrent);
                // A non-empty service playlist that matches ours is adopted as the local instance,
                // so the list shows the service's current index and state. An empty or missing
                // service playlist receives ours instead. A non-empty service playlist for some
                // other list is left untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Compare to current playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Both auto-play flags are cleared even when play is false, so a launch request is
                // tried once and never replayed by a later connection.
                if (autoPlayTrack >= 0) {
                    if (play) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (play) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Indicators are refreshed last so they show the modes now set on the playlist and
            // service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; the audioService reference stays in place until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The requested state is honored only for this screen's playlist, so another playlist playing
     * in the service still shows the play button. When both buttons exist exactly one is visible;
     * each is looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isServicePlaylistCurrent();
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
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
     * Caches the label on first use; onStop does not clear it, unlike titleView and seekBar.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup and caching as setCurrentTimeText, for the total-duration label.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Assigned in onServiceConnected and set to null in onDestroy; every use checks it first.
     */
    private AudioService audioService;

    /**
     * When the cache service binds, its file is switched and the legacy file merged, in that
     * order, and only then is a CacheSyncTask started on a background thread to reconcile cache
     * states with the current playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            // cacheService is dereferenced without a null check, so this path assumes the binder's
            // reference is still set.
            cacheService.switchFile(IMAGE_CACHE_FILENAME);
            cacheService.mergeFile(LEGACY_CACHE_FILENAME);
            metadataLoadTask = new CacheSyncTask();
            metadataLoadTask.activity = Audio621910.this;
            metadataLoadTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the flag lets the next onStart bind again; cacheService keeps its
            // reference.
            cacheServiceBound = false;
            pendingCacheTask = null;
        }
    };

    private boolean cacheServiceBound;

    /**
     * Each tick applies the current blinkVisible and then flips it, so from the initial false the
     * first tick hides the time label and the next shows it. The paused state starts it and
     * stopTimeBlink ends it.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blinker only when the label exists, then forces the label visible so a stop during
     * a hidden phase does not leave the time blank.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null) {
            if (currentTimeView != null) {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean blinkVisible = false;

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * runnables posted to it run on the UI thread; showTrackInfo and the track-info error paths
     * use it to leave background callbacks.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded once in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Text last passed to setTrackTitle, kept even when the view is missing. It is saved across
     * recreation and compared against the no-track string to decide whether titles may be replaced
     * or blanked.
     */
    private String statusText;

    /**
     * Polls the service position once a second while playing. Each run reschedules itself on the
     * seek bar only if the service still plays, so the loop ends after a pause or stop. A position
     * of -1 shows 0:00, and SeekBar clamps the negative progress to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row starts
     * playback through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);

        // Analytics
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Receives the result of a background info task. The pending task and item are cleared at
     * once, and all UI work is posted to mainHandler. The progress dialog is removed rather than
     * dismissed, so the next request builds a fresh one. With metadata, the title gains two line
     * separators and the song title, and the stream-status text gets five lines; without it only
     * the item's title and description are kept. showingTrackInfo is set before showDialog because
     * onPrepareDialog fills nothing while it is false.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        infoTask = null;
        pendingTrackItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Metadata counts only when it is non-null and not the very instance returned
                    // by TrackMetadata.empty(), since the comparison is by reference.
                    if (info != null && info != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine + info.getSongTitle();
                        }
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // their rows for every track shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown dialog starts scrolled to the top; only a recreated one
                    // restores a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * Static entry point that forwards to the private showTrackInfo of the given activity, for
     * callers that hold the activity as a reference.
     */
    static void showStreamMetadata(Audio621910 audio, AudioItem item, TrackMetadata info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * The info task now running; it is cancelled from the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Saved and restored under the LastBad7Html key. volatile makes a write from any thread
     * visible to the UI thread when isDifferentFromLastHtml compares it.
     */
    volatile String lastHtml;

    /**
     * False for a null argument; true for any non-null value while lastHtml is null. For example,
     * when lastHtml equals a live stream's URL, onPrepareDialog skips the fetch and shows the
     * dialog with empty metadata.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * These six strings are the track-info dialog's content: showTrackInfo fills them,
     * onPrepareDialog shows the non-empty ones, and onSaveInstanceState stores them so a recreated
     * dialog can be refilled.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;

    /**
     * True while the track-info dialog should be shown; OK and cancel in onCreateDialog clear it,
     * and onPrepareDialog fills nothing when it is false.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the description, captured in onSaveInstanceState and restored with
     * a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState; null
     * until the dialog is first created.
     */
    private View trackInfoView;

    /**
     * Each menu item stores the row position as its item id and the action as its group id, which
     * is how onContextItemSelected recovers both. Nothing is added for an invalid index. The info
     * item needs a non-null track, and the ringtone item also needs phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CM_TRACK_INFO_GROUP, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(CM_RINGTONE_GROUP, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(CM_NOTIFICATION_SOUND_GROUP, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(CM_ALARM_SOUND_GROUP, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(CM_SHARE_GROUP, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 cannot be a row position and goes to the superclass. Otherwise the group id
     * picks the action, and handled groups return true even when a missing playlist or service
     * meant the action did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int actionGroup = item.getGroupId();
        switch (actionGroup) {
            // Only records the item and shows the progress dialog; onPrepareDialog for
            // DIALOG_GET_TRACK_INFO then starts the matching background fetch.
            case CM_TRACK_INFO_GROUP:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // The three sound actions share one flow: write-settings access is checked first, then
            // setAsSound checks the storage permission before setAsRingtone runs. Without write
            // access the choice is parked in pendingType and pendingTrackIndex.
            case CM_RINGTONE_GROUP:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_CODE_SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                    }
                }
                break;
            case CM_NOTIFICATION_SOUND_GROUP:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_CODE_SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, position);
                    }
                }
                break;
            case CM_ALARM_SOUND_GROUP:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setAsSound(REQUEST_CODE_SET_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, position);
                    }
                }
                break;
            // The share chooser is started only when an item was found; otherwise an error toast
            // is shown and nothing is sent.
            case CM_SHARE_GROUP:
                if (showShareMenu) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem(position);
                        if (menuItem != null) {
                            String message = buildNowPlayingText(menuItem);
                            if (message.length() == 0) {
                                // A safety net just in case a track item has blank title and description
                                message = getString(R.string.listening_to, ActivityIndex.getTitle(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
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
            // Only downloadable, non-live items qualify. A PLAY intent for AudioService is wrapped
            // in a PendingIntent and handed to the cache service, so playback can start once the
            // download finishes. Its extras carry the track index, player type 0, the playlist id
            // and manager prefix, the title when non-empty, and a second PendingIntent that
            // reloads the playlist from LEGACY_PLAYLIST_FILENAME.
            case CM_CACHE_DOWNLOAD_AND_PLAY_GROUP:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new IdGenerator request code. With flags 0,
                        // the system would otherwise return an existing PendingIntent for an equal
                        // intent and request code, keeping its old extras.
                        int requestCode = IdGenerator.next();
                        String title = cacheItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio621910_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio621910_PlaylistManager.createLoadIntent(this, LEGACY_PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent with AUTOPLAY true and the PendingIntent
                        // as an extra.
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(cacheItem.url, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", cacheItem.url);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }

                            // Analytics
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same eligibility rule as download-and-play but without a PendingIntent: the direct
            // call when bound, or a DOWNLOAD intent with AUTOPLAY false when not.
            case CM_CACHE_DOWNLOAD_GROUP:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", cacheItem.url);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(cacheItem.url);
                        }
                    }
                }
                break;
            case CM_CACHE_STOP_DOWNLOAD_GROUP:
                // Stopping a download needs a bound cache service; unlike download and delete,
                // there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.url);
                    }
                }
                break;
            case CM_PLAY_GROUP:
            // Both play groups take the same path through playTrack with the row position.
            case CM_PLAY_FROM_CURRENT_POS_GROUP:
                playTrack(position);

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case CM_PAUSE_GROUP:
                // Pause and stop act only when the service holds this playlist and the row is the
                // local playlist's current index; the request reaches the service through
                // startService with the service's own action string.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CM_STOP_GROUP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // For the service's current track, the service seeks to 0 and the cached progress is
            // reset. For any other row only the cached progress is reset, which needs a bound
            // cache service. The adapter is refreshed only if something was rewound.
            case CM_REWIND_GROUP:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(position), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUrl(position), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete uses the bound service when present, else a DELETE intent carrying the item
            // URL.
            case CM_CACHE_DELETE_GROUP:
                if (playlist != null) {
                    AudioItem cacheItem = playlist.getItem(position);
                    if (cacheItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", cacheItem.url);
                            startService(intent);
                        } else {
                            cacheService.deleteCached(cacheItem.url);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Play hands the local playlist to the service and starts it at the playlist's current index,
     * or 0 without a playlist. Previous and next go to the service only when it holds this
     * playlist; otherwise they just move the local selection and refresh rows without playing.
     * Shuffle toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // For example, with row 4 selected in the local playlist, the PLAY intent
                    // carries TRACK_INDEX 4.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                boolean play = isServicePlaylistCurrent();
                if (play) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                boolean play = isServicePlaylistCurrent();
                if (play) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Checks, in order: storage mounted, a playlist, a valid index, a non-live track, and phone
     * service when the type is TYPE_RINGTONE. The first failure shows a toast, most naming the
     * sound type. Only after all pass does SetRingtoneService receive the item, the playlist
     * folder and the type; its result broadcasts are the ones SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(final int index, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Audio621910.this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for
     * anything else, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Lower-casing Audio and appending _event yields audio_event.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns null only when getPrefs returns null. A missing key yields OFF; a stored string that
     * is not a RepeatMode constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode retVal = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            retVal = Playlist.RepeatMode.valueOf(name);
        }
        return retVal;
    }

    /**
     * Same contract as loadRepeatMode, with SEQUENTIAL for a missing key and the same exception
     * for an unknown stored name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode retVal = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            retVal = Playlist.ShuffleMode.valueOf(name);
        }
        return retVal;
    }

    /**
     * OFF and any unexpected value show the plain repeat icon in secondaryColor. ONE_TRACK
     * switches to the repeat-one icon, and ALL_TRACKS keeps the plain icon; both end in
     * primaryColor because the last setColorFilter call sets the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            switch (repeatMode) {
                case OFF:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE reorders the local playlist at once. The service playlist gets the same mode and is
     * reshuffled only when no local playlist exists or its order differs from the local one; when
     * both fields point at one object, the first shuffle already made the orders equal, so it is
     * not shuffled twice. SEQUENTIAL only sets the mode field here. The choice is then shown,
     * persisted with commit, and toasted when a message is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle now
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                // Shuffle now
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Asks Audio621910_PlaylistManager to load the playlist from LEGACY_PLAYLIST_FILENAME, passing
     * the age limit in milliseconds. PlaylistManagerReceiver handles the loaded and not-loaded
     * broadcasts, and a not-loaded answer leads to expandPlaylist.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621910.PlaylistManager.action.LOAD", null,
                this, Audio621910_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", LEGACY_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * statusText is updated even when the view is not found, so the text can be saved in
     * onSaveInstanceState and reapplied in onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The seed playlist, with the persisted shuffle and repeat modes and the class name as its id,
     * is handed over through the manager's static setCurrentPlaylist before the EXPAND intent goes
     * out. The intent itself carries only the four resource array ids, the file name and the save
     * flag. The refresh spinner shows until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or
     * onStop hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621910.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio621910_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio621910/playlist_38";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio621910_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621910_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621910_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621910_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621910_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", LEGACY_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing with back or an outside touch reaches only the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback)
                .create().show();
    }

    /**
     * The adapter is created once, with this activity in all three listener roles, and later calls
     * only swap its playlist. After restoring the scroll position, the method consumes a pending
     * auto-play by the same rule as onServiceConnected, so whichever of the two first has both
     * playlist and service starts playback. A null recyclerView ends the method before any of
     * this.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio621910));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean play;
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // play is true when the service is stopped, or paused on a different playlist.
                play = audioService.isStopped() || (audioService.isPaused() && !playingCurrent);
                if (play) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                play = audioService.isStopped() || (audioService.isPaused() && !playingCurrent);
                if (play) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
        // A playlist that arrives after the cache service connected is synced here.
        if (cacheService != null) {
            metadataLoadTask = new CacheSyncTask();
            metadataLoadTask.activity = Audio621910.this;
            metadataLoadTask.execute();
        }
    }

    /**
     * The refresh action view may not exist yet, because the options menu can be created after
     * onCreate; the request is then parked in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the parked request, so a spinner asked for before the menu existed is not shown
     * later.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, set before
     * startService; the SAVE intent only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621910.PlaylistManager.action.SAVE", null,
                this, Audio621910_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", LEGACY_PLAYLIST_FILENAME);
        Audio621910_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Selects the row in the local playlist, then needs both an adapter item at that position and
     * a bound service. The service receives the playlist and a PLAY intent with TRACK_INDEX
     * through startService. If the service is not yet bound, the same intent is also bound and
     * onServiceConnected refreshes the controls; otherwise updateSeekBar runs now.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar treat the title as unset and show
            // the service's now-playing text for the new track.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * True when a spinner was requested before the refresh item existed; saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * The four context-menu switches and showShareAction start true and are only read in this
     * class; each gates one menu entry and its handler.
     */
    private boolean showRingtoneMenu = true;

    private boolean showNotificationMenu = true;

    private boolean showAlarmMenu = true;

    private boolean showShareMenu = true;

    private boolean showShareAction = true;

    /**
     * Cache file names passed to the cache service when it binds: the current one is switched to
     * first, then the legacy one is merged.
     */
    private static final String IMAGE_CACHE_FILENAME      = "audio_cache.dat";
    private static final String LEGACY_CACHE_FILENAME     = "Audio621910_cache.dat";
    /**
     * File the playlist manager loads, saves and expands into; it is also named in the reload
     * intent for download-and-play.
     */
    private static final String LEGACY_PLAYLIST_FILENAME  = "Audio621910_playlist.json";

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in every onPause.
     */
    private boolean retainedForConfig;

    private AudioCacheService cacheService;
    /**
     * Local receivers created and registered in onStart, then unregistered and nulled in onStop.
     */
    private AudioServiceReceiver serviceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Shared by all instances; isParentReachable queries it with the key material.
     */
    private static MivorioActivity.ActivityHelper sActivityHelper = new MivorioActivity.ActivityHelper();

    /**
     * Share, when enabled, is pinned to the action bar with its icon; otherwise it is removed. The
     * refresh item is kept and remembered only when needRefreshAction is set, and a spinner parked
     * by showRefreshItem starts now that the item exists. The superclass's three-argument overload
     * produces the return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private MenuItem refreshMenuItem;

    /**
     * Checks the radio items so the submenus match the persisted modes each time the menu opens;
     * any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem itemToCheck = null;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemToCheck = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    itemToCheck = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemToCheckId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemToCheckId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemToCheckId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem itemToCheck = null;
                itemToCheck = repeatSubMenu.findItem(itemToCheckId);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Group ids for context menu items. The item id carries the row position, so the action is
     * known only from these, and they must stay distinct.
     */
    private static final int CM_RINGTONE_GROUP = 1;

    private static final int CM_NOTIFICATION_SOUND_GROUP = 2;

    private static final int CM_ALARM_SOUND_GROUP = 3;

    private static final int CM_SHARE_GROUP = 4;

    private static final int CM_TRACK_INFO_GROUP = 6;

    /**
     * Cache and playback groups handled by onContextItemSelected alongside the ones
     * onCreateItemContextMenu adds.
     */
    private static final int CM_CACHE_DOWNLOAD_AND_PLAY_GROUP = 11;
    private static final int CM_CACHE_DOWNLOAD_GROUP = 12;
    private static final int CM_CACHE_STOP_DOWNLOAD_GROUP = 13;
    private static final int CM_PLAY_GROUP = 14;
    private static final int CM_PLAY_FROM_CURRENT_POS_GROUP = 15;
    private static final int CM_PAUSE_GROUP = 16;
    private static final int CM_STOP_GROUP = 17;
    private static final int CM_REWIND_GROUP = 18;
    private static final int CM_CACHE_DELETE_GROUP = 19;

    /**
     * Starts as STREAM and is replaced in each onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * -1 means no pending sound request. These hold the chosen sound type and row across the
     * permission dialogs, the settings screen and the permission callback.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Wires the inflated music controls and the list, restores dialog and menu state, and works
     * out auto-play. Then, depending on whether the tracks need expanding, it either builds the
     * playlist directly from resources or starts an asynchronous load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio621910_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // Collapse the box if not inflated
                stub.setVisibility(View.GONE);
            }
        }
        // Button lookups happen after inflation so views added by the stub can be found.
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton)this.findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)this.findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size,
        // letting it skip full layout passes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Extract previous state
        boolean trackInfoPending;
        if (savedInstanceState != null) {

            // trackInfoPending becomes true when the info dialog was showing or a fetch was in
            // flight; further down it forces a playlist load with a zero age limit.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Recover auto-play flag
        boolean fromNotification = false;
        final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
        Intent intent = getIntent();
        if (intent != null) {
            // The launch extra is read only on a fresh start, so recreation after rotation does
            // not start the track again. For example, AutoPlayTrack 2 on first launch plays track
            // 2 once both the service and the playlist are ready.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launcher start gives true; a start from a notification, or any recreation, gives
        // false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When no load is already running, an expandable playlist is loaded asynchronously, and a
        // plain one is built from the four resource arrays and shown at once. When a load is
        // running, the flags are recomputed only on a fresh start, and the spinner is shown if an
        // expansion is under way.
        if (!Audio621910_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio621910_track_types, R.array.Audio621910_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean forceRefresh = showingTrackInfo || trackInfoPending;
                // 86400000 ms is 24 hours; 0 is passed when track info is pending.
                startPlaylistLoad(forceRefresh ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio621910/playlist_38";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio621910_track_files,
                        R.array.Audio621910_track_titles,
                        R.array.Audio621910_track_descriptions,
                        R.array.Audio621910_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                // The class name as playlist id matches the id used by expandPlaylist.
                resourceExpander.playlistId = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621910_track_types, R.array.Audio621910_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio621910_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Set volume on music when volume is adjusted by user
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme's colors until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * For the managed dialogs, cancelling the progress dialog stops the running info task and
     * discards the dialog. The info dialog is built once around trackInfoView, and both of its
     * exits clear showingTrackInfo. Content is filled later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog infoDlg = new ProgressDialog(this);
                dialog = infoDlg;
                infoDlg.setMessage(getString(R.string.getting_track_info));
                infoDlg.setIndeterminate(true);
                infoDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A baseColor of -1 leaves the controls' background unchanged; textColor goes to
     * applyThemeColors, where -1 likewise falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int textColor) {
        if (baseColor != -1) {
            toolbarColor = baseColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio621910_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog ids for showDialog, removeDialog and the two dialog callbacks; they only need to
     * differ from each other.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * For DIALOG_TRACK_INFO it fills the title, with a fallback string, and five sections, each
     * shown only when its text is non-empty. For DIALOG_GET_TRACK_INFO it starts the fetch that
     * ends in showTrackInfo: live streams use MetadataFetchTask unless the URL equals lastHtml,
     * assets pass their file descriptor to AssetInfoTask, and other items use StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled when the dialog is no longer meant to show or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            boolean isVisible;
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // The artist section sets the pattern repeated for album, year, stream status and
            // description: heading, divider line and text share one visibility, VISIBLE with the
            // text set, or GONE.
            isVisible = trackInfoArtist != null && trackInfoArtist.length() > 0;
            if (isVisible) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                   text.setText(trackInfoArtist);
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

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            isVisible = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
            if (isVisible) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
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


            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            isVisible = trackInfoYear != null && trackInfoYear.length() > 0;
            if (isVisible) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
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

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            isVisible = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
            if (isVisible) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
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

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            isVisible = trackInfoDescription != null && trackInfoDescription.length() > 0;
            if (isVisible) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // Only the description section restores the saved scroll offset.
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scroll operation is seemingly ineffective unless posted in a runnable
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
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GET_TRACK_INFO) {
            AudioItem item = pendingTrackItem;
            if (item != null) {
                boolean isStream = item.type.isLiveStream();
                if (isStream) {
                    // A live stream is fetched only when its URL differs from lastHtml; otherwise
                    // the dialog opens with TrackMetadata.empty() and no task is started.
                    boolean changed = isDifferentFromLastHtml(item.url);
                    if (changed) {
                        pendingTrackItem = item;
                        Audio621910Closure16 streamCallback = new Audio621910Closure16(this, item);
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamCallback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingTrackItem = item;
                Audio621910Closure17 callback = new Audio621910Closure17(this, item);
                if (item.isAsset()) {
                    // Asset
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String track = item.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // For example, folder audio and URL song.mp3 open audio/song.mp3; a null
                        // or empty folder opens song.mp3 from the asset root.
                        String trackFilename = (folder != null && !"".equals(folder)) ? folder + "/" + track : track;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackFilename)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingTrackItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Audio621910Closure18(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(callback);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{item.url});
                return;
            }
            // Reached when no item is pending; Audio621910Closure19 is posted to the main thread.
            if (mainHandler != null) {
                mainHandler.post(new Audio621910Closure19(this));
            }
        }
    }

    /**
     * On return from the write-settings screen, access is checked again. When granted, the parked
     * choice continues into setAsSound, which still checks the storage permission; when denied,
     * the choice is dropped. super is called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        setAsSound(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * handled starts true and is set false for unknown ids, for the shuffle items, and for repeat
     * items when no playlist exists; false lets super.onOptionsItemSelected see the item too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        String shareText = "";
        Intent intent;
        Playlist.ShuffleMode shuffleMode;

        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistView can restore
                // it when the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                // Analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text followed by the current item's
                // URL; otherwise it uses the local current item through buildNowPlayingText. For
                // example, now playing Song with URL U gives the listening_to text for Song, a
                // space, then U.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem playlistItem = audioService.getCurrentItem();
                    if (playlistItem != null && playlistItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += playlistItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                // A safety net just in case a track item has blank title and description
                shareText = (shareText.length() == 0) ?
                    getString(R.string.listening_to, ActivityIndex.getTitle(this, stationId)) :
                    shareText;

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;

            // setShuffleMode gets no message, so no toast appears, and handled false passes the
            // item on to the superclass as well.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the title with album, artist and year in parentheses, keeping only the non-empty
     * parts, comma-separated, then appends a space and the URL when the item has one; a blank
     * title leaves just the URL. For example, title Song, album A, artist B and no year give Song
     * (A, B) followed by the URL. The result is always wrapped in the listening_to string, even
     * when empty.
     */
    private String buildNowPlayingText(AudioItem menuItem) {
        String message = "";
        if (menuItem != null) {
            String title = menuItem.title;
            if (title != null && title.length() > 0) {
                String album = menuItem.album;
                String artist = menuItem.artist;
                String year = menuItem.year;

                boolean isAlbum = album != null && album.length() > 0;
                boolean isArtist = artist != null && artist.length() > 0;
                boolean isYear = year != null && year.length() > 0;

                if (isAlbum || isArtist || isYear) {
                    title += " (";
                    if (isAlbum) {
                        title += album;
                        if (isArtist) {
                            title += ", " + artist;
                        }
                        if (isYear) {
                            title += ", " + year;
                        }
                    } else if (isArtist) {
                        title += artist;
                        if (isYear) {
                            title += ", " + year;
                        }
                    } else if (isYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (menuItem.hasUrl()) {
                    message = ((title.length() > 0) ? title + " " : title) + menuItem.url;
                } else {
                    message = title;
                }
            } else {
                String uri = menuItem.url;
                if (uri != null && uri.length() > 0) {
                    message = menuItem.url;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Request codes 1 to 3 come from setAsSound and map to the three RingtoneManager types.
     * grantResults can be empty when the request is interrupted, which counts as denied. The
     * pending choice is cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Parks the choice, then checks WRITE_EXTERNAL_STORAGE. Without it, a rationale dialog either
     * comes first or is skipped, and the request uses the sound type as its request code so
     * onRequestPermissionsResult knows which type to set. With it, the sound is set at once and
     * the pending values are cleared.
     */
    private void setAsSound(int soundType, int index) {
        pendingType = soundType;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingType still holds the sound type recorded on entry, so
                                    // the request code matches the direct branch below.
                                    ActivityCompat.requestPermissions(Audio621910.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                    break;
                                default:
                                    pendingType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType
                );
            }
        } else {
            switch (soundType) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Rebuilds what onStop tore down. It reads the player type, binds the playback service unless
     * it is bound or a bind is in flight, binds the cache service, and registers each of the four
     * local receivers once. updateSeekBar runs last and shows the reset state until the playback
     * connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(Audio621910.this);

        // serviceBinding blocks a second bind while the first connection is pending; onStop clears
        // both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind checks only cacheServiceBound, which becomes true in the connection's
        // onServiceConnected.
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621910.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621910.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621910.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position on every pause, so returning, rotating or refreshing restores the
     * same row.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedForConfig = false;
    }

    /**
     * Only expandable playlists are reconsidered: an EXPANDED status triggers a fresh expansion,
     * and SAVED reloads the file with the 24-hour age limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio621910_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 86400000L;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The dialog scroll offset is read only while the info dialog is showing; otherwise no offset
     * is stored and onCreate restores 0. pendingTrackItem is parcelled only when present, and
     * after recreation its presence marks track info as pending.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart in reverse. An expandable playlist is saved unless a save is in progress, the
     * sync task is cancelled, both services are unbound, and the four receivers are unregistered
     * and nulled. Blinking then stops, and the cached title view and seek bar are dropped so the
     * next updateSeekBar looks them up afresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio621910_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (metadataLoadTask != null) {
            metadataLoadTask.cancel(true);
            metadataLoadTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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

        // Ensure no spin widget
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled before super.onDestroy, and the service reference is dropped
        // so later callbacks see null.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Mirrors playback broadcasts from the service into the seek bar, time labels, title, buttons
     * and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this screen's playlist, so
            // another playlist's state never reaches these controls.
            if (!isServicePlaylistCurrent()) {
                return;
            }
            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);

                // valueOf throws for an unknown name, and a missing STATE extra makes it throw
                // NullPointerException.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the progress.
                    // Stopped zeroes everything and blanks the title unless it shows no-track.
                    // Playing reruns updateSeekBar, which restarts polling. Paused shows play and
                    // starts the time blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are refreshed after every state change so per-row state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra moves the bar to 0.
                    int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string. Non-empty text is blanked
                // while the service is stopped and the title shows something other than no-track.
                if (message != null && message.length() != 0) {
                    // Audio source is stopped, so don't show the now playing text
                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                } else {
                    message = getString(R.string.no_track);
                }
                setTrackTitle(message);
            } else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                // Errors replace the title; a null message leaves it as it was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the local
     * one and is pushed to the service, a not-loaded answer starts an expansion, and an expansion
     * error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.Audio621910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the one being replaced.
                boolean currentTrack = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio621910_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The new playlist takes the persisted modes rather than whatever it was
                    // loaded with.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    preservePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the loaded branch saves again; the expand intent already passes
                    // SAVE_AFTER_EXPANDING to the manager.
                    savePlaylist();

                    if (currentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    boolean isPaused = audioService != null && isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused;
                    if (isPaused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app805204.Audio621910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentTrack = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio621910_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    preservePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev731714.app805204.Audio621910.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.Audio621910.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status string; statuses other than
                    // ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's playback position into the new playlist. A service without a
         * playlist just receives the new one. When the service playlist isEqualTo the playlist
         * field, which callers have already pointed at newPlaylist, indexes are left as they are.
         * A different list that is not the same playlist is left alone and the method returns.
         * Otherwise the service's index is reused if it still names the current item; if not, the
         * current item is looked up in the new list by item, then by URL.
         */
        private void preservePlaylist(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null) {
                    Playlist.prepare();
                    boolean isSame = audioServicePlaylist.isEqualTo(playlist);
                    if (!isSame) {
                        boolean isCached = audioServicePlaylist.isSamePlaylist(newPlaylist);
                        if (!isCached) {
                            return;
                        }
                        // Preserve current index
                        int currentIndex = audioServicePlaylist.getCurrentIndex();
                        // For example, a service index of 3 whose item is the current track gives
                        // index 3 in the new list, if valid there. A service index of -1 with the
                        // current URL found at row 5 of the new list gives 5.
                        if (currentIndex == -1 ||
                                !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                currentIndex = newPlaylist.indexOf(item);
                                if (currentIndex == -1) {
                                    currentIndex = newPlaylist.indexOfUrl(item.url);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }

                        if (newPlaylist.isValidIndex(currentIndex)) {
                            newPlaylist.setCurrentIndex(currentIndex);
                        }
                    }
                    // The new playlist takes over the service's player state before the service is
                    // handed it.
                    newPlaylist.playerState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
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
     * Item whose info is being fetched. It is parcelled into the saved state and restored in
     * onCreate, where its presence marks the request as pending.
     */
    AudioItem pendingTrackItem;

    /**
     * Reconciles cache records with the playlist in the background. It starts when the cache
     * service binds and on each refreshPlaylistView, reads the activity's fields directly from the
     * worker thread, and returns whether any record changed, which decides in onPostExecute
     * whether the rows are redrawn.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio621910 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // Both settings are read once per run; later changes apply to the next run.
                boolean allowCaching = CacheSettings.isCacheEnabled();
                boolean enqueue = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    // Ensure audio cache is in sync
                    boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, an empty placeholder item is used
                    // for matching.
                    AudioItem currentTrack = currentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row, so the cancel in onStop ends it
                    // between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean currentTrackAndPlaylist = item.matches(currentTrack);
                            if (activity.cacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                if (cacheItem.cached) {
                                    // A pinned record is kept only when caching is enabled, the
                                    // record names a file, and that file exists under the cache
                                    // service's path.
                                    boolean allow = allowCaching && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!allow) {
                                        // Remove orphaned pin items (there is no cache file)
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unpinned record is pinned when its file
                                    // checks out and reset to NONE otherwise; either way it counts
                                    // as a change.
                                    boolean allow = allowCaching && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (allow) {
                                        boolean pinned = true;
                                        activity.cacheService.setItemFlag(itemUrl, pinned);
                                    } else {
                                        // Check for cache file, discard if absent
                                        activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;

                                if (enqueue && state == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    if (!currentPlaylist || !currentTrackAndPlaylist) {
                                        activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // This runs even when the item has no cache record, so the current
                            // track gets PLAYING, STREAMING or PAUSED from the service; a stopped
                            // service leaves it untouched.
                            if (currentPlaylist && currentTrackAndPlaylist) {
                                // Keep track of position and status of currently playing track
                                if (audioService.isPlaying()) {
                                    boolean streaming = audioService.isStreaming();
                                    if (streaming) {
                                        activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Ensure audio cache is in sync
                    int count = playlist.size();
                    // Without a service, only the pin and downloaded checks run; play states and
                    // queued downloads are not touched.
                    changed = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (activity.cacheService.containsItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
                                if (cacheItem.cached) {
                                    boolean allow = allowCaching && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!allow) {
                                        // Remove orphaned pin items (there is no cache file)
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean allow = allowCaching && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (allow) {
                                        boolean pinned = true;
                                        activity.cacheService.setItemFlag(itemUrl, pinned);
                                    } else {
                                        // Check for cache file, discard if absent
                                        activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean cast relies on doInBackground always returning its changed flag; a
            // cancelled task skips the redraw.
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Latest sync task; each new start replaces it, and onStop cancels and clears it.
     */
    private CacheSyncTask metadataLoadTask;

    /**
     * Whether the track arrays need expansion by the playlist manager. In onCreate it chooses
     * between an asynchronous load and a direct build, and it gates saving in onStop and reloading
     * in onRestart. Carried across recreation.
     */
    private boolean playlistExpandable;

}
