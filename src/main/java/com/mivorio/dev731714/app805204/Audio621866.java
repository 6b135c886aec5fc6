/*
 * Shows one fixed list of audio tracks in a RecyclerView and controls its playback through a bound
 * AudioService, with AudioCacheService tracking downloads. In onCreate the playlist either comes
 * from Audio621866_PlaylistManager, which is started with LOAD or EXPAND intents and answers
 * through local broadcasts, or is built directly from resource arrays; the playlist field is then
 * handed to the service with setPlaylist. onStart binds both services and registers four
 * receivers, and onStop undoes that. Service broadcasts and a one-second polling runnable keep the
 * seek bar, times, title and play/pause buttons current, while repeat and shuffle modes persist in
 * SharedPreferences.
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
 * The activity is its own click listener for the transport buttons and the row click and row
 * context-menu listener for PlaylistAdapter, so onClick, onItemClick and onCreateItemContextMenu
 * below all receive events from views and rows built here.
 */
public class Audio621866 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set once in onCreate and then treated as non-null by many methods, such as playTrack and the
     * state-change receiver, which call recyclerView.getAdapter() without a null check.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by saveListPosition and restoreListPosition to store and reapply the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The text and seek bar views are looked up lazily by the setters and refreshPlaybackUi;
     * onStop nulls titleView and seekBar so they are found again in the current layout after a
     * restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    /**
     * Passed to ActivityIndex.getTitle to build the fallback share text when no track text is
     * available.
     */
    int colorIndex = -1;
    /**
     * The list shown in the RecyclerView and handed to AudioService; it is replaced when the
     * playlist manager reports a load or expansion and when the service turns out to hold the same
     * playlist already.
     */
    private Playlist playlist;
    private PlaylistLoader cacheListener;
    /**
     * Together with pendingTrackIndex, remembers which sound type was asked for (1 ringtone, 2
     * notification, 3 alarm) and for which row, across permission dialogs and the system settings
     * screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; the share action flag decides whether the toolbar share
     * item is kept.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareAction = true;
    private boolean showShareOption = true;
    /**
     * Obtained in onCreate, before onStart registers the receivers with it, so the receivers only
     * see broadcasts sent through LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a null value means it is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTitleText, kept even when the title view is missing so it can be
     * saved in onSaveInstanceState and compared with the no_track string before overwriting the
     * title.
     */
    private String statusText;
    /**
     * Flipped by the blink runnable on every tick so the elapsed time alternates between visible
     * and invisible while paused.
     */
    private boolean blinkVisible = false;
    /**
     * One Toast instance reused by showToast, which only changes its text and shows it again.
     */
    private Toast toast = null;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity; showTrackInfo and the dialog code post their UI work through it.
     */
    private final Handler handler = new Handler();
    private static boolean firstLaunch = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * True on a fresh launch that did not come from a notification; consumed once, when both a
     * playlist and a connected service exist, to start track 0 if the service is idle.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity is kept for a configuration change and reset to false in onPause.
     */
    private boolean configurationChanging;
    /**
     * The display rotation read in onCreate.
     */
    private int screenRotation = -1;
    /**
     * Present only after onCreateOptionsMenu ran with needRefreshAction set; until then
     * refreshAnimating remembers that an animation was requested so the menu code can start it
     * late.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; controls loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;

    /**
     * State of the track info dialog (id 2). It lives in fields and is written to the saved
     * instance state so the dialog can be refilled after the activity is recreated.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while the progress dialog (id 3) is showing;
     * onPrepareDialog reads it to start the fetch.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch task; cancelled by the progress dialog's cancel listener and in onDestroy.
     */
    TrackInfoTask metadataLoader;
    /**
     * A URL compared by isNewHtml; volatile so a value written by one thread is seen by the
     * others.
     */
    volatile String lastBadHtml;
    /**
     * Inflated in onCreateDialog(2); onPrepareDialog fills its sections and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing the maximum age
     * along; the answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. onCreate passes 86400000 ms (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // create intent to Load the playlist
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621866.PlaylistManager.action.LOAD", null, this, Audio621866_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621866_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the playlist manager's broadcasts; registered in onStart for the LOADED,
     * NOT_LOADED, SAVED, EXPANDED and ERROR actions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app805204.Audio621866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: the new list may be given to the
                // service only when the service holds no playlist or holds the same playlist as
                // the one currently shown, so a list from elsewhere that is playing is not
                // displaced.
                boolean bindService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                
                // The modes are read before the swap so the user's saved choices are written onto
                // the freshly loaded list instead of whatever the file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                // The loaded list arrives through the manager's static holder, not through the
                // broadcast intent.
                Playlist playlistFromService = Audio621866_PlaylistManager.getCurrentPlaylist();
                if (playlistFromService != null) {
                    playlist = playlistFromService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncLoadedPlaylist runs before the view refresh so the adapter already sees
                    // the service's current index and player state on the new object.
                    syncLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager, with the current modes and
                    // synced index included.
                    savePlaylist();
                    if (bindService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    
                    // Updates the seek bar and buttons, and restarts the time blinking when the
                    // service is paused on this list, since blinking stops whenever the UI is
                    // reset.
                    refreshPlaybackUi();
                    if (audioService != null && isServicePlaylistCurrent()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev731714.app805204.Audio621866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is rebuilt from the resource arrays by the
                // manager.
                expandPlaylist();  
            }
            else if ("com.mivorio.dev731714.app805204.Audio621866.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the LOADED branch, but without savePlaylist, since the expand
                // request already asked the manager to save after expanding.
                boolean bindService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                
                Playlist playlistFromService = Audio621866_PlaylistManager.getCurrentPlaylist();
                if (playlistFromService != null) {
                    playlist = playlistFromService;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (bindService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                
                // Ends the refresh animation whether or not a playlist came back.
                stopRefreshAnimation();

            }
            else if ("com.mivorio.dev731714.app805204.Audio621866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                
            }
            else if ("com.mivorio.dev731714.app805204.Audio621866.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING needs handling here, to end the animation started by
                // expandPlaylist. valueOf throws IllegalArgumentException if the extra is not a
                // PlaylistStatus constant name.
                final String statusString = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    /**
     * Brings a freshly loaded list in line with what the service is doing, then hands it to the
     * service. When the service holds a different playlist the method returns without touching the
     * service. Otherwise the current index is taken from the service's copy if that index still
     * points at the service's current item, else found in the new list by item and then by URL.
     * Example: the service plays item X, its copy says index 4 but item 4 is not X, and the new
     * list has X at 5; the new list's current index becomes 5.
     */
    private void syncLoadedPlaylist(Playlist localPlaylist) {
        if (audioService != null && localPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the list comparisons below.
                Playlist.prepare();
                // When the two lists are equal no index search is needed; only the player state is
                // copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(localPlaylist)) {
                        return;
                    }
                    int localCurrentIndex = servicePlaylist.getCurrentIndex();
                    // A stale index (-1, or pointing at a different item than the one playing)
                    // forces a search of the new list.
                    if (localCurrentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(localCurrentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            localCurrentIndex = localPlaylist.indexOf(audioItem);
                            if (localCurrentIndex == -1) {
                                localCurrentIndex = localPlaylist.indexOfUrl(audioItem.url);
                            }
                        }
                        else {
                            // The service has no current item, so -1 leaves the new list's index
                            // untouched below.
                            localCurrentIndex = -1;
                        }
                    }
                    // Only a valid index is applied; a failed search keeps whatever index the
                    // loaded list already had.
                    if (localPlaylist.isValidIndex(localCurrentIndex)) {
                        localPlaylist.setCurrentIndex(localCurrentIndex);
                    }
                }

                // Copies the live player state so rows draw the right play/pause state on the new
                // object.
                localPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist at all, so a service with an empty
            // slot is always given this list.
            audioService.setPlaylist(localPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    /**
     * Asks the playlist manager to build the list from the four resource arrays. The empty
     * expander is placed in the manager's static holder first so the service fills that object.
     * SAVE_AFTER_EXPANDING makes the manager save the result, and PLAYLIST_EXPANDED or ERROR
     * answers.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621866.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621866_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio621866/playlist_5";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The activity's class name is used as the playlist id.
        expander.playlistId = getClass().getName();
        Audio621866_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621866_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621866_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621866_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621866_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621866_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts immediately, or is remembered in refreshAnimating until the options menu exists.
        startRefreshAnimation();
    }
    
    /**
     * Puts the current playlist into the RecyclerView, restores the scroll position and, with a
     * connected service, consumes any pending auto-play request once. Auto-play starts only when
     * the service is stopped, or paused on a different list, so returning to this screen does not
     * restart a track the user paused. Example: autoPlayTrack 3 with the service paused on this
     * same list plays nothing, but both flags are still cleared.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, as item click listener and as
            // context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio621866));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Reapplies the row index saved by saveListPosition.
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    }
                    else if (audioService.isPaused() && !sameList) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    }
                    else if (audioService.isPaused() && !sameList) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // A playlist that arrives after the cache service connected is synced here.
            if (audioCacheService != null) {
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio621866.this;
                cacheSyncTask.execute();
            }
        }
    }
    
    /**
     * The check used by the receivers and the UI code to decide whether the service's playback
     * belongs to this activity's list; false while the service is not connected or no playlist
     * exists.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE; separate from getPreferences, which holds this
     * activity's list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns null only when no preferences object is returned; a missing key yields OFF. valueOf
     * throws if the stored text is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatName);
        }
        return repeatMode;
    }
    
    /**
     * Same pattern as getSavedRepeatMode, with SEQUENTIAL as the default for a missing key.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
        }
        return shuffleMode;
    }

    /**
     * Precedence is saved preference, then the playlist's mode, then the service's mode, then OFF.
     * Because a missing key already yields OFF, the later fallbacks apply only when no preferences
     * are available. Example: nothing saved yet and a playlist set to ALL_TRACKS still gives OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same precedence as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the local list, redraws the indicator, then persists it
     * with commit, which writes synchronously so the next getRepeatMode call reads the new value.
     * A null or empty message shows no toast, which the options menu uses.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // save the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on both lists and, for SHUFFLE, shuffles the local one. The service's list is
     * shuffled separately only when it does not already have the local list's order, so when the
     * service holds the very same object it is not shuffled twice. Switching to SEQUENTIAL here
     * only sets the mode field and then persists it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // save the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the saved row index (default 0) from the activity's private preferences and scrolls
     * there.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int pos = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Registered in onStart for the cache service's STATUS_CHANGE broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts from AudioService to the controls and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // get the intent action
            String action = intent.getAction();

            // Skipping broadcasts about another list keeps another activity's playback from
            // driving this screen's controls.
            if (!isServicePlaylistCurrent()) {
                // ignore broadcasts unless the service is playing this activity's playlist
                return;
            }

            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                // player state change
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlayerState constant name; valueOf throws otherwise.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // The seek bar is looked up again because onStop nulls it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi reloads duration, position and title and restarts the
                        // one-second polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // change the play/pause icon(s)
                        updatePlayPauseButtons(false);

                        // blink the elapsed time
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // A new track is loading, so the title shows the service's text while position
                    // and time are reset.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                
                // Redraws every row so the row playback state follows the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                // playback position change
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // refreshPlaybackUi takes from getDuration.
                    int position = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now playing text change
                // get the new text and update the title view with it
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text while stopped is replaced by an
                // empty title unless no_track is what is showing. Example: stopped with title
                // "Song A" and new text "Song B" gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
                
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it is.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }
    
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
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
     * Each tick shows or hides the elapsed time and flips blinkVisible; the tick timing belongs to
     * BlinkTimer. Started when the player pauses and halted by stopBlinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position into the seek bar and current time. It reposts itself after 1000
     * ms only while the service is playing, so polling ends on its own after a pause or stop; a
     * position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * serviceBindRequested stops onStart and playTrack from calling bindService again while a bind
     * is in flight; both flags are reset together when onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    /**
     * Binding to AudioService; once connected it reconciles the service's playlist with this
     * activity's list and handles pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            // the audioService variable now refers to the audio service
            audioService = (AudioService) ((ServiceBinder)svc).serviceRef.get();

            serviceBound = true;

            // Runs first so controls reflect whatever the service is already doing.
            refreshPlaybackUi();
            
            if (audioService != null && isServicePlaylistCurrent()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            
            if (playlist != null) {
                if (audioService != null) {
                    Playlist localPlaylist = audioService.getPlaylist();
                    // A service with no list or an empty one is given this list without auto-play.
                    if (localPlaylist == null || localPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else {
                        // When the service already holds the same playlist, its copy replaces the
                        // local one so both sides share one object with the live index and state.
                        boolean replacePlaylist = playlist.isSamePlaylist(localPlaylist);
                        if (replacePlaylist) {
                            // same playlist - use the service's copy
                            playlist = localPlaylist;
    
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
    
                            // The adapter may not exist yet when the playlist arrived before any
                            // view refresh; then nothing is swapped.
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(localPlaylist);
                            }
                        }
                    }
                    
                    // Computed after any adoption above; same rule as refreshPlaylistView: play
                    // only when stopped, or paused on another list.
                    boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    if (autoPlayTrack >= 0) {
                        if (mayAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        // Cleared even when nothing was played so the request fires at most once.
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        if (mayAutoPlay) {
                            playTrack(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
            
            // The indicators are redrawn because getShuffleMode and getRepeatMode may now fall
            // back on the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to AudioCacheService; once connected it selects the cache files and starts a sync
     * pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder svc) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)svc).serviceRef.get();
            cacheServiceBound = true;
            // Switches to audio_cache.dat, then merges this activity's own cache file into it.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio621866_cache.dat");
            // refreshPlaylistView starts the same task when a playlist arrives, so the sync runs
            // whichever of playlist and cache service comes last.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio621866.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheListener = null;
        }
    };

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the secondary color; SHUFFLE keeps the current icon and
     * uses the primary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; setAsSound checks it first.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * OFF draws the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the plain icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Selects a row and starts it in the service. The adapter's item at the index must exist, and
     * with no connected service only the local index changes. The play intent carries TRACK_INDEX;
     * if the service is not bound yet, the same intent is used to bind, otherwise the UI is
     * refreshed from the service at once.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                // The service receives this list before the play command, so TRACK_INDEX refers to
                // this list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
    
                // start the play service
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
                startService(intent);
    
                // manually invalidate the internal title
                titleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // retrieve the Playlist and other info from the service
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Both colors are replaced by applyToolbarColors, which onCreate calls with -1.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;

    /**
     * A value of -1 means no palette color, and the primary color of the toolbar theme is used instead.
     * The secondary color defaults to the primary one and is dimmed through the toolbar theme when
     * one is set.
     */
    private void applyToolbarColors(int primary) {
        // With -1 and no toolbar theme, primaryColor keeps its previous value.
        if (primary == -1) {
            final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        }
        else {
            primaryColor = primary;
        }
        // The secondary color starts equal to the primary and only a toolbar theme changes it.
        secondaryColor = primaryColor;
        
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarThemeId), primaryColor);
        }
        
        // The transport buttons, title and times use the primary color; the shuffle and repeat
        // indicators use the secondary color.
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView title = (TextView)findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(primaryColor);
        }
        
        TextView time = (TextView)findViewById(R.id.time_current);
        if(time != null) {
            time.setTextColor(primaryColor);
        }
        
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if(totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise refreshAnimating
     * records the request and onCreateOptionsMenu calls this again.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Also clears a pending request, so a menu created later does not start an animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the seek bar, times, title and buttons from the service. When the service plays
     * this list, the seek bar is enabled, takes duration and position, starts polling while
     * playing and gets a listener that seeks on user drags. Otherwise the controls are reset to
     * 0:00 and the no_track title. Example: duration -1 shows a total of 0:00.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop nulls the cached reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // update the seek bar
                    seekBar.setMax(audioService.getDuration());
    
                    // update the now playing title view if necessary
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
    
                    int position = audioService.getPosition();
                    String currentTimeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
    
                    int duration = audioService.getDuration();
                    String totalTimeText;
                    if (duration != -1) {
                        totalTimeText = TimeFormatter.format(duration);
                    }
                    else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);
    
                    if (audioService.isPlaying()) {
                        // the service is playing
                        // update the seek bar and current time text periodically
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
    
                // set the seek bar's change listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlaylistCurrent()) {
                                    audioService.seekTo(progress);
                                }
                                String currentTimeText = TimeFormatter.format(progress);
                                setCurrentTimeText(currentTimeText);
                            }
                        }
                    }
    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
    
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // nothing from this playlist is playing
                // disable the seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
    
                updatePlayPauseButtons(false);
    
                String currentTimeText = "0:00";
                setCurrentTimeText(currentTimeText);
    
                String totalTimeText = "0:00";
                setTotalTimeText(totalTimeText);
                setTitleText(getString(R.string.no_track));
    
                stopBlinking();
    
                // Redraws the rows so none of them keeps a playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blink and forces the time visible so a pause blink cannot leave it hidden; nothing
     * happens while the time view has not been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Stores the text before touching the view so statusText stays correct even when the view is
     * missing.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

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
     * Exactly one of play and pause is visible: pause only when playing and the service's list is
     * this one.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isServicePlaylistCurrent();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True when there is no TelephonyManager or the phone type is anything but NONE. Example: a
     * device reporting PHONE_TYPE_NONE returns false, which hides the ringtone entry and blocks
     * setting a ringtone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * Maps the three RingtoneManager types to display names for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(id);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. With storage permission
     * granted the sound is set at once and the pending values cleared. Otherwise the system
     * request is made, after an explanation dialog when Android asks for a rationale; the answer
     * arrives in onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio621866.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Try again
                                ActivityCompat.requestPermissions(Audio621866.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };

                showConfirmDialog(message, clickListener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for ringtones; each failure shows its own toast. On success SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it returns
     * true.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Request code for the system write-settings screen; onActivityResult matches it.
     */
    private static final int REQ_CODE_WRITE_SETTINGS = 50;
    /**
     * Stores the pending request, then explains and, on OK, opens the system write-settings screen
     * for this package; onActivityResult retries when it returns.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                        startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
               .setPositiveButton(android.R.string.ok, clickListener)
               .setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(cancelListener)
               .create().show();
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Handles the transport buttons and indicators. Play hands this list to the service and starts
     * the current index; previous and next go to the service only when it plays this list,
     * otherwise they move the local index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the play request asks for track 0.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    final String eventName = getEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isServicePlaylistCurrent()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(Audio621866.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isServicePlaylistCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast toast = Toast.makeText(Audio621866.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE.
                Playlist.ShuffleMode localShuffleMode = getShuffleMode();
                if (localShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // change to repeat current track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        // change to no repeat
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        // change to repeat all tracks
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        final String eventName = getEventName();
        final String activityTitle = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row index; -1 is passed to the superclass.
        int trackIndex = item.getItemId();
        Intent intent;
        if (trackIndex !=  -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                // For each sound type, permission to write system settings is checked before
                // storage permission.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackIndex);
                        }
                        else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Shares the row's text, with the activity title as fallback, through an
                // ACTION_SEND text chooser.
                case 4:
                    if (showShareOption) {
                        if (playlist != null) {
                            AudioItem cur = playlist.getItem(trackIndex);
                            if (cur != null) {
                                String sendText = buildNowPlayingText(cur);
                                if (sendText.length() == 0) {
                                    String appTitle = ActivityIndex.getTitle(this, colorIndex);
                                    sendText = getString(R.string.listening_to, appTitle);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sendText);
                            }
                            else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
                // the actual fetch.
                case 6:
                    // AudioItem metadata
                    if (playlist != null) {
                        AudioItem cur = playlist.getItem(trackIndex);
                        if (cur != null) {
                            gettingTrackInfoItem = cur;
                            showDialog(3);
                        }
                    }
                    break;
                
                // Download and then play from local storage: a PLAY intent for this track is
                // wrapped in a PendingIntent and given to the cache service, together with a
                // PendingIntent that reloads this playlist through the manager.
                case 11:
                    if (playlist != null) {
                        AudioItem cur = playlist.getItem(trackIndex);
                        
                        // play from local storage
                        if (cur != null && cur.isDownloadable() && !cur.type.isLiveStream()) {
                            // A fresh request code keeps each PendingIntent distinct, since
                            // intents that differ only in extras would otherwise match an existing
                            // PendingIntent.
                            int playPendingRequestCode = IdGenerator.next();
                            Playlist localPlaylist = playlist;
                            String autoplayTitle = cur.title;
                            
                            intent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                            if (localPlaylist != null) {
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", localPlaylist.id);
                            }
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621866_PlaylistManager.getActionPrefix());
                            if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", autoplayTitle);
                            }
                            
                            Intent loadPlaylistIntent = Audio621866_PlaylistManager.createLoadIntent(this, "Audio621866_playlist.json");
                            final PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, playPendingRequestCode, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadAudio(cur.url, false, true, pendingIntent);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", cur.url);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                
                                final String eventName = getEventName();
                                final String activityTitle = getActivityTitleForAnalytics();
                            }
                            else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                // Stream-and-cache: downloads without auto-play, directly or through a DOWNLOAD
                // intent.
                case 12:
                    if (playlist != null) {
                        AudioItem cur = playlist.getItem(trackIndex);
                        
                        // stream and cache
                        if (cur != null && cur.isDownloadable() && !cur.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                final Intent downloadIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", cur.url);
                                downloadIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                audioCacheService.download(cur.url);
                            }
                        }
                    }
                    break;
                // Cancelling is only possible with a bound cache service.
                case 13:
                    // cancel download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem cur = playlist.getItem(trackIndex);
                            if (cur != null) {
                                audioCacheService.cancelDownload(cur.url);
                            }
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(trackIndex);
                    final String eventName = getEventName();
                    final String activityTitle = getActivityTitleForAnalytics();
                    break;

                // Pauses only when the service plays this list and the row is its current track.
                case 16:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                // pause the track
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Same condition as pause, sending the stop action instead.
                case 17:
                    if (audioService != null) {
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                // stop the track
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Restart: for the current track of this list the service seeks to 0; for any row
                // the cached progress is reset to 0 when the cache service is bound. Rows are
                // redrawn only when something changed.
                case 18:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean cacheStateChanged = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                                // restart the track from the beginning
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                                }
                                cacheStateChanged = true;
                            }
                            else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                                    cacheStateChanged = true;
                                }
                            }
                            
                            if (cacheStateChanged) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly or through a DELETE intent when the cache
                // service is not bound.
                case 19:
                    // delete download
                    if (playlist != null) {
                        AudioItem cur = playlist.getItem(trackIndex);
                        if (cur != null) {
                            if (audioCacheService == null) {
                                final Intent deleteIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", cur.url);
                                startService(deleteIntent);
                            }
                            else {
                                audioCacheService.deleteCached(cur.url);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }
        return true;
    }
    
    /**
     * Clears the loader state at once, then builds the dialog text on the handler's thread. With
     * metadata, the title is the item title, a blank line and the song title, followed by status,
     * listener counts and bitrate lines; artist, album and year are cleared and the description
     * comes from the item. Finishes by replacing the progress dialog with the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataLoader = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    String st = "";
                    // Null or the empty metadata value leaves only the item title and an empty
                    // details text.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        StringBuilder sb;
                        if (metadata.getSongTitle().length() > 0) {
                            sb = new StringBuilder(); 
                            sb.append(item.title);
                            sb.append(nl);
                            sb.append(nl);
                            sb.append(metadata.getSongTitle());
                            trackInfoTitle = sb.toString();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder stringBuilder = new StringBuilder();
                        // A non-zero status selects the online text, zero the offline text.
                        stringBuilder.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        stringBuilder.append(nl);
                        stringBuilder.append(getString(R.string.metadata_current_listeners, new Object[] {Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}));
                        stringBuilder.append(nl);
                        stringBuilder.append(getString(R.string.metadata_peak_listeners, new Object[] {Integer.valueOf(metadata.peakListeners)}));
                        stringBuilder.append(nl);
                        stringBuilder.append(getString(R.string.metadata_max_listeners, new Object[] {Integer.valueOf(metadata.maxListeners)}));
                        stringBuilder.append(nl);
                        stringBuilder.append(getString(R.string.metadata_bitrate, new Object[] {Integer.valueOf(metadata.bitrate)}));
                        st = stringBuilder.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = st;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }
    
    /**
     * True unless the URL is null or equals lastBadHtml.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for it.
     */
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
    }
    
    /**
     * Reconciles cache records with the files on disk and the player state, off the UI thread. A
     * record flagged cached loses the flag when caching is off or its file is gone; a DOWNLOADED
     * record gains the flag if the file exists, else returns to NONE. With a service, queued items
     * are downloaded when auto-download is on, stale PLAYING or STREAMING rows become STOPPED and
     * the current row takes the live state; onPostExecute redraws when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    	Audio621866 activity;

    	@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object... args) {
			boolean changed = false;
			final Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				final boolean cacheEnabled = CacheSettings.isCacheEnabled();
				final boolean autoCache = CacheSettings.isAutoDownloadEnabled();

				final AudioService audioService = activity.audioService;
				if (audioService != null) {
					final boolean playingCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another list, the empty item is used for currentItem;
					// the branches below also test playingCurrentList before acting on it.
					final AudioItem currentItem = playingCurrentList ? audioService.getCurrentItem() : AudioItem.empty();

					final int count = playlist.size();
					for (int i = 0; i < count; i++) {
						// Checked for each item so cancel(true) from onStop ends the pass
						// promptly.
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String key = item.url;
							final boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.containsItem(key)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are fetched only when auto-download is on and the
								// item is downloadable and not a live stream.
								if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.url);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING) {
									if (!playingCurrentList || !isCurrentItem) {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current row's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused.
							if (playingCurrentList && isCurrentItem) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else {
									if (audioService.isPaused()) {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					// Without a connected audio service only the file and flag reconciliation
					// runs.
					final int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = playlist.getItem(i);
						if (item != null) {
							final String key = item.url;
							if (activity.audioCacheService.containsItem(key)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			// doInBackground returns the boxed changed flag, so the cast holds.
			boolean changed = (Boolean) result;
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
    }
	
    /**
     * The share item is forced into the toolbar with its icon, or removed. The refresh item is
     * kept only when needRefreshAction is set, and an animation requested before the menu existed
     * is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                	shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The shuffle items leave handled false, so they also reach the superclass; the repeat items
     * act only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        final int id = item.getItemId();
        // Always answers with the no_current_track toast.
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.refresh) {
            // Saves the scroll position first so refreshPlaylistView can return to it after the
            // list is rebuilt.
            saveListPosition();
            expandPlaylist();  
            final String eventName = getEventName();
            final String activityTitle = getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.share) {
            StringBuilder builder = new StringBuilder();
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                    builder.append(getString(R.string.listening_to, nowPlayingText));
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasUrl()) {
                    if (builder.length() > 0) {
                        builder.append(" ");
                    }
                    builder.append(audioItem.url);
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                String nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                builder.append(nowPlayingText);
            }
            
            String shareText = builder.toString();
            if (shareText.length() == 0) {
                String appTitle = ActivityIndex.getTitle(this, colorIndex);
                shareText = getString(R.string.listening_to, appTitle);
            }

            // share the now playing text
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(intent);

            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    
    /**
     * Formats title, then album, artist and year in parentheses, then the URL, and wraps the
     * result in listening_to. Example: title "Song", no album, artist "A", year "1999", URL "u"
     * gives "Song (A, 1999) u". With no title only the URL is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        StringBuilder builder = new StringBuilder();

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                builder.append(title);
                if (haveAlbum || haveArtist || haveYear) {
                	builder.append(" (");
                    if (haveAlbum) {
                        builder.append(album);
                        if (haveArtist) {
                            builder.append(", ");
                            builder.append(artist);
                        }
                        if (haveYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else if (haveArtist) {
                        builder.append(artist);
                        if (haveYear) {
                            builder.append(", ");
                            builder.append(year);
                        }
                    } else {
                        if (haveYear) {
                            builder.append(year);
                        }
                    }
                	builder.append(")");
                }
                if (audioItem.hasUrl()) {
                    if (builder.length() > 0) {
                    	builder.append(" ");
                    }
                    builder.append(audioItem.url);
                }
            } else {
                String path = audioItem.url;
                if (path != null && path.length() > 0) {
                	builder.append(audioItem.url);
                }
            }
        }

        return getString(R.string.listening_to, builder.toString());
    }

    /**
     * Once the ad layout is ready, a content ad is loaded into it.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // the ad layout is ready
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service (at most one pending request) and the cache service, registers the
     * four receivers only if they are not registered, then refreshes the controls. Binding is
     * asynchronous, so the playlist handover happens later in playbackConnection.
     */
    @Override
    public void onStart() {
        super.onStart();
        
        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            // bind to the audio service
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // create the audio service broadcast receiver
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheIntentFilter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheIntentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter();
            setRingtoneIntentFilter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter();
            playlistManagerIntentFilter.addAction("com.mivorio.dev731714.app805204.Audio621866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev731714.app805204.Audio621866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev731714.app805204.Audio621866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev731714.app805204.Audio621866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.mivorio.dev731714.app805204.Audio621866.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
        
        // update the playback UI
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services and unregisters every receiver. The cached title and seek
     * bar views are dropped so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio621866_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        if (serviceBound) {
            // unbind from the audio service
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            // unregister the audio service receiver
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopBlinking();

        // clean up
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The playlist must be placed in the manager's static holder before the SAVE intent is
     * started, because the service reads it from there.
     */
    private void savePlaylist() {
        // create intent to Save the playlist
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621866.PlaylistManager.action.SAVE", null, this, Audio621866_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621866_playlist.json");
        Audio621866_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Cancels a running metadata fetch and drops the service reference before the superclass runs.
     */
    @Override
    public void onDestroy() {
        
        // cancel the load AsyncTask if it's running
        if (metadataLoader != null) {
            metadataLoader.cancel(true);
            metadataLoader = null;
        }
        gettingTrackInfoItem = null;
        
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is saved on every pause so refreshPlaylistView can restore it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configurationChanging = false;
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
     * Checks the submenu entries that match the current modes. Example: SHUFFLE checks
     * shuffle_mode_on; OFF, or any mode not listed, checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu submenu = shuffleMenu.getSubMenu();
            if (submenu != null) {
                int menuId = R.id.shuffle_mode_on;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                }
                MenuItem item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu submenu = repeatMenu.getSubMenu();
            if (submenu != null) {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = submenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
	protected void onUserLeaveHint() {
	}

	/**
	 * For an expandable list, an EXPANDED status triggers a fresh expansion and a SAVED status a
	 * reload of the saved file with a 24-hour age limit.
	 */
	@Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio621866_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Codes 1, 2 and 3 set the pending track as ringtone, notification or alarm sound when the
     * first grant succeeded; the pending values are cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After the write-settings screen, the sound request is retried only when permission is now
     * held and both pending values are set; otherwise they are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_CODE_WRITE_SETTINGS) {
            // settings intent returned - try again
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Audio621866_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" argument.
        return parentChecker.isReachable(this, "material");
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * A track index from the launching intent's AutoPlayTrack extra, read only on a fresh launch;
     * -1 means none. Consumed once by refreshPlaylistView or the service connection.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Saves the track info dialog state, including its current scroll offset, plus the refresh
     * flags and the title text. The keys must match those read in onCreate, including
     * "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Prepares views, restores saved state and decides how the playlist is obtained. When the
     * playlist manager is idle, an expandable list is loaded from file and a fixed list is built
     * directly; when it is busy, only the flags are recomputed on a fresh start and the animation
     * is shown while it is expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio621866_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The controls are looked up after the stub is inflated, since they live in the inflated
        // layout.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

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

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo;
        // After recreation the track-info flags, texts and scroll offset are restored; an item
        // still being fetched counts as track info in progress.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                gettingTrackInfo = true;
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
                setTitleText(statusText);
            }
            
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }

        boolean fromNotification = false;
        Intent fromIntent = getIntent();
        if (fromIntent != null) {
            // Read only on a fresh launch, so recreating the activity does not play the track
            // again.
            autoPlayTrack = savedInstanceState == null ? fromIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = fromIntent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of track 0 is armed for fresh launches that do not come from a notification.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        
        if (!Audio621866_PlaylistManager.isLoading(this)) {
            // check if playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621866_track_types, R.array.Audio621866_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 0 is passed while track info is showing or being fetched,
                // otherwise 86400000 ms (24 hours).
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // the playlist is not expandable - create the static playlist
                Playlist.PlaylistExpander staticPlaylistExpander = new Playlist.PlaylistExpander(this);
                staticPlaylistExpander.name = "Audio621866/playlist_5";
                // The fixed list is built from the same four resource arrays the manager uses,
                // with the current modes and the class name as id.
                Playlist.PlaylistExpander withResources = staticPlaylistExpander.fromResources(this, R.array.Audio621866_track_files, R.array.Audio621866_track_titles, R.array.Audio621866_track_descriptions, R.array.Audio621866_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.playlistId = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistView();
            }
        }
        else {
            // the playlist manager is currently running

            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621866_track_types, R.array.Audio621866_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio621866_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // set the audio stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        
        // -1 takes the toolbar theme's primary color until onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }
    
    /**
     * A primary swatch color other than -1 becomes the music controls' background, and the second
     * color is passed to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int backgroundColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        
        applyToolbarColors(backgroundColor);
    }
    
    /**
     * Dialog 2 is the track info view, whose OK and cancel both clear showingTrackInfo; dialog 3
     * is an indeterminate progress dialog whose cancel stops a running fetch and removes itself.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater dialogInflater = LayoutInflater.from(Audio621866.this);
                trackInfoView = dialogInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Audio621866.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(Audio621866.this);
                dialog = progressDialog;                                                                          
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataLoader != null) {
                            metadataLoader.cancel(true);
                            metadataLoader = null;
                            gettingTrackInfoItem = null;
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

    /**
     * Dialog 2 fills the title and shows each of the artist, album, year, details and description
     * sections only when its text is non-empty, restoring the saved scroll offset after layout.
     * Dialog 3 starts the fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows track_has_no_title.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
                    }
                    else {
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
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the view has been laid out
                                // with its new text.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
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
            }
            
            case 3:
                final AudioItem itemToCheck = gettingTrackInfoItem;
                if (itemToCheck != null) {
                    // Live streams fetch their metadata unless the URL equals lastBadHtml, in
                    // which case the info dialog opens with empty metadata.
                    if (itemToCheck.type.isLiveStream()) {
                        // check the metadata
                        boolean newHtml = isNewHtml(itemToCheck.url);
                        if (newHtml) {
                            gettingTrackInfoItem = itemToCheck;
                            Audio621866Closure16 listener = new Audio621866Closure16(this, itemToCheck);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataLoader = fetchTask;
                            fetchTask.execute(new String[] {itemToCheck.url});
                        }
                        else {
                            showTrackInfo(itemToCheck, TrackMetadata.empty());
                        }
                    }
                    else {
                        gettingTrackInfoItem = itemToCheck;
                        Audio621866Closure17 listener = new Audio621866Closure17(this, itemToCheck);

                        // Assets are read through an AssetFileDescriptor; other items go to
                        // StreamInfoTask with their URL.
                        if (itemToCheck.isAsset()) {
                            // this is an asset
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataLoader = assetTask;
                            try {
                                String fileName = itemToCheck.url;
                                final String folderName = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is prefixed to the asset name.
                                // Example: folder "music" and URL "a.mp3" open "music/a.mp3".
                                if (folderName != null && !"".equals(folderName)) {
                                    fileName = folderName + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[] {fd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataLoader = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio621866Closure18(this, itemToCheck));
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            metadataLoader = streamTask;
                            streamTask.execute(new String[] {itemToCheck.url});
                        }
                    }
                }
                else {
                    // With no item to fetch, a closure for this activity is posted to the handler.
                    if (handler != null) {
                        handler.post(new Audio621866Closure19(this));
                    }
                }
                break;
        }
    }

}
