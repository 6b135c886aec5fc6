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

/**
 * The same instance is the click listener for the transport buttons and the row-click and
 * row-context-menu listener for PlaylistAdapter, so every user action on this screen ends up in
 * one of the methods below.
 */
public class Audio621900 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabledFlag = true;
    /**
     * One shared helper for all instances; isParentReachable asks it with the key "material"
     * whether the parent screen can be reached.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Resource id handed to ActivityIndex.getTitle when share text falls back to the page title;
     * it starts at -1.
     */
    int appLabelRes = -1;
    /**
     * Sound type waiting for a permission (1 ringtone, 2 notification sound, 3 alarm sound),
     * paired with pendingTrackIndex; -1 in either field means no request is pending, and every
     * grant, refusal or cancel path sets both back to -1.
     */
    private int pendingPermCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Default ARGB colors used until applyThemeColors runs; accentColor marks active controls
     * (play, pause, shuffle on, repeat on) and tintColor marks inactive indicators.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * Text last given to setTrackTitle, kept even when the title view is missing, saved in the
     * instance state and compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested stops onStart and
     * playTrack from issuing a second bindService while a bind is still pending; onStop clears
     * both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Switches for the entries offered by the row context menu and for the share action in the
     * toolbar; the ringtone entry also requires telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Content view of dialog 2, inflated once by onCreateDialog and filled by onPrepareDialog each
     * time the dialog is shown.
     */
    private View trackInfoView;
    private boolean timeVisible = false;
    private final Handler handler = new Handler();
    /**
     * Track info dialog contents; they are written by showTrackInfo and saved and restored across
     * recreation so dialog 2 can be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3; it is saved as a parcelable so a
     * fetch interrupted by recreation counts as restoring track info in onCreate.
     */
    AudioItem pendingItem;
    /**
     * Task fetching track info; it is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when showTrackInfo receives a result.
     */
    TrackInfoTask currentTask;
    /**
     * URL compared by hasNewHtml: a live stream whose URL equals this value is shown without
     * starting a metadata fetch.
     */
    volatile String lastBadHtml;
    private int displayRotation = -1;
    /**
     * Track index from the launch intent extra "AutoPlayTrack", read only on a fresh start; -1
     * means no request, and it is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation that did not come from a notification; the first time both a
     * playlist and the audio service are available, track 0 is played and the flag is cleared.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-progress request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is open; it is cleared by the dialog's OK and cancel handlers and, when
     * restored as true, forces a playlist reload with a zero age limit.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private PlaylistLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Background cache reconciliation started from refreshPlaylistView and from the cache service
     * connection; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Looked up lazily and kept, because updatePlayPauseButtons switches their visibility on every
     * state change.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent screen class names come from the string array resource activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio621900_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Dispatches on the view id. Play, pause and stop do nothing until the audio service is bound
     * and take their action strings from the service itself; previous and next drive the service
     * only when it holds this screen's playlist, and otherwise just move the local playlist
     * cursor.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService == null)
                return;
            // Handing the playlist over and resetting startIndex before sending the play intent
            // makes the service play this list from the playlist's current index, or from 0 when
            // there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            String action = audioService.getPlayAction();
            // The intent names the service's own class, so the action string and the receiving
            // component always come from the same bound instance.
            Intent playIntent = new Intent(action, null, this, audioService.getClass());
            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (id == R.id.pause) {
            if (audioService == null)
                return;
            String action = audioService.getPauseAction();
            Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
            startService(pauseIntent);
        }
        else if (id == R.id.stop) {
            if (audioService == null)
                return;
            String action = audioService.getStopAction();
            Intent stopIntent = new Intent(action, null, this, audioService.getClass());
            startService(stopIntent);
        }
        else if (id == R.id.prev) {
            // When the service is on another playlist (or not bound), previous only steps the
            // local cursor and redraws the rows so the highlight follows; nothing starts playing.
            if (isServicePlaylistCurrent()) {
                String action = audioService.getPreviousAction();
                Intent skipIntent = new Intent(action, null, this, audioService.getClass());
                startService(skipIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isServicePlaylistCurrent()) {
                String action = audioService.getNextAction();
                Intent skipIntent = new Intent(action, null, this, audioService.getClass());
                startService(skipIntent);
            }
            else if (playlist != null) {
                // MANUAL tells the playlist that the user skipped, as opposed to an automatic
                // advance at the end of a track.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes; the string passed along is shown as a toast
            // by setPlaylistMode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
            // the new mode each time.
            switch (getRepeatMode()) {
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

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
     * are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the lowercased screen type plus a suffix, here "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the per-row menu only for a valid index. The item id carries the row position and the
     * group id carries the action, which is how onContextItemSelected decodes it: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm sound, 4 share; the track info entry needs a
     * non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneCallCapable())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the row position from the item id and the action from the group id; the groups 11 to
     * 19 cover cache and playback actions for a row. Returns true for every group handled here and
     * defers to the base class for an item id of -1 or an unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem = null;
        int trackIndex = item.getItemId();

        // An id of -1 means the item did not come from a per-row menu, so the base class handles
        // it.
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();

        // Each case re-reads the playlist and item, because the playlist field can be replaced by
        // broadcasts between opening the menu and choosing an entry.
        switch (group) {
            case 4: // share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // When the built text is empty the page title from ActivityIndex is
                            // shared instead, wrapped in the listening_to string.
                            if (nowPlayingText.length() == 0) {
                                String pageName = ActivityIndex.getTitle(this, appLabelRes);
                                nowPlayingText = getString(R.string.listening_to, pageName);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Only records the item and shows progress dialog 3; onPrepareDialog for
                        // that id starts the actual fetch for pendingItem.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 1: // ringtone
                if (ringtoneMenuEnabled) {
                    // Setting a system sound needs WRITE_SETTINGS first; without it,
                    // requestWriteSettingsThenSet sends the user to system settings and
                    // onActivityResult resumes with the stored type and index.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsThenSet(1, trackIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsThenSet(2, trackIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsThenSet(3, trackIndex);
                    }
                }
                break;
            // Downloads only items that are downloadable and not live streams; with the cache
            // service bound the call is direct, otherwise the service is started with a DOWNLOAD
            // intent carrying the URL and AUTOPLAY false.
            case 12: // download
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                }
                break;
            case 13: // remove
                // Cancelling a download needs the bound cache service; without it the entry does
                // nothing.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.url);
                }
                break;
            case 19: // delete
                // Deleting a cached file goes through the bound service when available, or starts
                // the service with a DELETE intent carrying the URL.
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                        if (audioCacheService != null)
                            audioCacheService.deleteCached(audioItem.url);
                        else {
                            Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                }
                break;
            // Download and play: builds a play intent for AudioService carrying the track index,
            // the playlist id, the manager's action prefix, the title and a PendingIntent that
            // reloads the playlist JSON, then hands it to the cache service as a PendingIntent to
            // be fired with the download.
            case 11: // download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator because
                        // PendingIntents that differ only in extras are treated as the same one;
                        // distinct codes keep earlier download-and-play requests from being
                        // overwritten.
                        int intentId = IdGenerator.next();
                        Playlist p = playlist;
                        String trackTitle = audioItem.title;
                        Intent resumeIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.PLAY", null, this, AudioService.class);
                        resumeIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
                        resumeIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                        if (p != null)
                            resumeIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_ID", p.id);
                        resumeIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX", Audio621900_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            resumeIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", trackTitle);

                        Intent loadIntent = Audio621900_PlaylistManager.createLoadIntent(this, "Audio621900_playlist.json");
                        int flags = 0;
                        int requestType = IdGenerator.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, requestType, loadIntent, flags);
                        resumeIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        // Flags 0 means neither FLAG_UPDATE_CURRENT nor FLAG_CANCEL_CURRENT, so
                        // the request code alone keeps this PendingIntent separate from others.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, intentId, resumeIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(audioItem.url, false, true, autoPlayIntent);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Groups 14 and 15 both start the row's track.
            case 14:
            case 15: // play
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 17: // stop
                // Stop acts only when the row is the current track of the same playlist the
                // service holds; other rows are left alone.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 16: // pause
                // Pause follows the same rule as stop: only the current track of the service's
                // playlist is affected.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: // reset position
                // Reset position: for the current track the service seeks to 0; for any row the
                // cache service's saved progress for its URL is set to 0 when the cache service is
                // bound, and the rows are redrawn whenever either change happened.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                    }
                    else if (audioCacheService != null)
                        audioCacheService.setProgress2(playlist.getUrl(trackIndex), 0);
                    if (isCurrentTrack || audioCacheService != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettingsThenSet;
     * if the permission is now granted and a request is pending, the flow continues with the
     * storage permission step, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermCode != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingPermCode, pendingTrackIndex);
            }
            else {
                pendingPermCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, returnIntent);
    }

    /**
     * The request code is the sound type passed by setRingtoneWithPermission (1, 2 or 3); a grant
     * calls setTrackAsSound with the matching RingtoneManager type. The pending fields are cleared
     * after every code, including those forwarded to the base class.
     */
    @Override
    public void onRequestPermissionsResult(
            int code, String[] permissions, int[] grantResults)
    {
        switch (code)
        {
            case 1:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(code, permissions, grantResults);
                break;
            }
        }

        pendingPermCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the listeners and sets up the list, restores saved state, then
     * either builds the playlist from resource arrays or asks the playlist manager service to load
     * it, and finally records the display rotation and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Created before onStart, which registers all receivers through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        boolean restoringTrackInfo;
        boolean fromNotification = false;

        setToolbarTitle(R.string.Audio621900_activity_title);

        // The controls layout is inflated from a stub; NO_ID as the inflated id keeps the id set
        // in the music_controls layout, which onToolbarSwatchReady later looks up to color the
        // bar.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if(inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        // Controls
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton controlButton = (ImageButton) findViewById(R.id.prev);
        if (controlButton != null)
            controlButton.setOnClickListener(this);
        controlButton = (ImageButton) findViewById(R.id.next);
        if (controlButton != null)
            controlButton.setOnClickListener(this);
        controlButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (controlButton != null)
            controlButton.setOnClickListener(this);
        controlButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (controlButton != null)
            controlButton.setOnClickListener(this);

        // Playlist list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the dialog, status and menu state written by onSaveInstanceState under the same
        // keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation counts as restoring track info, which makes the
            // playlist load below use a zero age limit.
            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null) {
            // Only a fresh start reads the auto-play extra, so a rotation does not replay the
            // requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from the JSON file if it is
        // older than 86400000 ms (24 × 60 × 60 × 1000, one day), or reloaded at once (age limit 0)
        // when track info is being restored; a non-expandable playlist is built here synchronously
        // from the resource arrays.
        if (!Audio621900_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio621900_track_types, R.array.Audio621900_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || restoringTrackInfo)
                    maxAgeMillis = 0;
                loadPlaylistIfStale(maxAgeMillis);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio621900/playlist_30";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio621900_track_files,
                        R.array.Audio621900_track_titles, R.array.Audio621900_track_descriptions,
                        R.array.Audio621900_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The built playlist takes the modes from getShuffleMode and getRepeatMode, so the
                // stored preferences win over any defaults of the builder.
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.playlistId = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is already loading, expandability is only recomputed on a fresh
            // start, and the refresh progress is shown when the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio621900_track_types, R.array.Audio621900_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio621900_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Hardware volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 means no toolbar color yet, so the colors are derived from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, it either explains
     * why in a dialog first or asks directly, using the sound type as request code so
     * onRequestPermissionsResult knows which sound to set; if it is granted, the type is mapped to
     * a RingtoneManager constant and the pending request is cleared.
     */
    private void setRingtoneWithPermission(final int type, final int trackIndex)
    {
        pendingPermCode = type;
        pendingTrackIndex = trackIndex;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int check = ContextCompat.checkSelfPermission(this, permission);
        if (check != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                final DialogInterface.OnClickListener dcl = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Click on OK
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingPermCode is read when OK is pressed rather than captured,
                                // so it must still hold the type stored at the top of this method.
                                ActivityCompat.requestPermissions(Audio621900.this, new String[]{permission}, pendingPermCode);
                                break;
                            default:
                                pendingPermCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, dcl, ocl);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { permission }, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request and shows a confirm dialog; OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult handles, while the negative button
     * or a cancel drops the pending request.
     */
    private void requestWriteSettingsThenSet(final int type, int trackIndex)
    {
        pendingPermCode = type;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener dcl = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    // Click on OK
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener ocl = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermCode = -1;
                pendingTrackIndex = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, dcl, ocl);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument (BUTTON_POSITIVE
     * versus the rest); dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing the age limit in
     * milliseconds; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylistIfStale(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621900.PlaylistManager.action.LOAD", null, this, Audio621900_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621900_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Saves the scroll position and player state on every pause, so restoreListPosition has fresh
     * values the next time the playlist view is refreshed.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Empty body: the base class's onUserLeaveHint is not called.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Managed dialogs run this each time they are shown. Dialog 2 fills the track info view,
     * showing each heading, divider and text only when its value is non-empty; dialog 3 starts the
     * fetch for pendingItem, choosing a metadata fetch for live streams, an asset reader for
     * bundled files and a stream reader for everything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be open and its view was
                // inflated by onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // scrolling earlier would be clamped to the old, shorter content.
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
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem ai = pendingItem;
                if (ai != null) {
                    // A live stream whose URL was already recorded in lastBadHtml skips the
                    // network fetch and goes straight to showTrackInfo with empty metadata.
                    if (ai.type.isLiveStream()) {
                        String html = ai.url;
                        if (hasNewHtml(html)) {
                            pendingItem = ai;
                            Audio621900Closure16 listener = new Audio621900Closure16(this, ai);
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            currentTask = task;
                            String url = ai.url;
                            task.execute(new String[]{url});
                        }
                        else {
                            showTrackInfo(ai, TrackMetadata.empty());
                        }
                    }
                    else {
                        pendingItem = ai;
                        Audio621900Closure17 listener = new Audio621900Closure17(this, ai);
                        // Assets are opened by file name relative to the playlist folder, so a
                        // folder "audio" and a URL "a.mp3" give "audio/a.mp3"; an empty or missing
                        // folder leaves the name unchanged.
                        if (ai.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;
                            try {
                                String fileName = ai.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                    fileName = folder + "/" + fileName;
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio621900Closure18(this, ai));
                                }
                            }
                        }
                        else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            currentTask = task;
                            String url = ai.url;
                            task.execute(new String[]{url});
                        }
                    }
                }
                else {
                    // No pending item means nothing to fetch, and Audio621900Closure19 is posted
                    // to the handler instead.
                    if (handler != null) {
                        handler.post(new Audio621900Closure19(this));
                    }
                }
                break;
        }
    }

    /**
     * Dialog 2 is an alert built around the inflated track info view, and both its OK button and a
     * cancel clear showingTrackInfo so the dialog is not reopened after recreation. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            // Removing the dialog discards the managed instance, so the next
                            // showDialog(3) builds a new one and onPrepareDialog starts a new
                            // fetch.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the list menu, promotes the share item to an always-visible action or removes it,
     * and keeps the refresh item only for playlists that can be refreshed; its reference is stored
     * so startRefreshProgress can expand its action view, and a progress request made before the
     * menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Marks the submenu entries that match the current shuffle and repeat modes; SEQUENTIAL checks
     * the off entry, any other shuffle mode checks the on entry, and any repeat mode besides
     * ONE_TRACK and ALL_TRACKS checks repeat off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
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
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Reloads the content ad into the same layout used in onCreate when a delayed ad load is
     * signalled.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels the fetch and drops references before the base class runs, so a late task result
     * finds no pending item.
     */
    @Override
    public void onDestroy()
    {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles toolbar items; share, refresh, goto_current_track and stop always report handled,
     * repeat entries report handled only when a playlist exists, and the shuffle entries report
     * not handled, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                // Share prefers what the service is playing: a title T and URL U give the
                // listening_to text for T followed by a space and U; the placeholder no_track
                // title is not used, and when neither part exists the page title is shared
                // instead.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    String nowPlayingText = "";
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUrl()) {
                            if (nowPlayingText.length() > 0)
                                nowPlayingText += " ";
                            nowPlayingText += currentItem.url;
                        }
                    }
                    if (nowPlayingText.length() == 0) {
                        String pageName = ActivityIndex.getTitle(this, appLabelRes);
                        nowPlayingText = getString(R.string.listening_to, pageName);
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(shareIntent);
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem ai = playlist.getCurrentItem();
                    String nowPlayingText = buildNowPlayingText(ai);
                    if (nowPlayingText.length() == 0) {
                        String pageName = ActivityIndex.getTitle(this, appLabelRes);
                        nowPlayingText = getString(R.string.listening_to, pageName);
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(shareIntent);
                }
                else {
                    String pageName = ActivityIndex.getTitle(Audio621900.this, appLabelRes);
                    String nowPlayingText = getString(R.string.listening_to, pageName);

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    startActivity(shareIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list reopens at the
                // same row.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio621900.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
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

    /**
     * Builds "title (album, artist, year) url" from the parts that are present and wraps it in the
     * listening_to string. For example title A, no album, artist B and year 1999 give "A (B,
     * 1999)", followed by a space and the URL when the item has one; an item with no title uses
     * only its URL, and a null item or empty URL leaves an empty title inside the string.
     */
    private String buildNowPlayingText(AudioItem ai)
    {
        String trackTitle = "";
        if (ai != null) {
            trackTitle = ai.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = ai.album;
                String artist = ai.artist;
                String year = ai.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasArtist)
                            trackTitle = trackTitle + ", " + artist;
                        if (hasYear)
                            trackTitle = trackTitle + ", " + year;
                    } else if (hasArtist) {
                        trackTitle = trackTitle + artist;
                        if (hasYear)
                            trackTitle = trackTitle + ", " + year;
                    } else if (hasYear)
                        trackTitle = trackTitle + year;
                    trackTitle = trackTitle + ")";
                }
                if (ai.hasUrl()) {
                    if (trackTitle.length() > 0)
                        trackTitle = trackTitle + " ";
                    trackTitle = trackTitle + ai.url;
                }
            } else {
                trackTitle = ai.url;
                if (trackTitle != null && trackTitle.length() > 0)
                    trackTitle = ai.url;
                else
                    trackTitle = "";
            }
        }
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * For expandable playlists, returning to the screen refreshes ads and asks the manager for its
     * stored status: EXPANDED triggers a new expansion, SAVED triggers a reload if the file is
     * older than one day, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio621900_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000L;
                loadPlaylistIfStale(maxAgeMillisecs);
            }
        }
    }

    /**
     * Only delegates; all restoring happens in onCreate from the same bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * view only while dialog 2 is open; otherwise the key is not written and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int y = scrollView.getScrollY();
                trackInfoScrollY = y;
                outState.putInt("TrackInfoScrollY", y);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A color of -1 means the swatch gave no toolbar color, so the controls bar keeps its
     * background; the controls are recolored either way, using the title color or, for -1, the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textTitleColor)
    {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textTitleColor);
    }

    /**
     * Marks that the instance is being retained for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds AudioService with the START action and the cache service, both with BIND_AUTO_CREATE,
     * registers the four local receivers, then syncs the controls with whatever service is already
     * known. Every step is guarded so a repeated onStart neither binds nor registers twice; onStop
     * reverses each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // bindRequested stays true until onStop, so a bind still in progress is not issued again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver only hears the actions added to its filter; the CATEGORY_DEFAULT category
        // means the broadcasts are expected to carry that category as well.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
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

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app805204.Audio621900.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621900.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app805204.Audio621900.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Runs before the service connection may arrive; with no service it shows the stopped
        // state, and onServiceConnected refreshes again.
        refreshPlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters all receivers and stops the time blink and refresh
     * progress, mirroring onStart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio621900_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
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

        stopTimeBlink();

        // Dropping the cached title view and seek bar makes setTrackTitle and refreshPlaybackState
        // look them up again, and a null seek bar also ends the progressUpdater loop on its next
        // tick.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the service, but only
     * when the service holds this screen's playlist; otherwise the controls show a disabled,
     * stopped state. Positions and durations of -1 are shown as 0:00, and progressUpdater is
     * scheduled one second ahead while the service is playing.
     */
    private void refreshPlaybackState()
    {
        // Find controls
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean valid = audioService != null && isServicePlaylistCurrent();
            if (valid) {
                seekBar.setEnabled(true);
                boolean isStarted = audioService.hasTrack();
                if (isStarted) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is only taken from the service when no title view is cached or the
                    // status is missing or the no_track placeholder, so a message already shown by
                    // the receivers is not overwritten here.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int progress = audioService.getPosition();
                    String total;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        total = TimeFormatter.format(progress);
                    }
                    else {
                        seekBar.setProgress(0);
                        total = "0:00";
                    }
                    // The time reuses one variable: first the current position, then it is reset
                    // to 0:00 and filled with the duration for the total label.
                    setCurrentTimeText(total);
                    total = "0:00";
                    max = audioService.getDuration();
                    if (max != -1)
                        total = TimeFormatter.format(max);
                    setTotalTimeText(total);
                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // The listener is installed again on every refresh; only user drags seek, and only
                // while the service holds this playlist, though the current time label follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlaylistCurrent())
                                audioService.seekTo(progress);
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
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Background pass over the playlist that brings cache records into line with the files on disk
     * and with the player state, returning a Boolean that says whether any record changed; owner
     * must be set before execute, and onPostExecute redraws the rows only when something changed
     * and the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio621900 owner;

        @Override
        protected Object doInBackground(Object... params) {
            boolean modified = false;
            Playlist currentPlaylist = owner.playlist;
            AudioService audioService = owner.audioService;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (audioService != null) {
                    boolean isPlayingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, currentTrack is AudioItem.empty(),
                    // and isCurrent is only acted on together with isPlayingPlaylist.
                    AudioItem currentTrack = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem ai = currentPlaylist.getItem(i);
                        if (ai == null)
                            continue;
                        // Manage cache
                        String filename = ai.url;
                        boolean isCurrent = ai.matches(currentTrack);
                        if (owner.audioCacheService.containsItem(filename)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(filename);
                            // A record flagged as cached whose file is missing, or any cached
                            // record while caching is disabled, loses the flag. A DOWNLOADED
                            // record that is not flagged gets the flag when its file exists and is
                            // reset to NONE otherwise, which counts as a change in both cases.
                            if (cacheItem.cached) {
                                boolean fileExists = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    owner.audioCacheService.setItemFlag(filename, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    owner.audioCacheService.setItemFlag(filename, true);
                                }
                                else {
                                    owner.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, QUEUED records are downloaded when the item
                            // is downloadable and not a live stream; the state checked is the one
                            // read before the updates above.
                            if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                    owner.audioCacheService.download(ai.url);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!isPlayingPlaylist || !isCurrent)) {
                                owner.audioCacheService.setItemState(filename, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // The current track's record follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged in any other state.
                        if (isPlayingPlaylist && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    owner.audioCacheService.setItemState(filename, CacheItem.CacheState.STREAMING);
                                    modified = true;
                                }
                                else {
                                    owner.audioCacheService.setItemState(filename, CacheItem.CacheState.PLAYING);
                                    modified = true;
                                }
                            }
                            else {
                                if (audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(filename, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file and flag consistency is checked;
                    // no downloads are started and no play states are touched.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;
                        AudioItem ai = currentPlaylist.getItem(i);
                        if (ai == null)
                            continue;
                        // Manage cache
                        String filename = ai.url;
                        if (owner.audioCacheService.containsItem(filename)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(filename);
                            if (cacheItem.cached) {
                                boolean fileExists = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    owner.audioCacheService.setItemFlag(filename, false);
                                    modified = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheEnabled && owner.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    owner.audioCacheService.setItemFlag(filename, true);
                                }
                                else {
                                    owner.audioCacheService.setItemState(filename, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean comes from doInBackground's return value.
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * True when both the service and a playlist exist and the service holds the same playlist;
     * most service commands and UI updates depend on this.
     */
    private boolean isServicePlaylistCurrent()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards, restores
     * the saved scroll position, consumes any pending auto-play request when the service is bound,
     * and starts a cache sync when the cache service is bound.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new
                    PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio621900));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        boolean validPlaylist = playlist != null && audioService != null;
        if (validPlaylist) {
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play happens only if the service is stopped, or paused on a different
                // playlist; a pause on this same playlist is left as the user left it, and the
                // request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            }
            else if (autoPlayOnStart) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
                    playTrack(0);
                autoPlayOnStart = false;
            }
        }
        // A playlist that arrives after the cache service connected is synced here.
        if (audioCacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio621900.this;
            cacheTask.execute();
        }
    }

    /**
     * Moves the playlist cursor, looks the item up through the adapter, hands the playlist to the
     * service and sends a play intent with the index. Nothing plays when the adapter has no item
     * at that index or the service is not bound yet.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (ai != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent resumeIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                resumeIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", trackIndex);
                startService(resumeIntent);
                // Clearing the cached title view makes refreshPlaybackState take the new title
                // from the service.
                trackTitleView = null;
                // If the service connection was lost, the same intent is used to bind again, and
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(resumeIntent, playbackConnection, BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackState();
                }
            }
        }
    }

    /**
     * On connection the service instance is read from the binder, the controls are refreshed and
     * the time blink starts if this playlist is paused. If the service holds a non-empty copy of
     * the same playlist that object is adopted so both share one cursor and state; if it holds
     * none or an empty one, this playlist is handed to it. Pending auto-play requests are then
     * played when allowed, and the mode indicators are redrawn.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackState();

            boolean isPaused = audioService != null && isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused;
            if (isPaused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }
                else if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                int trackIndex = 0;
                // Playing is allowed only when the service is stopped or paused on another
                // playlist, matching the rule in refreshPlaylistView; the request is consumed even
                // when it is not allowed.
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    trackIndex = autoPlayTrack;
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    if (mayPlay)
                        playTrack(trackIndex);
                }
                else if (autoPlayOnStart) {
                    autoPlayOnStart = false;
                    if (mayPlay)
                        playTrack(trackIndex);
                }
            }

            Playlist.ShuffleMode mode = getShuffleMode();
            updateShuffleIndicator(mode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared cache file, merges in this screen's own cache file,
     * then reconciles the records with a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio621900_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio621900.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // The loader reference is dropped together with the connection.
            cacheLoader = null;
        }
    };

    /**
     * Registered for cache STATUS_CHANGE broadcasts in onStart, which it receives and ignores.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Updates the controls from the audio service's broadcasts, but ignores all of them unless the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean isCurrentPlaylist = isServicePlaylistCurrent();
            if (!isCurrentPlaylist)
                return;

            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // The state arrives as a constant name; a name matching no PlayerState constant
                // makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
                switch (state) {
                    // Preparing shows the pause button at once and resets progress to 0, before
                    // any position broadcast arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    // The seek bar is looked up again here because onStop may have cleared it; a
                    // real title is blanked, while the no_track placeholder is kept.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // Rows are redrawn after every state change so each row's play state stays in step
                // with the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int iip = intent.getIntExtra("com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(iip);
                    setCurrentTimeText(TimeFormatter.format(iip));
                }
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder; while the service is stopped, any
                // new text blanks the title unless the placeholder is already shown.
                String text = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                    text = "";
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
                // no action
            }
            else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                // Errors reuse the title line, and a broadcast without a message changes nothing.
                String message = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts, and takes no action on
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no action
            }
            else if ("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR".equals(action)) {
                // no action
            }
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the playlist field,
     * keeps the current shuffle and repeat modes, is handed to the audio service and redrawn; a
     * failed load triggers expansion; an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app805204.Audio621900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the old one; a service holding no playlist also counts as
                // current.
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio621900_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is saved again with the modes reapplied, then the
                    // controls are refreshed and the blink restarted if this playlist is paused.
                    savePlaylistState();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackState();
                    boolean isPaused = audioService != null && isServicePlaylistCurrent() && audioService.getState() == AudioService.PlayerState.Paused;
                    if (isPaused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev731714.app805204.Audio621900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app805204.Audio621900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isCurrentPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio621900_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress stops even when the manager has no playlist to offer.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev731714.app805204.Audio621900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no action
            }
            else if ("com.mivorio.dev731714.app805204.Audio621900.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as a PlaylistStatus constant name; only ERROR_EXPANDING
                // changes the screen, by stopping the refresh progress.
                String stateText = intent.getStringExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (stateText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Publishes the playlist through setCurrentPlaylist before starting the SAVE action, so it is
     * already in place when the service handles the intent; the playlist is written to the same
     * JSON file that loadPlaylistIfStale reads.
     */
    private void savePlaylistState()
    {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621900.PlaylistManager.action.SAVE", null, Audio621900.this, Audio621900_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621900_playlist.json");
        Audio621900_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressPending so onCreateOptionsMenu shows the progress once the item is created.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    /**
     * Collapses the refresh action view if there is one and cancels any pending request.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    /**
     * Publishes a playlist built from the current name, modes and id through setCurrentPlaylist,
     * then asks the manager service to expand it from the four resource arrays and save the result
     * to the JSON file; the refresh progress runs until a PLAYLIST_EXPANDED or ERROR broadcast
     * arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev731714.app805204.Audio621900.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio621900_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio621900/playlist_30";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        Audio621900_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID", R.array.Audio621900_track_files);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio621900_track_titles);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio621900_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio621900_track_types);
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio621900_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Gives a new playlist to the service while keeping the service's current track selected in
     * it. If the service holds a different list that is not the same playlist, the method returns
     * and the service is left alone; otherwise the index is taken from the service's list when its
     * item there matches the playing item, or else found in the new list by item and then by URL.
     */
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, when the service's list has index -1 but a track is playing,
                    // that track is looked up in the new list, first by item and then by its URL;
                    // if neither finds it, the new list's cursor stays as it was.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUrl(current.url);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the player state, so rows drawn from it show the correct
                // play state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, shuffling the local
     * list on SHUFFLE and reshuffling the service's list only when its order differs from the
     * local one. The mode is stored under PLAYLIST_MODE, where getShuffleMode reads it first, and
     * a non-empty message is shown as a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist != null ? servicePlaylist.hasSameOrder(playlist) : false))
                    ;
                else
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the accent color; SEQUENTIAL and any other
     * mode reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;
        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The stored preference comes first and defaults to OFF when never written, so the playlist
     * and the service are only consulted when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference (defaulting to SEQUENTIAL), then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Shuffle and repeat modes share this private preferences file, under the keys PLAYLIST_MODE
     * and REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev731714.app805204.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored text must be the name of a ShuffleMode constant; any other text makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return mode;
    }

    /**
     * Updates the service, the playlist and the indicator, then writes REPEAT_MODE with commit,
     * which writes synchronously, before showing the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
     * color; OFF and any other mode show the plain icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;

        switch (mode) {
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default; a stored name matching no RepeatMode constant makes
     * valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return mode;
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the visible text instead of queuing
     * several toasts.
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
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, in this
     * activity's private preferences, together with the player state name and current track index
     * when a playlist exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        String state = playlist.playerState.name();
                        editor.putString("playerState", state);
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored row, or to row 0 when nothing was stored.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Playing only counts when the service holds this playlist; then only the pause button is
     * shown, otherwise only the play button.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isServicePlaylistCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and later comparisons
     * still see the latest title.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The time label is made visible again, since blinking may have left it hidden; nothing
     * happens until the label has been looked up.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks in order that external storage is mounted, the playlist and item exist, the item is
     * not a live stream and, for ringtones, that the device has telephony, showing a toast and
     * stopping at the first failure; otherwise SetRingtoneService is started with the item, the
     * playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        boolean isExternalStorageMounted = isExternalStorageMounted();
        if (isExternalStorageMounted) {
            AudioItem ai = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex))
                    ai = playlist.getItem(trackIndex);
                if (ai != null) {
                    boolean isStream = ai.type.isLiveStream();
                    if (isStream) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!isPhoneCallCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", ai);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; TYPE_ALL and any unknown type throw
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String name;

        switch (type) {
            case RingtoneManager.TYPE_ALL:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return name;
    }

    /**
     * A missing telephony manager is treated as able to make calls; only PHONE_TYPE_NONE, as on
     * devices without a phone radio, returns false.
     */
    private boolean isPhoneCallCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The WRITE_SETTINGS check via Settings.System.canWrite exists from API 23 (M); below that the
     * method returns true.
     */
    private boolean canWriteSettings() {
        boolean canWritePermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWritePermissions = Settings.System.canWrite(this);
        return canWritePermissions;
    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * False for a null URL or one equal to lastBadHtml, true otherwise.
     */
    private boolean hasNewHtml(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Static entry point that forwards a fetched result to the private showTrackInfo.
     */
    static void showStreamMetadata(Audio621900 audio, AudioItem item, TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    /**
     * Clears the fetch state at once, then on the handler's thread closes the progress dialog,
     * fills the track info fields and opens dialog 2. Artist, album and year are emptied and the
     * scroll offset reset, so only the title, the stream status and the description show up.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String status = "";
                    // Metadata is compared by reference with TrackMetadata.empty().
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String sep = System.getProperty("line.separator");
                        // For a station title S and song title T the dialog title becomes S, two
                        // line separators, then T; without a song title it is just S.
                        String split = audioItem.title;
                        if (metadata.getSongTitle().length() > 0)
                            split = split + sep + sep + metadata.getSongTitle();
                        trackInfoTitle = split;
                        // A non-zero status means the stream is shown as online; the status text
                        // then adds lines for current and unique listeners, peak and maximum
                        // listeners, and the bitrate.
                        if (metadata.status != 0)
                            split = getString(R.string.metadata_status_online);
                        else
                            split = getString(R.string.metadata_status_offline);
                        status = split + sep + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                sep + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                sep + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                sep + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else{
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Picks the accent color, from the toolbar theme's primary color when given -1 or from the
     * argument otherwise, and the inactive tint from the theme's secondary color with the accent
     * as fallback, then paints the controls: accent for play, pause, previous, next and the texts,
     * tint for the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color)
    {
        // When the theme attribute does not resolve (resource id 0), accentColor keeps its
        // previous value, initially the default ARGB color.
        if (color == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, resId));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }

        // Find a color for the icon tint
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null)
            controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null)
            controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(accentColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(accentColor);

        controlView = (ImageView) findViewById(R.id.prev);
        if (controlView != null)
            controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        controlView = (ImageView) findViewById(R.id.next);
        if (controlView != null)
            controlView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        controlView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlView != null)
            controlView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        controlView = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlView != null)
            controlView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(accentColor);
    }

    /**
     * Each tick flips the current time label between visible and invisible, giving the blinking
     * time shown while paused; stopTimeBlink ends it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Reads the service position, moves the seek bar and time label, and posts itself again one
     * second later while the service is playing. The loop ends once the service stops playing, the
     * service is null or the seek bar reference was cleared by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            boolean valid = audioService != null;
            if (valid) {
                if (seekBar != null) {
                    int iip;
                    String iipText;
                    iip = audioService.getPosition();
                    if (iip != -1) {
                        seekBar.setProgress(iip);
                        iipText = TimeFormatter.format(iip);
                    }
                    else {
                        seekBar.setProgress(iip);
                        iipText = "0:00";
                    }

                    setCurrentTimeText(iipText);

                    boolean isPlaying = audioService.isPlaying();
                    if (isPlaying)
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
}
