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
 * Implements the adapter's row-click and row context-menu callbacks as well as the button click
 * listener, so refreshPlaylistView passes this same instance three times when it creates the
 * PlaylistAdapter.
 */
public class Audio622034 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one instance is shared by every instance of this activity; isParentReachable is
     * the only place in this class that uses it.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();

    /**
     * Set only in onToolbarSwatchReady, and only when the swatch value differs from 0xffffffff; it
     * becomes the background of the music controls panel.
     */
    private int toolbarColor;

    /**
     * Passed to ActivityIndex.getTitle to build the share text when no track text can be produced
     * from the service or the playlist.
     */
    int fallbackId = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private PlaylistLoader pendingServiceState;
    /**
     * Stops onStart from issuing a second bindService while a bind is still waiting for
     * onServiceConnected; playTrack also sets it, and onStop clears it only when the service was
     * actually bound.
     */
    private boolean bindRequested = false;
    /**
     * Mirrors the text last passed to setTitleText, even when the title view was not found. It is
     * compared with the no_track string to decide whether the title may be overwritten, and it is
     * saved in the instance state.
     */
    private String statusText;

    /**
     * The view inflated for the track-info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position while the dialog is showing.
     */
    View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is set before showDialog(DIALOG_GET_TRACK_INFO),
     * read in onPrepareDialog and cleared by showTrackInfo. When the saved state still holds it,
     * onCreate reloads the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with an item's URL by hasNewBadHtml and carried through the saved state under the
     * key "LastBad7Html"; a live-stream fetch starts only when the URL differs from it.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources must be expanded by the playlist manager. It picks between
     * loading through the manager and building directly in onCreate, and it gates the manager
     * calls in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh start that did not come from a notification. Whichever of
     * refreshPlaylistView or onServiceConnected first sees both a playlist and a service consumes
     * it, so playback starts at most once.
     */
    private boolean autoPlayPending;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress that came before the options menu existed;
     * onCreateOptionsMenu replays it once refreshItem has been found.
     */
    private boolean startProgress;
    /**
     * Keeps the refresh action in the options menu; onCreateOptionsMenu removes the action when
     * this is false.
     */
    private boolean needRefresh;

    /**
     * Pending permission target: the context-menu group and the playlist position waiting on a
     * permission result, with -1 meaning none. pendingType also serves as the storage permission
     * request code, so RINGTONE, NOTIFICATION or ALARM comes back in onRequestPermissionsResult.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single reused Toast, so quick toggles replace the shown text instead of queuing several
     * toasts.
     */
    private Toast toast = null;
    /**
     * Placeholders until applyThemeColors runs at the end of onCreate. themeColor tints the
     * transport buttons and time texts, and accentColor tints the shuffle and repeat indicators
     * when they are idle.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    private boolean serviceBound = false;
    /**
     * Feature switches that gate the context-menu entries and their handlers; nothing in this
     * class assigns them after construction, so every gated entry is offered.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each tick of blinkTimer to alternate the current-time text between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it is bound to that thread's Looper and the
     * runnables posted from showTrackInfo and onPrepareDialog run there.
     */
    private final Handler handler = new Handler();

    /**
     * View references looked up lazily by the setters below; onStop sets titleView and seekBar to
     * null so they are looked up again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Controls

    @Override
    public void onClick(View view) {
        // A null view is ignored. Each remaining branch matches one control id, so a click on an
        // unknown view does nothing.
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            // Hands this activity's playlist to the service before sending the play action, so the
            // service plays this list. The track is the playlist's current index, or 0 when there
            // is no playlist, and the player type extra is always 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int track = playlist != null ? playlist.getCurrentIndex() : 0;
                startIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", track);
                startIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (viewId == R.id.prev) {
            // When the service is already playing this playlist, the service moves the track
            // itself. Otherwise only the local cursor moves and the rows are redrawn, and nothing
            // starts playing.
            if (isServicePlaylistCurrent()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio622034.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isServicePlaylistCurrent()) {
                startService(new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio622034.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Flips between SEQUENTIAL and SHUFFLE using the mode getShuffleMode reads, which
            // usually comes from preferences rather than from the playlist.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with
            // a toast for each step.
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

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are dropped before playTrack
        // would use them as an index.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry stores the action in its group id and the playlist position in its item id;
     * onContextItemSelected decodes the two values in that order.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row resolves to an item, because the handler
            // needs the item itself.
            menu.add(TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            // The ringtone entry also needs telephony; notification and alarm sounds are offered
            // on devices without it.
            if (hasTelephony()) {
                menu.add(RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Returns true for every group it handles, even when a feature flag stops the action, so the
     * menu event counts as consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case RINGTONE: {
                if (ringtoneEnabled) {
                    // Checks write-settings access first; if it is missing, the system settings
                    // screen is opened and onActivityResult resumes the same chain with the stored
                    // pendingType and pendingIndex. The storage permission is handled next by
                    // handleStoragePermission.
                    if (canWriteSettings()) {
                        handleStoragePermission(RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(RINGTONE, id);
                    }
                }
                break;
            }
            case NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION, id);
                    }
                }
                break;
            }
            case ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(ALARM, id);
                    } else {
                        requestWriteSettingsPermission(ALARM, id);
                    }
                }
                break;
            }
            case SHARE: {
                if (shareEnabled) {
                    Intent intent = null;

                    // Builds a plain-text ACTION_SEND for the chosen row; missing playlist or item
                    // shows a toast and no chooser is started.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            String nowPlaying = getNowPlayingText(selectedItem);
                            if (nowPlaying.length() == 0) {
                                String description = ActivityIndex.getTitle(this, fallbackId);
                                nowPlaying = getString(R.string.listening_to, description);
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(Audio622034.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio622034.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // fetch for pendingItem, and showTrackInfo later swaps in the result dialog.
            case TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(id);
                    if (trackInfoItem != null) {
                        pendingItem = trackInfoItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            // Downloads the track and then plays it. The play request is packed into a
            // PendingIntent that is handed to the cache service, directly when it is bound or
            // through a DOWNLOAD start intent when it is not. Live streams and items that are not
            // downloadable are skipped without a message.
            case DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null
                        && selectedItem.isDownloadable()
                        && !selectedItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from being matched to and
                        // reusing an earlier one for another track, since PendingIntents with
                        // equal intents and the same request code are shared.
                        int pendingId = IdGenerator.next();
                        PendingIntent autoPlayPendingIntent = Audio622034.pendingIntentForPlayingTrack(
                                Audio622034.this,
                                playlist,
                                id,
                                selectedItem.title,
                                pendingId);
                        if (autoPlayPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(
                                        selectedItem.url,
                                        false,
                                        true,
                                        autoPlayPendingIntent);
                            } else {
                                // Without a bound cache service the same request travels as intent
                                // extras; AUTOPLAY true tells the service to fire the attached
                                // PendingIntent.
                                Intent startIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selectedItem.url);
                                startIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(startIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio622034.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null
                        && selectedItem.isDownloadable()
                        && !selectedItem.type.isLiveStream()) {
                        // Plain download with no autoplay: the bound service is called directly,
                        // otherwise the service is started with AUTOPLAY false and no
                        // PendingIntent.
                        if (cacheService == null) {
                            Intent startIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selectedItem.url);
                            startIntent.putExtra("com.mivorio.dev731714.app805204.extra.AUTOPLAY", false);
                            startService(startIntent);
                        } else {
                            cacheService.download(selectedItem.url);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; unlike download and delete there is no
            // startService fallback.
            case DOWNLOAD_CANCEL: {
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.url);
                    }
                }
                break;
            }
            // Both play entries do the same thing; the downloaded copy, if any, is chosen outside
            // this activity.
            case PLAY_ITEM:
            case PLAY_DOWNLOADED_ITEM: {
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pauses only when the row is the current track of the playlist the service holds; for
            // any other row the entry has no effect.
            case PAUSE_ITEM: {
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean trackIsCurrent = playingThisPlaylist && playlist.isCurrentIndex(id);
                    if (playingThisPlaylist && trackIsCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }
            case STOP_ITEM: {

                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean trackIsCurrent = playingThisPlaylist && playlist.isCurrentIndex(id);
                    if (playingThisPlaylist && trackIsCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
            }
            // Rewinds one track. For the track the service is playing, the service seeks to 0 and
            // the cached progress is cleared. For any other row only the cached progress is
            // cleared, which needs the cache service. Rows are redrawn only when one of these
            // changed something.
            case RESET_POSITION: {
                boolean doInvalidate = false;
                if (audioService != null && playlist != null) {
                    boolean playingThisPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean trackIsCurrent = playingThisPlaylist && playlist.isCurrentIndex(id);
                    if (playingThisPlaylist && trackIsCurrent) {
                        doInvalidate = true;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUrl(id), 0);
                        }
                    } else if (cacheService != null) {
                        // Uses the URL at the row position rather than the item, so the reset
                        // applies to the cache record that belongs to that URL.
                        cacheService.setProgress2(playlist.getUrl(id), 0);
                        doInvalidate = true;
                    }
                }
                if (doInvalidate) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file for the row, directly through the bound cache service or
            // otherwise through a DELETE start intent.
            case DOWNLOAD_DELETE:  {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(selectedItem.url);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev731714.app805204.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev731714.app805204.extra.FROM_URI", selectedItem.url);
                            startService(startIntent);
                        }
                    }
                }
                break;
            }
            // Groups this activity does not own go to the superclass, which supplies the return
            // value for them.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the share sentence for one item. Example: title "T", artist "A", no album, year "Y",
     * URL "U" gives "T (A, Y) U", which is then put into the listening_to format string. With no
     * title the URL alone is used; with neither, an empty string is put into that format.
     */
    private String getNowPlayingText(AudioItem nowPlaying) {
        String currentTrack = "";
        if (nowPlaying != null) {
            String title = nowPlaying.title;
            if (title != null && title.length() > 0) {
                String artist = nowPlaying.artist;
                String album = nowPlaying.album;
                String year = nowPlaying.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracketed part joins whichever of artist, album and year are non-empty with
                // ", ", keeping that order; with none of them the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    currentTrack = title + " (";
                    if (hasArtist) {
                        currentTrack += artist;
                        if (hasAlbum) {
                            currentTrack += ", " + album;
                        }
                        if (hasYear) {
                            currentTrack += ", " + year;
                        }
                    } else if (hasAlbum) {
                        currentTrack += album;
                        if (hasYear) {
                            currentTrack += ", " + year;
                        }
                    } else if (hasYear) {
                        currentTrack += year;
                    }
                    currentTrack += ")";
                } else {
                    currentTrack = title;
                }
                // The URL is appended after a single space; here currentTrack always starts with a
                // non-empty title.
                if (nowPlaying.hasUrl()) {
                    String urlPart = "";
                    if (currentTrack.length() > 0) {
                        urlPart += " ";
                    }
                    urlPart += nowPlaying.url;
                    currentTrack += urlPart;
                }
            } else {
                String url = nowPlaying.url;
                if (url != null && url.length() > 0) {
                    currentTrack = nowPlaying.url;
                }
            }
        }
        return getString(R.string.listening_to, currentTrack);
    }

    /**
     * Second step of the set-sound chain. The target is recorded first so the asynchronous
     * permission result can find it. Without WRITE_EXTERNAL_STORAGE, a rationale dialog or a
     * direct request follows, using ringtoneType as the request code. With the permission, the
     * item is applied at once.
     */
    private void handleStoragePermission(int ringtoneType, int position) {
        this.pendingType = ringtoneType;
        this.pendingIndex = position;
        if (ContextCompat.checkSelfPermission(Audio622034.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the request is made only after OK; Cancel or
            // Back clears the pending target so a later result cannot act on it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio622034.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio622034.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    default:
                                        Audio622034.this.pendingType = -1;
                                        Audio622034.this.pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio622034.this.pendingType = -1;
                                Audio622034.this.pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio622034.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Maps the menu groups onto RingtoneManager types; any other value falls through and
            // only clears the pending target.
            switch (ringtoneType) {
                case RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset this in case the permission was already granted
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing an age limit; the outcome
     * arrives later at PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent(
                "com.mivorio.dev731714.app805204.Audio622034.PlaylistManager.action.LOAD",
                null,
                this,
                Audio622034_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME", "Audio622034_playlist.json");
        loadIntent.putExtra(
                "com.mivorio.dev731714.app805204.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Receives the result of an info fetch. The dialog work is posted to the handler, so it runs
     * on the handler's thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared before posting, so a cancel of the progress dialog that arrives in between no
        // longer finds a task to cancel.
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // Drops the progress dialog so it is rebuilt fresh for the next request, then
                    // opens the result dialog.
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    String shoutCast;
                    // Null or empty metadata leaves the statistics text empty, and onPrepareDialog
                    // then hides that section and shows only the item title.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        shoutCast = "";
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        String title = metadata.getSongTitle();
                        // A non-empty song title from the stream goes under the item title after
                        // two line separators; otherwise the item title stands alone.
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + title;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status picks the online string, and zero picks the offline
                        // one; the listener counts and bitrate follow, one per line.
                        int statusId = metadata.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        shoutCast = getString(statusId) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    trackInfoShoutcast = shoutCast;
                    // Artist, album and year are blanked because this path has no tag data, so
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resets the scroll so a new dialog opens at the top; onSaveInstanceState
                    // replaces the value with the live scroll while the dialog shows.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, then updates the
     * indicator, stores the mode name in preferences and shows the toast, in that order.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean equivalent;
                if (playlist != null) {
                    // The service list is reshuffled only when hasSameOrder does not match it with
                    // the local list shuffled above. After onServiceConnected adopts the service's
                    // list, both fields can refer to the same object.
                    equivalent = serviceList.hasSameOrder(playlist);
                } else {
                    equivalent = false;
                }
                if (!equivalent) {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value right away,
                // including in onPrepareOptionsMenu.
                editor.putString(PLAYLIST_MODE, newMode.name());
                editor.commit();
            }
        }
        // The options-menu path passes null, so changing the mode from the menu shows no toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with themeColor. SEQUENTIAL, and any other
     * value, resets the drawable and uses accentColor, then returns before the shared tint line.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (mode) {
                case SHUFFLE: {
                    color = themeColor;
                    break;
                }
                case SEQUENTIAL:
                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon, and OFF and ALL_TRACKS share the plain repeat icon.
     * ONE_TRACK and ALL_TRACKS are tinted with themeColor and OFF with accentColor, so the tint
     * tells the plain icons apart.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(Audio622034.this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                }
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated before the local playlist; with neither present, only the indicator
     * and the stored preference change.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same listener is attached to OK and Cancel, so callers switch on the which argument; the
     * cancel listener covers Back and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        confirmDialog.show();
    }

    /**
     * The pause button shows only while the service is playing and is playing this playlist; in
     * any other case the play button shows instead.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isServicePlaylistCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL gives false.
     */
    private boolean hasNewBadHtml(String badHtml) {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty path; the file name is resolved to a full path
     * by the cache service before File.exists is checked.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * First step of the set-sound chain on devices that need write-settings access. OK opens the
     * system screen for this package, and onActivityResult with REQUEST_WRITE_SETTINGS resumes the
     * chain; Cancel or Back clears the pending target.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int position) {
        this.pendingType = ringtoneType;
        this.pendingIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev731714.app805204"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                Audio622034.this.pendingType = -1;
                                Audio622034.this.pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio622034.this.pendingType = -1;
                        Audio622034.this.pendingIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored. The Toast is created once with an empty text and then
     * reused through setText.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(Audio622034.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Resolves the two tint colors and applies them to the controls. onCreate passes 0xffffffff,
     * which makes themeColor come from the toolbar theme's primary color; onToolbarSwatchReady
     * passes the swatch color, which is used as given.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == 0xffffffff) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            themeColor = baseColor;
        }
        // accentColor defaults to themeColor and is replaced by the theme's secondary color only
        // when the toolbar theme attribute resolves to a non-zero id.
        accentColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.createThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(themeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(themeColor);
        }
    }

    /**
     * Applies one playlist item as a ringtone, notification or alarm sound through
     * SetRingtoneService. The checks run in this order: external storage mounted, playlist
     * present, valid index, not a live stream, telephony for the ringtone type. Each failed check
     * shows its own toast.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        String message = getString(
                                R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Without telephony only the ringtone type is refused; notification and
                        // alarm sounds still go ahead.
                        if (!hasTelephony()) {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // The item, the playlist folder and the type go to the service as extras;
                        // any outcome comes back as a local broadcast to SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String newText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newText);
        }
    }

    /**
     * Moves the playlist cursor, then starts playback only when the adapter yields an item and the
     * service is known. The item is read from the adapter rather than the playlist, so the adapter
     * must hold the same list.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // An out-of-range position is left to the adapter's getItem; a null result skips playback,
        // while the cursor was already set above.
        AudioItem item = adapter != null ? ((AudioItem) adapter.getItem(position)) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            startIntent.putExtra("com.mivorio.dev731714.app805204.extra.TRACK_INDEX", position);
            startService(startIntent);
            // Clearing titleView makes updateSeekBarAndControls rewrite the title for the new
            // track, and makes setTitleText look the view up again.
            titleView = null;
            // The play intent doubles as the bind intent when the service is not bound yet;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    private void setCurrentTimeText(String newText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newText);
        }
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name; any value other than the three sound
     * types throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resourceId);
    }

    private void setTitleText(String newText) {
        // statusText is stored before the view lookup so the text survives even while the view is
        // missing.
        statusText = newText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newText);
        }
    }

    /**
     * Builds a PendingIntent that later asks AudioService to play the given track. It carries the
     * track index, player type 0, the playlist id when there is one, the manager's action prefix
     * and a non-empty title, plus a nested PendingIntent that starts the manager's load of the
     * same JSON file.
     */
    private static PendingIntent pendingIntentForPlayingTrack(
            Context context,
            Playlist playlist,
            int trackIndex,
            String titleText,
            int requestCode) {

        Intent playIntent = new Intent(
                "com.mivorio.dev731714.app805204.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        playIntent.putExtra(
                "com.mivorio.dev731714.app805204.extra.TRACK_INDEX",
                trackIndex);
        playIntent.putExtra(
                "com.mivorio.dev731714.app805204.extra.PLAYER_TYPE",
                0);
        if (playlist != null) {
            playIntent.putExtra(
                    "com.mivorio.dev731714.app805204.extra.PLAYLIST_ID",
                    playlist.id);
        }
        playIntent.putExtra(
                "com.mivorio.dev731714.app805204.extra.PLAYLIST_MANAGER_PREFIX",
                Audio622034_PlaylistManager.getActionPrefix());

        if (titleText != null && !titleText.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev731714.app805204.extra.TITLE", titleText);
        }

        // The nested load request gets its own fresh request code so it is not merged with other
        // service PendingIntents.
        Intent loadIntent = Audio622034_PlaylistManager.buildLoadIntent(context, "Audio622034_playlist.json");
        playIntent.putExtra(
                "com.mivorio.dev731714.app805204.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(
                        context,
                        IdGenerator.next(),
                        loadIntent,
                        0));
        // Flags 0 with the caller's request code; DOWNLOAD_AND_PLAY passes a fresh code for each
        // request.
        return PendingIntent.getService(
                context, requestCode, playIntent, 0);
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. A list holding only the
     * name, modes and id is handed to the manager through its static slot first, then the array
     * ids are sent. The outcome arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev731714.app805204.Audio622034.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio622034_PlaylistManager.class);
        // The expander here gets no fromResources call, unlike the direct build in onCreate.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio622034/playlist_70";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.playlistId = getClass().getName();
        // This static slot is the hand-off between the activity and the manager, in both
        // directions; PlaylistManagerReceiver reads the result back with getLoadedPlaylist.
        Audio622034_PlaylistManager.setLoadedPlaylist(expander.build());

        expandIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio622034_track_files);
        expandIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio622034_track_titles);
        expandIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio622034_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev731714.app805204.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio622034_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
                "Audio622034_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED branch of the
        // receiver does not call savePlaylist.
        expandIntent.putExtra(
                "com.mivorio.dev731714.app805204.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Pushes the current playlist into the list, restores the saved scroll, consumes any pending
     * autoplay and, when the cache service is bound, starts a new cache sync.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist so the RecyclerView
        // keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622034));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // autoPlayTrack, set from the launch intent, beats the generic autoplay and names the
            // row to start; both flags are cleared whether or not playback actually starts.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on some other
                // playlist. Example: a service paused on this same list does not autoplay, so the
                // user's paused position is kept.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
        // A playlist that arrives after the cache service connected is synced here.
        if (cacheService != null) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio622034.this;
            cacheTask.execute();
        }
    }

    /**
     * The mode preferences use their own named file, separate from the activity-private file used
     * for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(SHARED_STATE_NAME, MODE_PRIVATE);
    }

    /**
     * loadRepeatMode returns a value whenever preferences are available, defaulting to OFF, so the
     * playlist and service fallbacks apply only when prefs is null.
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

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            // The stored string must be an enum constant name; valueOf throws
            // IllegalArgumentException otherwise, so renaming RepeatMode constants breaks
            // previously stored values.
            String mode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(mode);
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            String mode = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(mode);
        }
        return null;
    }

    /**
     * Scrolls to the first fully visible row recorded by saveListPosition, or to row 0 when
     * nothing is stored.
     */
    private void restoreListPosition() {
        // getPreferences uses the activity's own private file, a different store from
        // getAudioPreferences.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the scroll position plus the playlist's player state name and current index; it runs
     * on pause and before a manual refresh.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for example with an empty list or while no row is fully visible, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * The gate for most service-driven UI. True only when the service exists and isSamePlaylist
     * matches its list with this activity's playlist.
     */
    private boolean isServicePlaylistCurrent() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M, write-settings access needed no runtime grant, so the check passes; from M
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // counts as none.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the refresh item is not ready, the request is stored in startProgress and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Also clears startProgress, so a deferred request is not replayed after the work has already
     * finished.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgress = false;
    }

    /**
     * Brings the seek bar, time texts, title and play/pause buttons in line with the service.
     * Everything is enabled only when the service is playing this playlist; otherwise the controls
     * are reset to the no-track state.
     */
    private void updateSeekBarAndControls() {
        // Looked up again on every call, so this also re-finds the bar after onStop has cleared
        // it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With the service on this list but no track, only the progress is zeroed and the
            // previous max and texts stay.
            if (audioService != null && isServicePlaylistCurrent()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the view reference was reset, no text is
                    // recorded, or the recorded text is no_track, so an error message set by the
                    // receiver is kept.
                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTitleText(trackTitle);
                    }

                    String currentTimeText;
                    int currentPosition = audioService.getPosition();
                    // The service reports -1 when the position is unknown; that case shows 0 and
                    // "0:00", and an unknown duration is handled the same way.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);
                    int trackLength = audioService.getDuration();
                    String totalTimeText;
                    if (trackLength != -1) {
                        totalTimeText = TimeFormatter.format(trackLength);
                    } else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);

                    // Update the slider every second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. Only changes from the user seek the
                // service, and only while it still plays this playlist; the time text follows the
                // thumb in both cases.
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
            } else {
                // The seek bar is disabled so the user cannot drag it while another playlist, or
                // none, is playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the manager through the static slot and asks it to write the
     * JSON file; the PLAYLIST_SAVED reply triggers nothing in this class.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev731714.app805204.Audio622034.PlaylistManager.action.SAVE",
                null,
                this,
                Audio622034_PlaylistManager.class);
        saveIntent.putExtra(
                "com.mivorio.dev731714.app805204.PlaylistManager.extra.FILENAME",
                "Audio622034_playlist.json");
        Audio622034_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the paused-state blinking and leaves the time visible.
     */
    private void stopTimeBlink() {
        // Does nothing until currentTimeView has been looked up, since the visibility cannot be
        // restored without it.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Brings the service's current position in line with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newList) {
        // Called with the freshly loaded list before it is handed to the service. When the
        // service's list differs from the current playlist but isSamePlaylist matches it with the
        // new one, the service's current item is found in the new list, first as an item and then
        // by URL. A service list that is a different playlist returns early, so the service keeps
        // its own list.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }
                    int newIndex = serviceList.getCurrentIndex();
                    // The service's own index is trusted only when the item at that index is the
                    // one actually playing; otherwise the new list is searched.
                    if (newIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            newIndex = newList.indexOf(serviceItem);
                            if (newIndex == -1) {
                                newIndex = newList.indexOfUrl(serviceItem.url);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newList.isValidIndex(newIndex)) {
                        newList.setCurrentIndex(newIndex);
                    }
                }
                // The player state is copied even when no index search ran, so rows can show the
                // service's state.
                newList.playerState = audioService.getState();
            }
            // Handing the list over needs only a non-null new list and a service; when the service
            // holds no list, it simply receives the new one.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int maskPrimary, int baseColor) {
        // 0xffffffff leaves the panel background untouched; the theme colors are still recomputed
        // from baseColor.
        if (maskPrimary != 0xffffffff) {
            toolbarColor = maskPrimary;
            LinearLayout controlsPanel = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsPanel != null) {
                controlsPanel.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(baseColor);
    }

    /**
     * Reacts to the service's local broadcasts. Every broadcast is ignored unless the service is
     * playing this activity's playlist, so another list's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylistCurrent()) {
                return;
            }
            if ("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.mivorio.dev731714.app805204.extra.STATE");
                intent.getIntExtra(
                        "com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
                // valueOf throws for an unknown state name and throws NullPointerException when
                // the STATE extra is missing.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state) {
                    // Preparing already shows the pause button and resets the position display
                    // before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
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
                        // On stop the title is cleared to "", unless it already shows the no_track
                        // text.
                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused keeps the last position and starts the blinking time display; Playing
                    // and the other states stop it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's own state marker stays
                // current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.mivorio.dev731714.app805204.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev731714.app805204.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. Example: the service is stopped and the title
                // currently reads a track name, so the title becomes "" rather than the new text,
                // matching the Stopped branch above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app805204.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; the no_track check in
                // updateSeekBarAndControls then keeps it until another title is set.
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app805204.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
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

    /**
     * Receives the playlist manager's replies. LOADED and EXPANDED install the manager's list as
     * the playlist, NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING hides the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean hadPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            final Playlist newList;
            if ("com.mivorio.dev731714.app805204.Audio622034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, since it compares the service's list
                // with the old local list; true when the service has no list or is playing the old
                // one.
                hadPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newList = Audio622034_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    // The stored shuffle and repeat modes override whatever the loaded file
                    // carried.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is written back right away through savePlaylist.
                    savePlaylist();
                    // A service that had no list or was on the previous local list is switched to
                    // the new one, even when syncServicePlaylist returned early.
                    if (hadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBarAndControls();

                    // A service paused on this list restarts the blinking time display, as
                    // onServiceConnected does.
                    if (audioService != null
                            && isServicePlaylistCurrent()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app805204.Audio622034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is rebuilt from resources; the reply
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app805204.Audio622034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED, without savePlaylist and without the control refresh; the
                // service hand-over uses the same hadPlaylist rule.
                hadPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSamePlaylist(playlist));

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newList = Audio622034_PlaylistManager.getLoadedPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (hadPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager's slot held no list.
                hideRefreshProgress();
            } else if ("com.mivorio.dev731714.app805204.Audio622034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app805204.Audio622034.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local variable shadows the statusText field; the title text is not changed
                // here.
                String statusText = intent.getStringExtra(
                        "com.mivorio.dev731714.app805204.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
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
     * Runs when AudioService binds. It updates the controls, restarts blinking for a paused
     * service on this list, reconciles the playlists, consumes any pending autoplay and refreshes
     * both indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef, whose get() may return null; the
            // checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBarAndControls();
            if (audioService != null
                    && isServicePlaylistCurrent()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // An empty service list receives this playlist. A matching list is adopted so the
            // activity and service share one object; a different non-empty list is left playing.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (isSamePlaylist) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same precedence as in refreshPlaylistView: stopped, or paused on a different
                // playlist.
                boolean mayAutoPlay = audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist;
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference, and onStop skips unbinding
        // after this.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * Binds AudioCacheService. On connect it switches the service to the shared cache file, merges
     * this activity's own cache file into it, in that order, and then starts a cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Audio622034_cache.dat");
            // When the playlist is not loaded yet this sync returns at once; refreshPlaylistView
            // starts another one once the list arrives.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio622034.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingServiceState = null;
        }
    };

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622034_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    /**
     * resultCode is not used because canWriteSettings is queried again directly. When access is
     * now granted, the stored target continues to the storage permission step; otherwise it is
     * cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    handleStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen, restores dialog and title state, reads the autoplay extras and decides
     * how the playlist is obtained: through the manager, directly from resources, or not at all
     * while the manager is busy. Theme colors are applied last.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622034_activity_title);
        // The controls stub is inflated with View.NO_ID as the inflated id, so the controls keep
        // their own ids and findViewById locates them below.
        ViewStub viewStub = ((ViewStub) findViewById(R.id.music_controls));
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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

        // setHasFixedSize lets item changes skip a full relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean timeToCheckPlaylist = false;
        // The keys read here must match those written in onSaveInstanceState, including
        // "LastBad7Html".
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A track-info request still in progress at recreation forces a reload with max age 0
            // below.
            timeToCheckPlaylist = pendingItem != null;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            if (bundle == null) {
                // Read only on a fresh start, so a recreation does not replay the launch autoplay;
                // -1 means no track requested.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Example: launched from a launcher gives true; launched with fromNotification gives
        // false; recreated with a bundle gives false.
        autoPlayPending = bundle == null && !fromNotification;

        // When the manager is busy loading or expanding, no new request is sent; its coming
        // broadcast supplies the playlist, and only the flags and progress are restored.
        if (!Audio622034_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio622034_track_types,
                    R.array.Audio622034_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age is 0 when the track-info dialog was open or being fetched, otherwise
                // 86,400,000 ms, that is 24 hours.
                long maxAge = showingTrackInfo || timeToCheckPlaylist
                        ? 0L
                        : 86400000L;

                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once, without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio622034/playlist_70";
                expander = expander.fromResources(
                        this,
                        R.array.Audio622034_track_files,
                        R.array.Audio622034_track_titles,
                        R.array.Audio622034_track_descriptions,
                        R.array.Audio622034_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.playlistId = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation the expandable flags come from the bundle; on a fresh start they are
            // computed here.
            if (bundle == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio622034_track_types,
                        R.array.Audio622034_track_files);
            }
            if (Audio622034_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // 0xffffffff makes applyThemeColors take its colors from the toolbar theme;
        // onToolbarSwatchReady applies the swatch colors later.
        applyThemeColors(0xffffffff);
    }

    /**
     * Managed dialogs: each is created once per id, prepared on every showDialog, and rebuilt only
     * after removeDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills this view and onSaveInstanceState
                // reads its scroll.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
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
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and drops the dialog;
                // when no task is running, the dialog is simply dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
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
     * Builds the options menu. Share is forced into the action bar, and refresh is kept only when
     * needRefresh is set, in which case a progress request stored earlier is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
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
        // refreshItem is set only here; showRefreshProgress and hideRefreshProgress need it to
        // expand or collapse the action view.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Items that set handled to false still reach the superclass,
     * including the shuffle items after they change the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items act only when a playlist exists; without one they fall through
                // to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // Prefers the service's now-playing text followed by its current URL. Example:
                // text "N" and URL "U" give the listening_to sentence with "N", then " U".
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // When the service has no track, the playlist's current item supplies the text
                    // through getNowPlayingText.
                    shareText = getNowPlayingText(playlist.getCurrentItem());
                }
                // An empty result falls back to the listening_to sentence around the title looked
                // up with fallbackId.
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, ActivityIndex.getTitle(this, fallbackId))
                        : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop is reported as handled even when the service is not available.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Fills the track-info dialog, hiding each section whose text is empty, or starts the fetch
     * for the progress dialog. Live streams fetch stream metadata, assets are read from a file
     * descriptor, and other items are read from their URL.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // The fields are applied only while showingTrackInfo is true; the OK button and cancel
            // listener set it to false.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(
                            (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }

                // Artist, album, year, statistics and description each pair a heading, a divider
                // and a text, and are shown or hidden together.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View separator = trackInfoView.findViewById(R.id.artist_line);
                TextView contentTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoArtist);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoAlbum);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoYear);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoShoutcast);
                        contentTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                contentTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setText(trackInfoDescription);
                        contentTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll is applied in a post so it runs after the dialog
                            // has laid out its content.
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
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (contentTextView != null) {
                        contentTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Without a pending item the handler posts Audio622034Closure19, for example when the
            // dialog is prepared again after restore with no fetch left.
            final AudioItem toGetInfoFor = pendingItem;
            if (toGetInfoFor != null) {
                // A live stream whose URL passes hasNewBadHtml gets a MetadataFetchTask; otherwise
                // the result dialog opens at once with empty metadata.
                if (toGetInfoFor.type.isLiveStream()) {
                    if (hasNewBadHtml(toGetInfoFor.url)) {
                        pendingItem = toGetInfoFor;
                        Audio622034Closure16 metadataCallback = new Audio622034Closure16(this, toGetInfoFor);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(metadataCallback);
                        currentTask = fetchTask;
                        fetchTask.execute(new String[]{toGetInfoFor.url});
                    } else {
                        showTrackInfo(toGetInfoFor, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = toGetInfoFor;
                    Audio622034Closure17 trackInfoCallback = new Audio622034Closure17(this, toGetInfoFor);
                    // Assets are opened through the AssetManager; any other URL goes to
                    // StreamInfoTask.
                    if (toGetInfoFor.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                        currentTask = assetInfoTask;
                        try {
                            String url = toGetInfoFor.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "f" and URL "a.mp3" open "f/a.mp3"; a null or empty
                            // folder uses the URL unchanged.
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio622034Closure18(this, toGetInfoFor));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoCallback);
                        currentTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{toGetInfoFor.url});
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Audio622034Closure19(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // OFF and any mode not listed keep the off entry as the checked one.
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pendingType set in handleStoragePermission, and the position comes
     * from pendingIndex. An empty grantResults, as on an interrupted request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The target is cleared for every request code, including those passed to the superclass.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * For expandable playlists, the manager's stored status decides on return: EXPANDED rebuilds
     * again, SAVED reloads with a 24-hour max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio622034_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Sets configChanging while the activity is recreated for a configuration change; onPause
     * clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate restores. The key names on both sides must stay identical.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // pendingItem is written only when present; onCreate then reads null, which leaves the
        // normal max age in place.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll is taken from the dialog view only while it shows; otherwise the last
        // stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgress);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action once; bindRequested covers the time between bindService and
        // onServiceConnected.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev731714.app805204.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev731714.app805204.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever cacheBound is false, which onStop resets after
        // unbinding.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev731714.app805204.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, so repeated onStart
        // calls do not register twice; onStop unregisters and nulls them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app805204.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app805204.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app805204.Audio622034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio622034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio622034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio622034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app805204.Audio622034.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the services connect, so it usually shows the no-track state until
        // onServiceConnected calls it again.
        updateSeekBarAndControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache sync, unbinds both services, unregisters all four receivers and resets the view
     * state.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipping the save while the manager is busy avoids handing it a second list through the
        // shared static slot.
        if (playlistExpandable && !Audio622034_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task reads activity fields from its background thread, so it is cancelled
        // before the services are released.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The bind flags are reset only for a service that actually connected.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        stopTimeBlink();
        // Cleared so setTitleText and the receivers look the views up again after a restart.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Reposts itself every 1000 ms while the service is playing and stops once it is paused or
     * stopped; nothing runs while seekBar or the service is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getPosition();
                    // A -1 position is still passed to the bar, which clamps it to its minimum,
                    // and the text shows "0:00".
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Brings the cache service's per-URL records in line with the playlist and the service's
     * playback state on a background thread. The result tells onPostExecute whether anything
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator right after construction; doInBackground reads the playlist and both
         * services through it.
         */
        Audio622034 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean playlistNeedsSaving = false;
            Playlist playlist = activity.playlist;
            AudioService audioService = activity.audioService;
            // Without a playlist or a bound cache service there is nothing to compare, and false
            // is returned.
            if (playlist == null || activity.cacheService == null) {
                if (playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                return playlistNeedsSaving;
            }
            // With caching disabled no file counts as present, so cached flags are cleared below
            // even when the files still exist on disk.
            boolean allowCaching = CacheSettings.isCacheEnabled();
            boolean allowDownloading = CacheSettings.isAutoDownloadEnabled();
            // With a service, each record is also checked against what is playing; without one
            // only the files are checked, in the loop further down.
            if (audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // When the service plays another list, AudioItem.empty() stands in for its current
                // item, so matches is checked against that value instead.
                AudioItem cacheItem = sameList
                        ? audioService.getCurrentItem()
                        : AudioItem.empty();
                int count = playlist.size();
                // Stops early once the task is cancelled, returning whatever was found up to then.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem != null) {
                        String url = audioItem.url;
                        boolean isSameItem = audioItem.matches(cacheItem);
                        CacheItem.CacheState playlistState;
                        // Items with no cache record skip the file checks but can still receive
                        // the live playback state below.
                        if (activity.cacheService.containsItem(url)) {
                            CacheItem item = activity.cacheService.getCacheItem(url);
                            if (item.cached) {
                                // Example: a record flagged cached whose file is gone, or with
                                // caching disabled, loses the flag and marks the list as changed.
                                boolean fileExists = allowCaching
                                        && activity.cachedFileExists(item.fileName);
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(url, false);
                                    playlistNeedsSaving = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record without the cached flag gets the flag when
                                // the file exists, or drops back to NONE when it does not; either
                                // way the list changed.
                                boolean fileExists = allowCaching
                                        && activity.cachedFileExists(item.fileName);
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                playlistNeedsSaving = true;
                            }
                            playlistState = item.state;
                            // With auto-download on, a QUEUED downloadable item that is not a live
                            // stream is handed to the download queue.
                            if (allowDownloading && playlistState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.url);
                                }
                            } else if (playlistState == CacheItem.CacheState.PLAYING
                                    || playlistState == CacheItem.CacheState.STREAMING) {
                                // A record still marked PLAYING or STREAMING for an item the
                                // service is not playing is reset to STOPPED.
                                if (!sameList || !isSameItem) {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    playlistNeedsSaving = true;
                                }
                            }
                        }
                        // The item the service is playing gets STREAMING, PLAYING or PAUSED. When
                        // the service is in none of those states the record is left unchanged.
                        if (sameList && isSameItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    playlistState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playlistState = CacheItem.CacheState.PLAYING;
                                }
                            } else if (audioService.isPaused()) {
                                playlistState = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setItemState(url, playlistState);
                            playlistNeedsSaving = true;
                        }
                    }
                }
                return playlistNeedsSaving;
            }
            // Without a service only the cached flag and DOWNLOADED state are reconciled; records
            // that need no change are skipped with continue.
            int count = playlist.size();
            for (int i = 0; i < count && !isCancelled(); ++i) {
                AudioItem audioItem = playlist.getItem(i);
                if (audioItem != null) {
                    String url = audioItem.url;
                    if (activity.cacheService.containsItem(url)) {
                        CacheItem item = activity.cacheService.getCacheItem(url);
                        if (item.cached) {
                            boolean fileExists = allowCaching
                                    && activity.cachedFileExists(item.fileName);
                            if (!fileExists) {
                                activity.cacheService.setItemFlag(url, false);
                            } else {
                                continue;
                            }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = allowCaching
                                    && activity.cachedFileExists(item.fileName);
                            if (fileExists) {
                                activity.cacheService.setItemFlag(url, true);
                            } else {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                        } else {
                            // Records neither flagged cached nor DOWNLOADED are left unchanged and
                            // do not count as a change.
                            continue;
                        }
                        playlistNeedsSaving = true;
                    }
                }
            }
            return playlistNeedsSaving;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the rows only when the sync changed a record and the list view still exists.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean playlistNeedsSaving = (Boolean) result;
            // The isCancelled check keeps a cancelled run from touching the views.
            if (!isCancelled() && playlistNeedsSaving && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Replaced each time a sync starts and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Context-menu group ids. RINGTONE, NOTIFICATION and ALARM also serve as permission request
     * codes, so they must not collide with codes the superclass handles in
     * onRequestPermissionsResult.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;
    private static final int TRACK_INFO = 6;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int DOWNLOAD_CANCEL = 13;
    private static final int PLAY_ITEM = 14;
    private static final int PLAY_DOWNLOADED_ITEM = 15;
    private static final int PAUSE_ITEM = 16;
    private static final int STOP_ITEM = 17;
    private static final int RESET_POSITION = 18;
    private static final int DOWNLOAD_DELETE = 19;

    /**
     * Managed dialog ids for the result dialog and the progress dialog used while info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the write-settings screen; onActivityResult acts only on this value.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The preference file name and keys for the stored modes; the values stored are enum constant
     * names.
     */
    static final String SHARED_STATE_NAME = "com.mivorio.dev731714.app805204.AudioActivity";
    static final String REPEAT_MODE = "REPEAT_MODE";
    static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none, and it is reset
     * to -1 once consumed.
     */
    private int autoPlayTrack = -1;

    /**
     * Each tick toggles the current-time text's visibility; stopTimeBlink stops the timer and
     * makes the text visible again.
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

}
