/*
 * Shows a list of audio tracks with player controls, and drives playback through a bound
 * AudioService and track caching through a bound AudioCacheService. The playlist is built at once
 * from resource arrays when it is fixed. When it is expandable, Audio621873_PlaylistManager loads
 * or expands it in the background and reports back by local broadcast to PlaylistManagerReceiver,
 * which passes the new list through syncServicePlaylist and refreshAdapter. onStart binds both
 * services and registers four local receivers; onStop unbinds them, unregisters the receivers and
 * saves an expandable list, so service callbacks and broadcasts reach the screen only between
 * those two calls. Shuffle and repeat modes live in shared preferences and are copied onto both
 * the activity's and the service's playlist. A long press on a row offers sound setting (after a
 * write-settings and a storage permission step), sharing, cache actions and a track-info dialog
 * filled by background metadata tasks.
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

public class Audio621873 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static final String AD_TYPE = "Audio";
    private static final String AD_NAME = "Audio621873";
    /**
     * File name handed to the playlist manager for every load and save, so the loaded, expanded
     * and saved copies of this list all share one file.
     */
    private static final String PLAYLIST_FILE = "Audio621873_playlist.json";
    /**
     * Joined with AD_NAME as the playlist name, giving "Audio621873/playlist_11" for both the
     * resource-built and the expanded list.
     */
    private static final String PLAYLIST_KEY = "playlist_11";

    /**
     * Dialog ids for showDialog. Id 3 is the progress dialog whose onPrepareDialog branch starts
     * the metadata fetch; id 2 shows the result once showTrackInfo has filled the trackInfo
     * fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Passed as-is to ActivityIndex.getTitle to build share text when no track text is available;
     * this class does not reassign it.
     */
    int listeningToFallbackResId = -1;
    /**
     * Holds the sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission step, or
     * -1 for none. It is always set and cleared together with pendingPermissionItem.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position of the row waiting on a permission step, or -1; onActivityResult retries
     * only when both pending values are not -1.
     */
    private int pendingPermissionItem = -1;
    /**
     * The activity's copy of the playlist; null until built from resources or delivered by the
     * playlist manager, so most methods guard it. After onServiceConnected finds the same playlist
     * in the service, this field points at the service's own object.
     */
    private Playlist playlist;
    private PlaylistLoader cacheBinding;

    /**
     * Request code for the system write-settings screen; it is kept apart from codes 1 to 3, which
     * onRequestPermissionsResult reads as sound types.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Mirrors the text last put in the title view, even when the view is absent; it is saved with
     * instance state and compared with the no_track string to decide whether a title may be
     * overwritten.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set in onServiceConnected and cleared in onStop or onServiceDisconnected; playTrack binds
     * again only when this is false.
     */
    private boolean serviceBound = false;
    private boolean cacheBound = false;
    /**
     * Set just before bindService so onStart doesn't start a second bind while one is already in
     * flight; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheServiceReceiver cacheReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True only when the activity is created fresh and not opened from a notification; the first
     * of refreshAdapter or onServiceConnected that has both playlist and service consumes it.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the launching intent's AutoPlayTrack extra on a fresh start, or -1; it
     * takes priority over autoPlayOnStart and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    private static ActivityHelper activityHelper = new ActivityHelper();
    /**
     * A single Toast reused by showToast, so rapid mode changes replace the message on screen
     * rather than queue several toasts.
     */
    private Toast defaultToast = null;
    private boolean retainingInstance;
    private int displayRotation = -1;

    /**
     * Whether the refresh menu item is kept; it is set for expandable playlists and survives
     * recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made while refreshMenuItem is still null; onCreateOptionsMenu
     * replays it once the item exists.
     */
    private boolean refreshSpinning;
    private MenuItem refreshMenuItem;

    /**
     * Saved with instance state; it decides whether onStop saves the playlist and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * These flags gate both the entries added in onCreateItemContextMenu and their handling in
     * onContextItemSelected, and shareMenuEnabled decides whether the share action stays in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Starting colour values used until applyToolbarColor, which onCreate calls, replaces them;
     * tintColor is then derived from primaryColor.
     */
    private int primaryColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarSwatchColor;

    /**
     * Flipped by the blinkTimer runnable on every tick to alternate the current-time view between
     * visible and invisible.
     */
    private boolean timeVisible = false;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True only when both the service and the local playlist exist and the service's playlist is
     * the same playlist by isSamePlaylist. Seek handling, the play/pause buttons and
     * AudioServiceReceiver use it so playback of another list does not drive this screen.
     */
    private boolean isServicePlaylistCurrent()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * applySound refuses to set any sound unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 (Android M) there is no runtime write-settings grant, so the answer is true;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
     * false, which hides the ringtone entry and blocks applySound for ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Lower-cases the joined text, so the result is "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio" + "_event").toLowerCase();
    }

    private static boolean isStateLoggingEnabled()
    {
        return true;
    }

    private static boolean isSeekLoggingEnabled()
    {
        return false;
    }

    private static boolean isNowPlayingLoggingEnabled()
    {
        return true;
    }

    private static boolean isAutoPlayEnabled()
    {
        return false;
    }

    /**
     * Looks the view up once and caches it; a layout without time_current makes this a no-op.
     * onStop does not clear this cache, unlike titleView.
     */
    private void setCurrentTimeText(String label) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(label);
        }
    }

    private void setTotalTimeText(String label) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(label);
        }
    }

    /**
     * Records statusText before touching the view, so the saved state holds the latest title even
     * when the layout lacks track_title.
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
     * A shared-preferences file named for the audio activity, holding REPEAT_MODE and
     * PLAYLIST_MODE; saveList and restoreList use getPreferences instead, which is private to this
     * activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because getString defaults to OFF, getSavedRepeatMode returns
     * null only when no preferences object is available, and only then do the playlist, the
     * service or OFF decide.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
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

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            return Playlist.RepeatMode.valueOf(modeText);
        }
        return null;
    }

    /**
     * Stores the first fully visible row, together with the player state and current index when a
     * playlist exists. commit writes synchronously, so the values are on disk before onPause
     * returns.
     */
    private void saveList() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No row fully visible, for example with an empty list, gives NO_POSITION (-1), which
            // is stored as 0 so restoreList scrolls to the top.
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", first);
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
     * Scrolls to the saved row, or to 0 when none was saved; refreshAdapter calls this after each
     * adapter change so a reloaded list keeps its place.
     */
    private void restoreList() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int first = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(first);
            }
        }
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Defaults to SEQUENTIAL; as with the repeat mode, an unknown stored name makes
            // valueOf throw.
            String modeText = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeText);
        }
        return null;
    }

    /**
     * Same fallback order as getRepeatMode: preference first, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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
     * Asks the playlist manager to expand the resource-defined tracks into a full playlist. The
     * template is registered through the static setCurrentPlaylist before the service starts,
     * because the intent carries only resource ids and the file name. The result returns as
     * PLAYLIST_EXPANDED or ERROR, both of which hide the spinner shown here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621873_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = AD_NAME + "/" + PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Uses the class name as the playlist id, here
        // com.mivorio.dev731714.app805204.Audio621873.
        expander.playlistId = getClass().getName();

        Audio621873_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621873_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621873_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621873_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621873_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        // Makes the manager write the expanded list to PLAYLIST_FILE, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the spinner now, or defers it until the options menu exists.
        showRefreshSpinner();
    }

    /**
     * Asks the manager to read PLAYLIST_FILE with the given maximum age. The reply is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.action.LOAD", null, this, Audio621873_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the list over through the static setCurrentPlaylist before starting the service, since
     * the SAVE intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.action.SAVE", null, this, Audio621873_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio621873_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Attaches a PlaylistAdapter on first use and afterwards swaps the playlist into the existing
     * one, restores the scroll position, starts a cache sync when the cache service is bound, then
     * consumes any pending auto-play. For example, on a fresh launch with AutoPlayTrack=2 and a
     * stopped service, track 2 plays and both autoPlayTrack and autoPlayOnStart are reset.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621873));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreList();
        // A playlist that arrives after the cache service connected is synced here.
        if (audioCacheService != null) {
            // The field keeps the newest task so onStop can cancel it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio621873.this;
            cacheSyncTask.execute();
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, this plays when the service is stopped, or
                // when it is paused on a different playlist; a service that is playing is never
                // interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                // Reset even when nothing played, so a later refresh doesn't start the same track
                // again.
                autoPlayTrack = -1;
            } else {
                // Without auto-play the method returns here, leaving autoPlayOnStart unchanged.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            // Reached only when both playlist and service exist, so a refresh before binding
            // leaves the auto-play request for onServiceConnected.
            autoPlayOnStart = false;
        }
    }

    // Hands the new playlist to the service, carrying over its current track and state.
    private void syncServicePlaylist(Playlist newList)
    {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds a playlist equal to the activity's, the index
                // carry-over is skipped and only the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newList)) {
                        // A different playlist is left alone: the method returns before
                        // setPlaylist, so the service keeps its own list.
                        return;
                    }
                    // The service's index is trusted only when its item matches what is actually
                    // playing; otherwise the playing item is searched for in the new list.
                    // Example: the service is at index 4 but is playing a track now at index 6 of
                    // newList, so indexOf gives 6.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem oldCurrentItem = audioService.getCurrentItem();
                        if (oldCurrentItem != null) {
                            currentIndex = newList.indexOf(oldCurrentItem);
                            // The URL match catches an item whose other fields changed on reload
                            // while its address stayed the same.
                            if (currentIndex == -1) { // No exact match, so look for URL match
                                currentIndex = newList.indexOfUrl(oldCurrentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // isValidIndex guards against -1 or an index past the end of the new list. In
                    // that case the new list keeps its own index.
                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The service's state is copied onto the new list so the rows draw the right
                // playing or paused marker.
                newList.playerState = audioService.getState();
            }
            // Save the new list as the service's playlist
            audioService.setPlaylist(newList);
            // startIndex is reset to 0 whenever this class replaces the service's playlist.
            audioService.startIndex = 0;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists and clears the deferred flag;
     * otherwise sets refreshSpinning for onCreateOptionsMenu to replay.
     */
    private void showRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the deferred flag, so a spinner
     * requested before the menu existed is not shown later.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Refreshes the seek bar, times, title and buttons from the service. The seek bar is looked up
     * again on each call because onStop clears it. Controls are enabled only when the service
     * holds this playlist; otherwise everything resets to 0:00 and no_track.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Duration becomes the bar's maximum, so progress uses the same units as
                    // getPosition and seekTo and maps straight through.
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed when the cached view was cleared (as playTrack does),
                    // when no title is known, or when the screen still shows no_track.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPos = audioService.getPosition();
                    String currentTimeText;
                    // A position of -1 means the service has none yet, shown as 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        currentTimeText = TimeFormatter.format(currentPos);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    final int dur = audioService.getDuration();
                    String totalTimeText = dur != -1 ? TimeFormatter.format(dur) : "0:00";
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress updater only while playing; the
                        // runnable reschedules itself until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // The fromUser check skips progress set by code (updater, broadcasts),
                        // which would otherwise seek the player to where it already is.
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Redraws the rows so no row keeps a playing marker after the service moved to
                // another list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause; pause is shown only when playing and the service's
     * playlist is this one. Views are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isServicePlaylistCurrent()) {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selects the row locally, hands the activity's playlist to the service, turns service
     * auto-play off and sends a play intent carrying the index. Nothing is sent when the service
     * is not yet connected; only the local index changes. recyclerView must already be set, which
     * onCreate does.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, not the playlist, so a row index with no adapter item
        // sends nothing.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updatePlaybackUi rewrite the title for the
                // new track.
                titleView = null;
                // Binding here covers a play request made before the onStart bind finished.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Stops the blink timer and forces the time view visible, so a pause that ends mid-blink never
     * leaves the time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false for a null URL and for the URL stored in lastBadHtml; this class assigns
     * lastBadHtml only when restoring saved state.
     */
    private boolean shouldFetchMetadata(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty file name, then checks that the file exists
     * at the cache service's path; CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Posted through the seek bar, so it runs on the UI thread. Each run shows the service
     * position and re-posts itself one second later while playing. Once onStop clears seekBar the
     * run does nothing and the chain ends.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    // A position of -1 is still passed to the bar, but the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                    return;
                }
                isSeekLoggingEnabled();
            }
        }
    };

    /**
     * Constant true, so every row with an item gets the track info entry.
     */
    private static final boolean trackInfoEnabled = true;

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION from a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu item id carries the row position and the group id carries the action: 6 track info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected switches on the group
     * and reads the position back from the id. An invalid position adds no entries.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                if (trackInfoEnabled) {
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Devices without phone service get no ringtone entry.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return AD_TYPE;
    }

    @Override protected String getActivityTitleForAnalytics()
    {
        int id = R.string.Audio621873_activity_title;
        return getString(id);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. The result code is ignored and
     * canWriteSettings is checked again; when it passes and a request is pending, the flow
     * continues to the storage-permission step, otherwise the pending request is dropped. super
     * always runs last.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                        setSoundWithPermission(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts at the current index. Prev and next use
     * the service only when it is playing this list; otherwise they just move the local cursor and
     * redraw rows, without starting playback. Shuffle toggles and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist the index sent is 0.
                        intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When another list is playing, only the local selection moves, so the
                    // highlighted row changes without touching the service.
                    if (isServicePlaylistCurrent()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isServicePlaylistCurrent()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        String message = getString(R.string.audio_shuffle_is_on);
                        setShuffleMode(shuffleMode, message);
                    } else {
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        String message = getString(R.string.audio_shuffle_is_off);
                        setShuffleMode(shuffleMode, message);
                    }
                    break;
                // Example: from ONE_TRACK a tap stores ALL_TRACKS, recolours the icon and shows
                // the repeating_all_songs toast.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * The item id is the row position; -1 falls through to super. Groups 1 to 3 need
     * write-settings access first, then the storage permission inside setSoundWithPermission.
     * Groups 11 to 19 handle download, cancel, play, pause, stop, restart and delete for that row,
     * and group 6 opens the track info flow. Unknown groups go to super; all others return true.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        final int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Setting a system sound needs write-settings access first; without it the
                    // user is sent through requestWriteSettingsPermission, and onActivityResult
                    // resumes the request.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, pos);
                    } else {
                        requestWriteSettingsPermission(1, pos);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, pos);
                    } else {
                        requestWriteSettingsPermission(2, pos);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, pos);
                    } else {
                        requestWriteSettingsPermission(3, pos);
                    }
                }
                break;
            // Builds a plain-text send intent from the row's title, artist, album, year and URL; a
            // null playlist or item shows an error toast and starts nothing.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(pos);
                        if (currentItem != null) {
                            String text = getListeningToText(currentItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ActivityIndex.getTitle(this, listeningToFallbackResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            // Downloads the row and plays it afterwards: a PendingIntent for the play action
            // (track index, playlist id, manager prefix and title) is handed to the cache service
            // as its autoplay intent. A nested PendingIntent for reloading the playlist file
            // travels with the play intent. Live streams and items not marked downloadable are
            // skipped.
            case 11:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(pos);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // A second IdGenerator.next() is taken for the load intent. Distinct
                        // request codes keep the two PendingIntents from replacing each other.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = currentItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", list.id);
                        }
                        // The manager prefix goes with the play intent so the audio service can
                        // tell which playlist manager owns the playlist id.
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621873_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio621873_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flag 0 on both PendingIntents leaves a matching existing PendingIntent
                        // in place rather than replacing its extras.
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent that starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(currentItem.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", currentItem.url);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, with AUTOPLAY false when sent by intent; the same downloadable and
            // not-live checks as group 11 apply.
            case 12:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(pos);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", currentItem.url);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(currentItem.url);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection is ignored.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(pos);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.url);
                    }
                }
                break;
            // Both groups simply play the row, as a tap on it does.
            case 14:
            case 15:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: {
                boolean ready = false;
                Intent intent = null;
                if (audioService != null && playlist != null) {
                    // Pause is sent only when this row is the current track of the playlist the
                    // service is playing, so pausing another row does nothing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        ready = true;
                    }
                }
                if (ready) {
                    startService(intent);
                }
                break;
            }
            // Same guard as pause, sending the stop action instead.
            case 17: {
                boolean ready = false;
                Intent intent = null;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        ready = true;
                    }
                }
                if (ready) {
                    startService(intent);
                }
                break;
            }
            // Restarts the row: when it is the current track in the service, the player seeks to 0
            // and the cache's stored progress is reset; for any other row only the stored progress
            // is reset. Rows are redrawn only when something changed.
            case 18: {
                boolean ready = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(pos), 0);
                        }
                        ready = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUrl(pos), 0);
                        ready = true;
                    }
                    if (ready) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly when the cache service is bound or by a DELETE
            // intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(pos);
                    if (currentItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", currentItem.url);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(currentItem.url);
                        }
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(pos);
                    if (currentItem != null) {
                        // The item is stored before showDialog because onPrepareDialog for the
                        // progress dialog reads it to pick and start the fetch task.
                        pendingContextItem = currentItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the controls, list and saved state, then chooses where the playlist comes from.
     * Auto-play values are read from the intent only on a fresh start, so rotation never replays a
     * track. Unless the manager is already busy, an expandable list is loaded from file and a
     * fixed one is built from resource arrays and shown at once.
     */
    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio621873_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated controls' own ids, so play, pause and the other buttons can
            // be found below.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when only row contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // This local holds the same saved value as the field set below; it only chooses the
        // maximum age for loading the playlist file.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a metadata fetch was in progress; the progress dialog restored
            // by the system runs onPrepareDialog again and restarts it.
            pendingContextItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingContextItem != null;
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
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // Read only when savedInstanceState is null, so recreation after rotation does not
            // auto-play again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: a launch from the notification carries fromNotification=true, so nothing starts
        // automatically.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // Unless the manager is already loading, an expandable list is loaded from file
        // asynchronously. A fixed list is built from resources right away.
        if (!Audio621873_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621873_track_types, R.array.Audio621873_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long ms;
                if (showingTrackInfo || gettingTrackInfo) {
                    ms = 0;
                } else {
                    // 86400000 ms is 24 hours; while a track info dialog is showing or being
                    // fetched, 0 is passed instead.
                    ms = 86400000L;
                }
                loadPlaylistFile(ms);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = AD_NAME + "/" + PLAYLIST_KEY;
                Playlist.PlaylistExpander trackExpander = expander
                        .fromResources(this, R.array.Audio621873_track_files, R.array.Audio621873_track_titles, R.array.Audio621873_track_descriptions, R.array.Audio621873_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.playlistId = getClass().getName();
                // Modes come from preferences, so a rebuilt list keeps the user's shuffle and
                // repeat choice.
                playlist = trackExpander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, the result arrives later by broadcast. Only a fresh start
            // recomputes expandability here; after recreation the values restored above stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621873_track_types, R.array.Audio621873_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio621873_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 resolves the colours from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * The share item is forced into the action bar with its icon, or removed when disabled. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested before the
     * menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            // Clearing the field makes show/hideRefreshSpinner fall back to the deferred flag.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The track info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position. OK and cancel both clear showingTrackInfo
     * so it isn't restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch task, forgets the pending item
                // and removes the dialog so a later request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (metadataTask != null) {
                                metadataTask.cancel(true);
                                metadataTask = null;
                                pendingContextItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch and drops the service reference; unbinding itself happens
     * in onStop.
     */
    @Override public void onDestroy()
    {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingContextItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Applies the mode to the local and the service playlist, persists it and updates the icon.
     * The service list is shuffled only when its order differs from the local one: when both
     * fields hold the same object, the first shuffle already reordered it and a second would
     * reorder it again.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !serviceList.hasSameOrder(playlist) : true) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // Saved under PLAYLIST_MODE, the key getSavedShuffleMode reads.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // The options-menu callers pass null, so changes made there show no toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the local list, updates the icon and stores it under
     * REPEAT_MODE; a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message){

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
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

    /**
     * Creates the shared Toast on first use, then swaps its text, so each call replaces the
     * message already on screen.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (defaultToast == null) {
                defaultToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (defaultToast != null) {
                defaultToast.setText(text);
                defaultToast.show();
            }
        }
    }

    /**
     * Handles the options menu. Share builds text from the service's now-playing text and URL, or
     * from the local current item, falling back to a title from ActivityIndex. Refresh saves the
     * scroll position and re-expands. Mode items reuse setShuffleMode and setRepeatMode without
     * toasts. Cases that leave processed false also go to super.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // Example: with now-playing text "Song" and a URL, the text is the listening_to
                // string formatted with "Song", then a space and the URL.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            // When the now-playing text was empty or no_track, the text is the URL
                            // alone.
                            text += currentItem.url;
                        }
                    }
                } else if (playlist != null) {
                    // A current index of -1 leaves the text empty, so the fallback below is used.
                    if (playlist.getCurrentIndex() != -1) {
                        text = getListeningToText(playlist.getCurrentItem());
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ActivityIndex.getTitle(this, listeningToFallbackResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                processed = true;
                break;
            }
            // The scroll position is saved before expanding so refreshAdapter can restore it once
            // the expanded list arrives.
            case R.id.refresh:
                saveList();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            // The shuffle cases leave processed false, so super also sees these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat changes from the menu require a playlist; without one nothing changes and
            // super handles the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state on every pause.
     */
    @Override public void onPause()
    {
        super.onPause();
        saveList();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each of the artist, album, year, shoutcast and description sections is
     * shown only when its text is non-empty; the title falls back to track_has_no_title. For the
     * progress dialog, the pending item picks a fetch task: live streams use MetadataFetchTask,
     * assets AssetInfoTask and others StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Filled only while showingTrackInfo is set; otherwise the dialog keeps whatever
                // it last showed.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted because the scroll view has not been laid
                                // out yet, and scrollTo before layout would have no content to
                                // move through.
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The item is copied to a final local so the callbacks and the error path keep it
                // after the field is cleared.
                final AudioItem currentItem = pendingContextItem;
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) { // Check if live stream
                        // A stream whose URL matches lastBadHtml goes straight to the info dialog
                        // with empty metadata.
                        if (shouldFetchMetadata(currentItem.url)) { // Check whether to request metadata
                            pendingContextItem = currentItem;
                            TrackLoadCallback callback = new TrackLoadCallback(this, currentItem);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{currentItem.url});
                        } else {
                            showTrackInfo(currentItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingContextItem = currentItem;
                        Audio621873Closure17 callback = new Audio621873Closure17(this, currentItem);
                        if (currentItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try {
                                String url = currentItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // A playlist folder prefixes the asset path; for example folder
                                // "sounds" and URL "a.mp3" open "sounds/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(url);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (final IOException e) {
                                // When the asset can't be opened, the task state is cleared and
                                // ResetTrackInfoTask is posted to run after onPrepareDialog
                                // returns.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingContextItem = null;
                                if (handler != null) {
                                    handler.post(new ResetTrackInfoTask(this, currentItem));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{currentItem.url});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so an error task is posted
                    // instead.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu radio item matching each current mode; OFF and any other repeat mode map
     * to repeat_mode_off.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // requestCode 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
    private void setSoundWithPermission(int requestCode, final int pos) {
        // Stored first, so onRequestPermissionsResult can find the row and type once the system
        // dialog returns.
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = pos;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, a confirm dialog explains it first; OK then
            // requests with pendingPermissionRequest as the code, so codes 1, 2 and 3 come back as
            // the sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio621873.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // A negative answer or dismissal drops the pending request.
                                    pendingPermissionRequest = -1;
                                    pendingPermissionItem = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With storage permission already granted the sound is applied at once and the pending
            // values are cleared, as onRequestPermissionsResult does in the other path.
            switch (requestCode) {
                case 1:
                    applySound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    applySound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    applySound(pos, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Records the pending request, then offers to open the system write-settings screen for this
     * package. Its result returns in onActivityResult with REQUEST_WRITE_SETTINGS (50), which
     * continues with setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, final int pos) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = pos;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Must match the app's own package name for the settings screen to
                            // show this app's toggle.
                            Uri uri = Uri.parse("package:com.mivorio.dev731714.app805204");
                            intent.setData(uri);
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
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
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
            });
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the position is valid, the item
     * is not a live stream, and, for ringtones only, that the device has phone service. Then it
     * hands the item, folder and type to SetRingtoneService. Example: a notification sound on a
     * tablet without phone service passes, because only TYPE_RINGTONE needs it.
     */
    private void applySound(int pos, final int deviceRingtone)
    {
        boolean mounted = isStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem currentItem = null;
                if (playlist.isValidIndex(pos)) {
                    currentItem = playlist.getItem(pos);
                }
                if (currentItem != null) {
                    if (!currentItem.type.isLiveStream()) {
                        if (hasPhoneService() || deviceRingtone != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent;
                            // The folder goes along with the item so the service can locate the
                            // track the same way onPrepareDialog builds asset paths.
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", currentItem);
                            intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", deviceRingtone);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // The error text names which sound could not be set, using getSoundLabel.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundLabel(deviceRingtone)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(deviceRingtone)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display labels; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSoundLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Builds the share line. Example: title "Song", artist "A", no album, year "1999" and a URL
     * give "Song (A, 1999)", a space and the URL, then wrapped in listening_to. Without a title
     * the URL alone is used; a null item formats listening_to with an empty string.
     */
    private String getListeningToText(AudioItem currentItem) {
        String text = "";
        if (currentItem != null) {
            final String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String result = title;
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // non-empty, and the present ones are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    result += " (";
                    if (hasArtist) {
                        result += artist;
                        if (hasAlbum) {
                            result += ", " + album;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasAlbum) {
                        result += album;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (currentItem.hasUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += currentItem.url;
                }
                text = result;
            } else {
                String url = currentItem.url;
                if (url != null && url.length() > 0) {
                    text = currentItem.url;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * One listener serves both buttons and branches on which; Back or an outside touch calls the
     * cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener ok, DialogInterface.OnCancelListener cancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, ok)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission; a grant applies the stored row with the
     * matching RingtoneManager type. An empty grantResults array, as with an interrupted request,
     * counts as a denial.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including ones passed to super.
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Only for expandable lists: a list the manager last expanded is expanded again, and a saved
     * one is reloaded with a 24-hour maximum age. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio621873_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume()
    {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info fields, the dialog's scroll position while it is showing, the spinner
     * and refresh flags, and the title. The keys must match the reads in onCreate.
     */
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingContextItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingContextItem);
        }
        outState.putString("LastBad7Html",  lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is taken from the live view only while the dialog is showing;
        // otherwise the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio and cache services unless already bound, and
     * registers each local receiver only if its field is null, which onStop resets. audioService
     * is not cleared by onStop, so the final updatePlaybackUi may still use the previous binding's
     * reference until the new connection arrives.
     */
    @Override public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while onServiceConnected is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            this.bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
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
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Sets the controls from current state right away, without waiting for a broadcast.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters every receiver. Cached views are cleared
     * so the next start finds fresh ones, and the spinner is hidden.
     */
    @Override public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio621873_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        stopBlinking();
        // Clearing titleView and seekBar also ends the progress updater chain at its next tick.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Takes the service from the binder, refreshes the controls, then reconciles playlists. An
     * empty service gets this playlist; if the service already holds the same playlist, the
     * activity adopts the service's object so both share one index and state. Pending auto-play
     * runs under the stopped, or paused-on-another-list, rule.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            isSeekLoggingEnabled();

            // A paused service on this list starts the blinking time display.
            if (audioService != null && isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist list = audioService.getPlaylist();
                if (list == null || list.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                } else if (playlist.isSamePlaylist(list)) {
                    // From here on playlist and the service's list are one object, which
                    // setShuffleMode relies on to avoid shuffling twice.
                    playlist = list;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoPlayEnabled());
                    isAutoPlayEnabled();
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(list);
                    }
                }
                isAutoPlayEnabled();
                // Same rule as refreshAdapter: play if stopped, or if paused on a different list.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Icons follow the stored modes rather than the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its last reference.
        @Override public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at audio_cache.dat and merges Audio621873_cache.dat into it, then
     * runs a sync so row cache states match the files on storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile(AD_NAME + "_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio621873.this;
            cacheSyncTask.execute();
            isAutoPlayEnabled();
        }

        @Override public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheBinding = null;
            isAutoPlayEnabled();
        }
    };

    /**
     * SEQUENTIAL resets the shuffle drawable and uses the tint colour; SHUFFLE keeps the current
     * drawable and uses primaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; ONE_TRACK and ALL_TRACKS are drawn in
     * primaryColor, OFF in the tint colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The next setColorFilter call replaces this filter, so the icon ends up in
                    // primaryColor with SRC_IN.
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; the primary colour is then applied
     * to the controls either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor)
    {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null) {
                view.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(primaryColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means: resolve the primary colour from the toolbar theme attribute. If that attribute is
     * unset (0), the previous primaryColor stays. The tint is the theme's secondary colour for
     * that primary, or the primary itself without a theme. Transport buttons and times use
     * primary; shuffle and repeat use the tint until update*Icon recolours them.
     */
    private void applyToolbarColor(int primaryColor) {
        if (primaryColor == -1) {
            final int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (tbTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, tbTheme));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        this.tintColor = this.primaryColor;
        final int tbTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (tbTheme != 0) {
            this.tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, tbTheme), this.primaryColor);
        }
        final ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        final TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        final ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's playlist with
     * the stored modes, sync it to the service, refresh the list and icons, and hand it to the
     * service when that had no list or this one. LOADED also saves it back; EXPANDED hides the
     * spinner. NOT_LOADED starts an expansion; ERROR with ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the
                // list the screen showed until now.
                final boolean isServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newList = Audio621873_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before refreshAdapter so the new list already
                    // carries the service's current index and state when rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the reloaded list back to PLAYLIST_FILE.
                    savePlaylist();
                    if (isServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isStateLoggingEnabled();
                    updatePlaybackUi();
                    isSeekLoggingEnabled();
                    if (audioService != null && isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                    isAutoPlayEnabled();
                }
            } else if ("com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old file falls back to a full expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean isServicePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newList = Audio621873_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoPlayEnabled();
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.Audio621873.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException for a status name not in
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from audio service broadcasts, ignoring all of them unless the service
     * is playing this screen's playlist. State changes set buttons, blinking and times, then
     * redraw rows; position changes move the seek bar; now-playing text and errors go to the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isServicePlaylistCurrent()) {
                return;
            }
            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant; a null or unknown name makes
                // valueOf throw.
                switch (AudioService.PlayerState.valueOf(state)) {
                    // Stopped resets the seek bar and time and blanks a real track title, keeping
                    // no_track as is.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full updatePlaybackUi restarts the progress updater for the new playback.
                    case Playing:
                        isStateLoggingEnabled();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Preparing already shows the pause button and the new title, so the controls
                    // respond before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // Redrawn after every state change so each row's playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    isSeekLoggingEnabled();
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingLoggingEnabled();
                String title = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, a real title on screen is blanked
                // instead of replaced, so a late broadcast doesn't bring back the old title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the creator before execute; doInBackground reads the activity's fields from the
         * worker thread.
         */
        Audio621873 activity;

        /**
         * For each track with a cache entry, the cached flag is matched to whether storage is
         * enabled and the file exists, queued items are downloaded when auto-download is on, and
         * stale playing marks become STOPPED. The service's current track then gets STREAMING,
         * PLAYING or PAUSED. Without a service only the file checks run. Returns whether anything
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            AudioService audioService = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrentList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, playingItem is AudioItem.empty();
                    // isPlayingTrack is only used together with isCurrentList, so the result for
                    // other lists doesn't matter.
                    AudioItem playingItem = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // The cancel check lets onStop end a long scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            boolean isPlayingTrack = track.matches(playingItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A track marked cached loses the flag when caching is disabled or
                                // its file is gone.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet flagged is flagged when its file
                                    // exists, or reset to NONE when the file is gone.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentList || !isPlayingTrack)) {
                                    // Only the track the service is actually playing may stay in
                                    // PLAYING or STREAMING.
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentList && isPlayingTrack) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A stopped service leaves the current track's state
                                    // untouched.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags are checked against the files on
                    // storage.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String url = track.url;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    // Entries that are neither cached nor DOWNLOADED need no file
                                    // check.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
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
            // The rows are redrawn on the UI thread only when a state changed and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Texts shown by the track info dialog; showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog reads them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Dialog scroll offset, captured in onSaveInstanceState and re-applied by onPrepareDialog's
     * posted runnable.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is showing; set by showTrackInfo and cleared by the dialog's OK
     * and cancel handlers.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The row whose info is being fetched; saved as GettingTrackInfo so a recreated progress
     * dialog restarts the fetch.
     */
    AudioItem pendingContextItem;
    /**
     * The running fetch task, cancelled by the progress dialog's cancel and in onDestroy, and
     * cleared by showTrackInfo.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile because it is read across threads; shouldFetchMetadata compares stream URLs against
     * it.
     */
    volatile String lastBadHtml;

    /**
     * Created with the activity on the main thread, so every posted runnable runs on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * A static entry point that lets code outside this class reach the private showTrackInfo.
     */
    static void showStreamMetadata(Audio621873 audio, AudioItem item, TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Clears the task state at once, then on the UI thread removes the progress dialog, builds the
     * title and shoutcast text, fills the dialog fields and shows the info dialog. With metadata,
     * the title is the item title, two line breaks and the song title. The shoutcast block lists
     * status, listeners, peak, max and bitrate.
     */
    private void showTrackInfo(final AudioItem currentItem, final TrackMetadata trackMetadata)
    {
        metadataTask = null;
        pendingContextItem = null;
        if (handler != null) {
            handler.post(new Runnable()
                {
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                        String shoutcastInfo = "";
                        String title = null;
                        TrackMetadata metadata = trackMetadata;
                        // Compared by reference with TrackMetadata.empty(); in that case, or with
                        // null, only the item title is shown and the shoutcast section stays
                        // hidden.
                        if (metadata == null || metadata == TrackMetadata.empty()) {
                            title = currentItem.title;
                            shoutcastInfo = "";
                        } else {
                            final String eol = System.getProperty("line.separator");
                            final String shoutcastTitle = metadata.getSongTitle();
                            if (shoutcastTitle.length() > 0) {
                                title = currentItem.title + eol + eol + shoutcastTitle;
                            } else {
                                title = currentItem.title;
                            }
                            // A status of 0 shows offline; any other value shows online.
                            final String statusText = metadata.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                            shoutcastInfo = statusText + eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol + getString(R.string.metadata_bitrate, metadata.bitrate);
                        }
                        trackInfoTitle = title;
                        // Artist, album and year are blanked, so onPrepareDialog hides those
                        // sections for fetched track info.
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = shoutcastInfo;
                        trackInfoDescription = currentItem.description;
                        // A new result always opens scrolled to the top.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        shouldFetchMetadata(currentItem.url);
                    }
                });
        }
    }

    /**
     * Each tick flips the current-time view between visible and invisible while the player is
     * paused. It is started on Paused and stopped by stopBlinking, which leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                // Without a cached time view the tick does nothing and timeVisible keeps its
                // value.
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
}
